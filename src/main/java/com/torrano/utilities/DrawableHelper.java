/*
 * Recolours a vector drawable and rotates an image view. processColorForVectorDrawable uses
 * reflection to reach private members of the platform VectorDrawable or the support
 * VectorDrawableCompat, and changes the fill colour of the path named "iconColor".
 * rotateDrawableInImageView turns an image by a heading, using an animation on very old platforms
 * and a view rotation elsewhere.
 */
package com.torrano.utilities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.animation.RotateAnimation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DrawableHelper {
    public static void processColorForVectorDrawable(Drawable drawable, String color)
        throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Stays null for any other drawable type, in which case the method does nothing.
        Class vectorDrawableClass = null;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                drawable instanceof android.graphics.drawable.VectorDrawable)
            vectorDrawableClass = android.graphics.drawable.VectorDrawable.class;
        else if ( drawable instanceof android.support.graphics.drawable.VectorDrawableCompat)
            vectorDrawableClass = android.support.graphics.drawable.VectorDrawableCompat.class;

        if ( vectorDrawableClass != null ) {
            // getTargetByName is private, so setAccessible is needed before invoking it. A missing
            // method throws NoSuchMethodException to the caller.
            Method getTargetByName = vectorDrawableClass.getDeclaredMethod("getTargetByName", new Class[]{String.class});
            getTargetByName.setAccessible(true);
            Object path;
            // On Lollipop and above the drawable is mutated first, so the colour change applies to
            // this instance and not to other drawables sharing its constant state.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                path = getTargetByName.invoke(drawable.mutate(), "iconColor");
            else
                path = getTargetByName.invoke(drawable, "iconColor");

            Method setFillColor = null;
            // The nested full-path class declares setFillColor. Its name is chosen to match the
            // drawable type found above.
            for (Class c: vectorDrawableClass.getDeclaredClasses()) {
                if (c.getName().equals( drawable instanceof VectorDrawableCompat ?
                        "android.support.graphics.drawable.VectorDrawableCompat$VFullPath" :
                        "android.graphics.drawable.VectorDrawable$VFullPath")) {
                    setFillColor = c.getDeclaredMethod("setFillColor", new Class[] {int.class});
                    setFillColor.setAccessible(true);
                    break;
                }
            }
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for a colour string it does not know.
            if (setFillColor != null )
                setFillColor.invoke(path, Color.parseColor(color));
        }
    }

    public static void rotateDrawableInImageView(final AppCompatImageView img, float hdg) {
        rotateDrawableInImageView(img, hdg, false);
    }

    /**
     * With force set, a heading of 0 is applied too, which turns an earlier rotation back to
     * upright.
     */
    public static void rotateDrawableInImageView(final AppCompatImageView img,
                                                 float hdg,
                                                 boolean force) {
        if (hdg > 0 || hdg < 0 || force) { // >0 || <0 disabling rotating if value is 0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // A zero-length animation with fillAfter keeps the view drawn at the final angle.
                // It is posted to the main looper so that it starts on the UI thread.
                final RotateAnimation animation = new RotateAnimation(0, hdg);
                animation.setDuration(0);
                animation.setFillAfter(true);
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        img.startAnimation(animation);
                    }
                });
            }
            else
                img.setRotation(hdg);
        }
    }
}
