/*
 * Row holder that adds a check mark to the vehicle row and filters out tiny icons before display.
 * The check-mark view is found in the constructor after the superclass binds the shared views, so
 * it relies on the same row layout.
 */
package com.torrano.views;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrano.R;

public class VehiclesCheckedHolder extends VehiclesHolder {

	public final ImageView checkView;

	/**
	 * INVISIBLE rather than GONE keeps the mark's space reserved, so the row layout does not shift
	 * when toggled.
	 */
	public void setChecked(boolean checked) {
		if (checked)
			checkView.setVisibility(View.VISIBLE);
		else
			checkView.setVisibility(View.INVISIBLE);
	}

	public void setHeading(String heading) {

	}

	/**
	 * A null bitmap leaves the current image untouched; a 4x10 bitmap fails the height-or-width
	 * test and is never displayed.
	 */
	public void setIcon(Bitmap image) {
		if (image == null)
			return;
		// Images smaller than 5x5 are not shown; the view falls back to wrap_content
		if (image.getWidth() < 5 || image.getHeight() < 5) {
			if (icon != null)
				icon.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			return;
		}
		icon.setImageBitmap(image);
	}

	public VehiclesCheckedHolder(View view) {
		super(view);
		checkView = (ImageView) view.findViewById(R.id.check_image);
	}

}
