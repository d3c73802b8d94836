/*
 * Shows Option items as single-line text rows. setLocations copies the given items into the
 * adapter's own list and clear empties it, and both refresh every row. Each row shows the Option's
 * toString. A click sends the row's adapter position to the listener, which can use getLocation to
 * get the item.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.Option;
import mv.com.dhiraagu.youth.R;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    private OnLocationClickListener listener;

    /**
     * The adapter's own list. setLocations copies elements in, so later changes to the caller's
     * list don't show up here.
     */
    private List<Option> locations = new ArrayList<Option>();

    public LocationAdapter(OnLocationClickListener listener) {
        this.listener = listener;
    }

    public void clear() {
        this.locations.clear();
        notifyDataSetChanged();
    }

    public Option getLocation(int position) {
        return locations.get(position);
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, int position) {
        Option location = getLocation(position);
        // The row text comes from Option.toString, so the row label depends on how that method is
        // written.
        holder.nameText.setText(location.toString());
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_location, parent, false);
        return new LocationViewHolder(itemView, listener);
    }

    /**
     * A null argument makes addAll throw after the clear has already run, which leaves the list
     * empty with no refresh sent.
     */
    public void setLocations(List<Option> locations) {
        this.locations.clear();
        this.locations.addAll(locations);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText;

        private OnLocationClickListener listener;

        public LocationViewHolder(View itemView, OnLocationClickListener listener) {
            super(itemView);
            this.listener = listener;
            nameText = itemView.findViewById(R.id.textViewName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or a data change is still waiting for layout. Calling getLocation with it
            // would throw.
            listener.onLocationClick(this.getAdapterPosition());
        }
    }

    public interface OnLocationClickListener {
        void onLocationClick(int position);
    }

}
