/*
 * Shows a list of vehicles as checkable rows whose check marks the vehicles being followed. It
 * uses the same holder and item layout as the filter list. Each bind builds a CellInfo for the
 * name and speed text, and a tap passes the row's vehicle to the listener held in the weak
 * reference. The list passed in is stored as given, not copied, and setVehicles replaces the list
 * the adapter reads from.
 */
package com.torrano.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrano.R;
import com.torrano.activities.VehicleFollowingActivity;
import com.torrano.entities.CellInfo;
import com.torrano.entities.Vehicle;
import com.torrano.views.VehiclesCheckedHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FollowingRecyclerViewAdapter
    extends RecyclerView.Adapter<VehiclesCheckedHolder> {

  private WeakReference<VehicleFollowingActivity.onVehicleCheckedListListener> mListener;
  private ArrayList<Vehicle> vehicles;

  public FollowingRecyclerViewAdapter(ArrayList<Vehicle> vehicles, VehicleFollowingActivity.onVehicleCheckedListListener mListener) {
    this.vehicles = vehicles;
    this.mListener = new WeakReference<>(mListener);
  }

  @Override
  public VehiclesCheckedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
                           .inflate(R.layout.activity_following_item, parent, false);
    return new VehiclesCheckedHolder(view);
  }

  @Override
  public void onBindViewHolder(final VehiclesCheckedHolder holder, int position) {
    final Vehicle vehicle = vehicles.get(position);
    holder.mItem = new CellInfo(vehicle, holder.getIcon().getContext());

    if (vehicle != null) {
      holder.setName(holder.mItem.getName());
      holder.setVelocity(holder.mItem.getVelocity());
      // The check mirrors only the following flag. The display-on-map flag plays no part here.
      holder.setChecked(vehicle.isFollowing());

      holder.mVehicle = vehicle;
      holder.rotateImage();

      // Wire into the chain on click...
      holder.mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (null != mListener) {
            // The position is read when the tap happens, so the current row's vehicle is sent. The
            // check is not redrawn here, so it changes only when the row is bound again.
            mListener.get().onChecked(vehicles.get(holder.getAdapterPosition()));
          }
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    return vehicles.size();
  }

  public ArrayList<Vehicle> getVehicles() {
    return vehicles;
  }

  public void setVehicles(ArrayList<Vehicle> vehicles) {
    this.vehicles = vehicles;
  }
}
