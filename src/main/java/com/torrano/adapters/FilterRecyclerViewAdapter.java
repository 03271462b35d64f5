/*
 * Shows a list of vehicles as checkable rows for filtering which vehicles appear on the map. Each
 * bind builds a CellInfo for the row's name and speed text and sets the check from the vehicle's
 * flags. A tap on a row hands that vehicle to the listener held in the weak reference, then
 * redraws the check. The list passed in is stored as given, not copied, and getItemCount, the bind
 * and the click handler all read it, so setVehicles changes what all three see.
 */
package com.torrano.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrano.R;
import com.torrano.activities.VehicleFilterActivity;
import com.torrano.entities.CellInfo;
import com.torrano.entities.Vehicle;
import com.torrano.views.VehiclesCheckedHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FilterRecyclerViewAdapter
    extends RecyclerView.Adapter<VehiclesCheckedHolder> {

  /**
   * Held weakly, so the adapter does not by itself keep the listener alive.
   */
  private WeakReference<VehicleFilterActivity.onVehicleCheckedListListener> mListener;
  private ArrayList<Vehicle> vehicles;

  public FilterRecyclerViewAdapter(ArrayList<Vehicle> vehicles, VehicleFilterActivity.onVehicleCheckedListListener mListener) {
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
      
      // A followed vehicle is shown checked and has its display flag set to true, so it shows
      // checked even if its flag was false before. Other vehicles show their own display flag.
      if (vehicle.isFollowing()) {
        holder.setChecked(true);
        vehicle.setDisplayVehicleOnMap(true);
      } else {
        holder.setChecked(vehicle.isDisplayVehicleOnMap());
      }

      holder.mVehicle = vehicle;
      holder.rotateImage();

      // Wire into the chain on click...
      holder.mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (null != mListener) {
            // The position is read when the tap happens rather than at bind time, so the tap
            // reaches the vehicle now in that row even after rows move.
            Vehicle ve = vehicles.get(holder.getAdapterPosition());
            mListener.get().onChecked(ve);
            // The check is redrawn after onChecked, so it shows whatever display flag the listener
            // left on the vehicle.
            holder.setChecked(ve.isDisplayVehicleOnMap());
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
