/*
 * Binds one vehicle row in a RecyclerView: the constructor looks up the name, speed and icon views
 * once, and setters fill them per item. Callers assign mItem and mVehicle before binding, since
 * setVelocity reads mItem for colouring and rotateImage passes mVehicle to a background bitmap
 * task. At most one task is tracked per holder: starting a new one cancels the previous, and the
 * completion listener clears the reference when a task finishes.
 */
package com.torrano.views;

import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrano.R;
import com.torrano.entities.CellInfo;
import com.torrano.entities.Vehicle;
import com.torrano.tasks.BitmapViewAsyncTask;
import com.torrano.utilities.DrawableHelper;

public class VehiclesHolder extends RecyclerView.ViewHolder {

	public final TextView name;
	public final TextView velocity;
	public final AppCompatImageView icon;
	public final View mView;
	public CellInfo mItem;
	public Vehicle mVehicle;
	private BitmapViewAsyncTask mRunningTask;
	/**
	 * Clearing the field on completion stops a later rotateImage from cancelling a task that
	 * already ended.
	 */
	BitmapViewAsyncTask.OnCompletitionListener onCompletitionListener = new BitmapViewAsyncTask.OnCompletitionListener() {

		@Override
		public void onComplete() {
			mRunningTask = null;
		}
	};

	public VehiclesHolder(View view) {
		super(view);

		mView = view;
		icon = (AppCompatImageView) mView.findViewById(R.id.vehicle_image);
		velocity = (TextView) mView.findViewById(R.id.txtVelocity);
		name = (TextView) mView.findViewById(R.id.txtName);

	}

	public void setName(final String vname) {
		name.setText(vname);
	}

	public void setVelocity(String vel) {
		// With no mItem the colour is not reset, so a recycled row keeps whatever colour its
		// previous item set.
		if (mItem != null) {
			if (mItem.isZeroSpeed())
				velocity.setTextColor(Color.RED);
			else
				velocity.setTextColor(Color.WHITE);
		}
		velocity.setText(vel);
	}

	public ImageView getIcon() {
		return icon;
	}

	public void rotateImage() {
		// Cancel any pending task before starting a new one
		if (mRunningTask != null) {
			// Cancelling matters because holders are recycled; an older task could otherwise
			// finish late and paint the wrong vehicle's icon.
			mRunningTask.cancel(true);
			mRunningTask = null;
		}
		DrawableHelper.rotateDrawableInImageView(icon, 0, true);
		// The task captures mVehicle at this moment, so it must already hold the vehicle for this
		// row.
		mRunningTask = new BitmapViewAsyncTask(mView.getContext(), icon, onCompletitionListener, mVehicle);
		mRunningTask.execute();
	}

}
