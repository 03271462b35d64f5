/*
 * Loads a vehicle's chosen marker icon into an image view off the UI thread. It reads a locally
 * cached drawable first and downloads and caches the icon only on a miss. The view and context are
 * held weakly so the task does not keep them alive. The completion listener fires whether or not
 * an image was set.
 */
package com.torrano.tasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;

import com.torrano.entities.Vehicle;
import com.torrano.utilities.ImagesHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class BitmapViewAsyncTask extends AsyncTask<Void, Void, Drawable> {
    WeakReference<AppCompatImageView> imageViewWeakReference;
    WeakReference<Context> contextWeakReference;
    private OnCompletitionListener mOnCompletitionListener;
    private Vehicle vehicle;

    public BitmapViewAsyncTask(Context ctx, AppCompatImageView iv, OnCompletitionListener onCompletitionListener, Vehicle vehicle) {
        imageViewWeakReference = new WeakReference<AppCompatImageView>(iv);
        contextWeakReference = new WeakReference<Context>(ctx);
        this.mOnCompletitionListener = onCompletitionListener;
        this.vehicle = vehicle;
    }

    @Override
    protected Drawable doInBackground(Void... voids) {
        Drawable bitmap = null;
        try {
            String url = vehicle.getUserSelectedMarkerIcon();

            // Both lookups use the same URL string, so the read after createDrawableFile finds the
            // file just written. Any exception on the way yields null.
            bitmap = ImagesHelper.getLocalDrawable(contextWeakReference.get(), url);
            if (bitmap == null) {
                URL urlObj = new URL(url);
                InputStream input = urlObj.openStream();
                ImagesHelper.createDrawableFile(contextWeakReference.get(), vehicle, input);
                bitmap = ImagesHelper.getLocalDrawable(contextWeakReference.get(), url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Drawable bitmap) {
        super.onPostExecute(bitmap);
        // The view may have been collected while loading; in that case, or when loading failed,
        // the view is left unchanged.
        if (imageViewWeakReference.get() != null && bitmap != null) {
            imageViewWeakReference.get().setImageDrawable(bitmap);
        }
        if (mOnCompletitionListener != null) {
            mOnCompletitionListener.onComplete();
        }
    }


    public interface OnCompletitionListener {
        public void onComplete();
    }
}
