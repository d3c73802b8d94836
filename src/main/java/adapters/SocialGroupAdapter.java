/*
 * Shows BillSummary groups as titled rows, each holding its own nested RecyclerView. Binding a
 * group builds a fresh AddonProgressAdapter over that group's bills and sets it on the nested
 * list, so the inner rows are animated progress bars. The view holder is an inner, non-static
 * class because it reads the adapter's context to build its layout manager.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BillSummary;

import java.util.List;

import mv.com.dhiraagu.youth.R;

public class SocialGroupAdapter extends RecyclerView.Adapter<SocialGroupAdapter.SocialGroupViewHolder> {

    private LayoutInflater inflater;
    private List<BillSummary> groups;
    private SocialGroupClickListener listener;
    private Context context;
    /**
     * Holds only the inner adapter from the latest bind; every bind replaces it.
     */
    private AddonProgressAdapter addonAdapter;

    public SocialGroupAdapter(Context context, List<BillSummary> groups, SocialGroupClickListener listener) {

        this.groups = groups;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public BillSummary getGroup(int index) {
        return groups.get(index);
    }

    @Override
    public void onBindViewHolder(SocialGroupViewHolder holder, int position) {

        BillSummary group = getGroup(position);
        holder.title.setText(group.getTitle());

        // A new inner adapter on each bind means a recycled row drops the previous group's bills.
        // It also replays the bar animations.
        this.addonAdapter = new AddonProgressAdapter(context, group.getBills());
        holder.recycler.setAdapter(addonAdapter);

    }

    @Override
    public SocialGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.layout_social_media_addon_group, parent, false);
        return new SocialGroupViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public interface SocialGroupClickListener {
        void onGroupClick(SocialGroupViewHolder holder);
    }

    public class SocialGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SocialGroupClickListener listener;
        public TextView title;
        public RecyclerView recycler;

        private LinearLayoutManager layoutManager;

        public SocialGroupViewHolder(View itemView, SocialGroupClickListener listener) {
            super(itemView);

            this.title = itemView.findViewById(R.id.tvTitle);
            this.recycler = itemView.findViewById(R.id.recyclerViewSocialGroup);
            // Each holder builds its own LinearLayoutManager, because one layout manager can be
            // attached to only one RecyclerView.
            this.layoutManager = new LinearLayoutManager(context);
            this.recycler.setLayoutManager(layoutManager);

            // Taps anywhere on the group row go to the listener with this holder.
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            listener.onGroupClick(this);
        }
    }


}
