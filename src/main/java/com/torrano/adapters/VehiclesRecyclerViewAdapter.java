/*
 * Shows vehicles as plain rows in the vehicles fragment, with name, speed and a rotated icon built
 * from a CellInfo per bind. A tap reports the row's vehicle through onItemClicked on the weakly
 * held listener. The list is stored as given, and it is swapped by setVehicles. Item ids come from
 * each vehicle's serial number.
 */
package com.torrano.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrano.R;
import com.torrano.entities.CellInfo;
import com.torrano.entities.Vehicle;
import com.torrano.fragments.VehiclesFragment;
import com.torrano.views.VehiclesHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VehiclesRecyclerViewAdapter extends RecyclerView.Adapter<VehiclesHolder> {

  private ArrayList<Vehicle> vehicles;
  /**
   * Held weakly, so the adapter does not by itself keep the fragment's listener alive.
   */
  private final WeakReference<VehiclesFragment.onVehiclesListListener> mListener;


  @Override
  public VehiclesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
                           .inflate(R.layout.fragment_vehicles_item, parent, false);
    return new VehiclesHolder(view);
  }

  public VehiclesRecyclerViewAdapter(ArrayList<Vehicle> vehicles,
                                     VehiclesFragment.onVehiclesListListener listener) {
    this.vehicles = vehicles;
    mListener = new WeakReference<>(listener);
  }

  @Override
  public void onBindViewHolder(final VehiclesHolder holder, int position) {
    final Vehicle vehicle = vehicles.get(position);
    holder.mItem = new CellInfo(vehicle, holder.getIcon().getContext());

    holder.setName(holder.mItem.getName());
    holder.setVelocity(holder.mItem.getVelocity());
    holder.mVehicle = vehicle;
    holder.rotateImage();

    // Wire into the chain on click...
    holder.mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checks the referent, not just the reference, so taps made after the listener has been
        // collected are dropped.
        if (null != mListener.get()) {
          // Notify the listener that an item has been selected.
          mListener.get().onItemClicked(vehicles.get(holder.getAdapterPosition()));
        }
      }
    });
  }


  @Override
  public int getItemCount() {
    // A null list counts as empty, so the view can be set up before any vehicles arrive.
    return vehicles == null ? 0 : vehicles.size();
  }

  public void setVehicles(ArrayList<Vehicle> vehicles) {
    this.vehicles = vehicles;
  }

  public ArrayList<Vehicle> getVehicles() {
    return vehicles;
  }

  @Override
  public long getItemId(int position) {
    // The id is the serial parsed as an int, so "1042" gives 1042. A serial that is not a plain
    // integer makes parseInt throw NumberFormatException.
    return Integer.parseInt(vehicles.get(position).getDeviceSerialNumber());
  }
}
