/*
 * An ArrayAdapter over Option that keeps the full list of places and a filtered list. getItem and
 * getCount read only the filtered list, which starts as a copy of every place. PlaceFilter keeps
 * places whose getValue contains the typed text, ignoring case. It then swaps in the result and
 * refreshes the list.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.Option;
import mv.com.dhiraagu.youth.R;

public class PlaceSearchAdapter extends ArrayAdapter<Option> {

    private List<Option> allPlaces;
    private List<Option> filteredPlaces;

    private PlaceFilter placeFilter;

    public PlaceSearchAdapter(Context context, List<Option> places) {
        super(context, R.layout.listitem_place);

        // allPlaces is held by reference, while filteredPlaces is a separate copy that each filter
        // pass replaces.
        this.allPlaces = places;
        this.filteredPlaces = new ArrayList<Option>();
        this.filteredPlaces.addAll(places);

        placeFilter = new PlaceFilter();
    }

    @Override
    public Option getItem(int position) {
        return this.filteredPlaces.get(position);
    }

    @Override
    public int getCount() {
        return this.filteredPlaces.size();
    }

    @Override
    public Filter getFilter() {
        return placeFilter;
    }

    private class PlaceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            List<Option> filtered = new ArrayList<Option>();

            // A null constraint or an empty source list gives an empty result, not the full list.
            // An empty string matches every place, because contains("") is true.
            if (constraint != null && allPlaces != null && allPlaces.size() > 0) {

                for (Option place : allPlaces) {
                    // Both sides are lowercased with the default locale, so "PARK" matches "North
                    // Park". A place whose getValue is null throws here.
                    if (place.getValue().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                        filtered.add(place);
                    }
                }

            }

            filterResults.values = filtered;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so the list swap and the refresh happen on the UI thread.
            filteredPlaces = (List<Option>) results.values;
            notifyDataSetChanged();

        }

    }

}
