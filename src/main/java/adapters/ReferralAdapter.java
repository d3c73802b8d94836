/*
 * Lists Plan objects as referral rows, each with a round photo, a status frame and a name, and
 * forwards row taps to a ReferralClickListener. Rows are inflated from the parent's context, so
 * the adapter holds no Context of its own. onBindViewHolder casts every holder to
 * ReferralViewHolder. The cast holds because onCreateViewHolder creates no other type.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Plan;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import mv.com.dhiraagu.youth.R;

public class ReferralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Plan> referrals;
    private ReferralClickListener listener;

    public ReferralAdapter(List<Plan> referrals, ReferralClickListener listener) {
        this.referrals = referrals;
        this.listener = listener;
    }

    public Plan getReferral(int index) {
        return referrals.get(index);
    }

    @Override
    public int getItemCount() {
        return referrals.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Plan referral = getReferral(position);
        ReferralViewHolder rHolder = (ReferralViewHolder)holder;

        // The photo URL is read from getDescription. If loading throws, the exception is printed
        // and a gradient placeholder is shown instead.
        try {
            ImageLoader.getInstance().displayImage(referral.getDescription(), rHolder.photo);
        } catch (Exception e) {
            e.printStackTrace();
            rHolder.photo.setImageResource(R.drawable.default_chat_gradient);
        }

        // getName is compared case-insensitively with three fixed values to choose a colored
        // frame. Any other value clears the frame, so a recycled row drops its old one. getName
        // must not be null, since equalsIgnoreCase is called on it.
        if(referral.getName().equalsIgnoreCase("PORTED"))
            rHolder.frame.setImageResource(R.drawable.cyan_frame);
        else if(referral.getName().equalsIgnoreCase("ALREADY_MAMEN"))
            rHolder.frame.setImageResource(R.drawable.red_frame);
        else if(referral.getName().equalsIgnoreCase("MIGRATED"))
            rHolder.frame.setImageResource(R.drawable.green_frame);
        else
            rHolder.frame.setImageDrawable(null);

        // The name shown comes from getCode.
        rHolder.name.setText(referral.getCode());

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_referral, parent, false);
        return new ReferralViewHolder(view, listener);

    }

    public interface ReferralClickListener {
        void onReferralClick(ReferralViewHolder holder);
    }

    public static class ReferralViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ReferralClickListener listener;
        public CircleImageView photo;
        public ImageView frame;
        public TextView name;

        public ReferralViewHolder(View itemView, ReferralClickListener listener) {
            super(itemView);
            this.listener = listener;

            frame = itemView.findViewById(R.id.ivFrame);
            photo = itemView.findViewById(R.id.imageViewPhoto);
            name = itemView.findViewById(R.id.textViewName);
            // The whole row is clickable, and each tap passes this holder to the listener.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            listener.onReferralClick(this);
        }
    }
}
