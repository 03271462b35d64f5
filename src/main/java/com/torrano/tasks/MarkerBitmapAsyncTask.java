/*
 * Renders a vehicle's map marker by inflating a layout with the device name and icon, drawing it
 * to a bitmap in the background, and applying it on the UI thread. The constructor picks the mode.
 * Given a map and MarkerOptions, the task adds a new marker and hands it to the listener. Given an
 * existing Marker, it only replaces that marker's icon. The icon comes from a local drawable cache
 * and is downloaded and cached on a miss. Fragment, map and marker are held weakly.
 */
package com.torrano.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrano.R;
import com.torrano.entities.Vehicle;
import com.torrano.utilities.ImagesHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class MarkerBitmapAsyncTask extends AsyncTask<Void, Void, BitmapDescriptor> {
    private WeakReference<Fragment> contextWeakReference;
    private WeakReference<GoogleMap> mapWeakReference;
    private WeakReference<Marker> markerWeakReference;
    private MarkerOptions markerOptions;
    private MarkerBitmapAsyncTask.onMarkerCreateListener listener;
    private Vehicle vehicle;
    private boolean needsAnchor;
    private int mDrawableHeight;
    private float anchor;

    public MarkerBitmapAsyncTask(Fragment ctx, Marker marker, Vehicle vehicle) {
        // Map and options are null here, so onPostExecute takes the existing-marker branch. The
        // weak marker reference is set after the delegated constructor returns.
        this(ctx, null, null, vehicle, null, false);
        markerWeakReference = new WeakReference<Marker>(marker);
    }

    public MarkerBitmapAsyncTask(Fragment ctx, GoogleMap map, MarkerOptions markerOptions, Vehicle vehicle, MarkerBitmapAsyncTask.onMarkerCreateListener listener, boolean needsAnchor) {
        this.markerOptions = markerOptions;
        this.listener = listener;
        this.needsAnchor = needsAnchor;
        contextWeakReference = new WeakReference<Fragment>(ctx);
        mapWeakReference = new WeakReference<GoogleMap>(map);
        this.vehicle = vehicle;
    }

    @Override
    protected BitmapDescriptor doInBackground(Void... voids) {
        BitmapDescriptor result = null;

        // If the fragment is gone, nothing is rendered, and the null result makes onPostExecute do
        // nothing.
        if (contextWeakReference.get() != null) {
            Bitmap btm = getMarkerBitmap(contextWeakReference.get(), vehicle.getUserSelectedMarkerIcon(), vehicle.getUserSpecifiedDeviceName());

            // mDrawableHeight is set inside getMarkerBitmap while reading the icon, so this must
            // follow that call.
            if (needsAnchor) {
                this.anchor = 1 - mDrawableHeight / (btm.getHeight() * 2);
            }

            result = BitmapDescriptorFactory.fromBitmap(btm);
        }

        return result;
    }

    @Override
    protected void onPostExecute(BitmapDescriptor bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null) {
            if (mapWeakReference.get() != null && markerOptions != null) {
                markerOptions.icon(bitmap);
                if (needsAnchor) {
                    // This centres the icon on the position instead of using the default
                    // bottom-centre anchor.
                    markerOptions.anchor(0.5f, 0.5f);
                }

                Marker marker = mapWeakReference.get().addMarker(markerOptions);

                if (listener != null) {
                    listener.deliverMarker(marker);
                }
            } else if (markerWeakReference.get() != null) {
                // Any failure setting the icon is logged and ignored.
                try {
                    markerWeakReference.get().setIcon(bitmap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public Bitmap getMarkerBitmap(Fragment ctx, String iconUrl, String userSpecifiedDeviceName) {
        View marker = ctx.getLayoutInflater(null).inflate(R.layout.vehicle_marker_layout, null);
        LinearLayout ll = (LinearLayout) marker.findViewById(R.id.ll);
        TextView tv = (TextView) ll.findViewById(R.id.topView);
        tv.setText(String.format(" %s  ", userSpecifiedDeviceName));
        AppCompatImageView iconView = (AppCompatImageView) ll.findViewById(R.id.imageView1);

        try {
            Drawable drawable = ImagesHelper.getLocalDrawable(ctx.getContext(), iconUrl);
            // On a miss, the icon is downloaded, written through ImagesHelper, and read back by
            // the same URL. Any failure leaves the image view without a drawable.
            if (drawable == null) {
                URL urlObj = new URL(iconUrl);
                InputStream input = urlObj.openStream();
                ImagesHelper.createDrawableFile(ctx.getContext(), vehicle, input);
                drawable = ImagesHelper.getLocalDrawable(ctx.getContext(), iconUrl);
            }

            iconView.setImageDrawable(drawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Bitmap bm;
        try {
            Drawable drawable = iconView.getDrawable();
            // If no icon was set, getDrawable returns null and this throws, so the catch
            // substitutes a 1x1 transparent bitmap.
            mDrawableHeight = drawable.getIntrinsicHeight();

            // UNSPECIFIED specs let the detached layout take its natural size, since it has no
            // parent to size it. The layout call then places it at that size so the drawing cache
            // has content.
            ll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            ll.layout(0, 0, ll.getMeasuredWidth(), ll.getMeasuredHeight());

            ll.setDrawingCacheEnabled(true);
            ll.buildDrawingCache();
            // The bitmap is copied because the cache behind it is released once caching is
            // disabled on the next line.
            bm = Bitmap.createBitmap(ll.getDrawingCache());
            ll.setDrawingCacheEnabled(false);


        } catch (Exception e) {
            e.printStackTrace();
            bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Log.i("MapHelper", "Error rendering image");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The PNG round trip yields a fresh immutable bitmap. PNG is lossless, so the quality
        // value 0 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 0, baos);
        byte[] bmBytes = baos.toByteArray();

        return BitmapFactory.decodeByteArray(bmBytes, 0, bmBytes.length);
    }

    public interface onMarkerCreateListener {
        public void deliverMarker(Marker marker);
    }
}
