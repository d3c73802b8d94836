/*
 * Shows a list of Plan objects as leaderboard rows with a rank, photo, name and count. A plan
 * whose isRecurring is true gets view type 2 and the my-rank layout, and every other plan gets
 * type 1 and the plain leaderboard layout. onBindViewHolder takes the photo URI from
 * getDescription, the name from getCode and the count from getPrice. Only the rank number depends
 * on the row type. The adapter keeps the caller's list and has no methods of its own that change
 * it.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import app.model.Plan;
import mv.com.dhiraagu.youth.R;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnRankClickListener listener;

    /**
     * Held by reference, not copied. The caller's later changes to this list show up only after
     * the caller notifies the adapter.
     */
    private List<Plan> items;

    public LeaderboardAdapter(List<Plan> items, OnRankClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public Plan getRank(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (getRank(position).isRecurring()){
            return 2;
        }else{
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Plan rank = getRank(position);

        if (holder instanceof MyRankViewHolder) {
            MyRankViewHolder mHolder = (MyRankViewHolder) holder;

            // The own-rank row shows getValidity as its rank. %02d pads to at least two digits, so
            // 7 shows "07" and 123 shows "123".
            mHolder.rankText.setText(String.format("%02d", rank.getValidity()));
            try {
                // displayImage loads asynchronously. The catch handles only exceptions thrown by
                // this call, so a load that fails later does not reach it.
                ImageLoader.getInstance().displayImage(rank.getDescription(), mHolder.photoView);
            } catch (Exception e) {
                e.printStackTrace();
                mHolder.photoView.setImageResource(R.drawable.default_chat_gradient);
            }
            mHolder.nameText.setText(rank.getCode());
            mHolder.countText.setText(String.valueOf(rank.getPrice()));
        } else {
            LeaderboardViewHolder lHolder = (LeaderboardViewHolder) holder;

            // Plain rows number themselves by list position, so the first row shows "01". The
            // own-rank row still takes up a position, so a plain row at position 3 shows "04" even
            // if a recurring row comes before it.
            lHolder.rankText.setText(String.format("%02d", (position + 1)));
            try {
                ImageLoader.getInstance().displayImage(rank.getDescription(), lHolder.photoView);
            } catch (Exception e) {
                e.printStackTrace();
                lHolder.photoView.setImageResource(R.drawable.default_chat_gradient);
            }
            lHolder.nameText.setText(rank.getCode());
            lHolder.countText.setText(String.valueOf(rank.getPrice()));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 2, the recurring plan, gets the my-rank layout. Every other value falls
        // through to the plain layout.
        if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_referral_leaderboard_my_rank, parent, false);
            return new MyRankViewHolder(itemView, listener);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_referral_leaderboard, parent, false);
            return new LeaderboardViewHolder(itemView, listener);
        }
    }

    /**
     * Caches the rank, photo, name and count views of a plain row.
     */
    public static class LeaderboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView rankText, nameText, countText;

        public CircleImageView photoView;


        public LeaderboardViewHolder(View itemView, OnRankClickListener listener) {
            super(itemView);

            rankText = itemView.findViewById(R.id.textViewRank);

            photoView = itemView.findViewById(R.id.imageViewPhoto);

            nameText = itemView.findViewById(R.id.textViewName);

            countText = itemView.findViewById(R.id.textViewCount);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Caches the same views as LeaderboardViewHolder, plus the tvMyRank text view from the my-rank
     * layout.
     */
    public static class MyRankViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView myRankText, rankText, nameText, countText;

        public CircleImageView photoView;


        public MyRankViewHolder(View itemView, OnRankClickListener listener) {
            super(itemView);

            myRankText = itemView.findViewById(R.id.tvMyRank);

            rankText = itemView.findViewById(R.id.textViewRank);

            photoView = itemView.findViewById(R.id.imageViewPhoto);

            nameText = itemView.findViewById(R.id.textViewName);

            countText = itemView.findViewById(R.id.textViewCount);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public interface OnRankClickListener {

    }

}
