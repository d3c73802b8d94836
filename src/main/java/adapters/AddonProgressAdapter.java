/*
 * Turns a list of Bill objects into RecyclerView rows, each with texts and a progress bar.
 * onCreateViewHolder inflates one layout for every row, and the view holder looks up the views
 * once. onBindViewHolder then fills the texts, starts an animated fill of the bar and picks the
 * bar drawable, percent color and dot icon from the bill's count. The list given to the
 * constructor is kept by reference, so getItemCount and getItem read whatever it holds at bind
 * time.
 */
package adapters;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Bill;

import java.util.List;

import mv.com.dhiraagu.youth.R;

public class AddonProgressAdapter extends RecyclerView.Adapter<AddonProgressAdapter.AddonProgressViewHolder> {

    /**
     * Built from the constructor's context. onBindViewHolder also reaches drawables through its
     * context.
     */
    private LayoutInflater inflater;
    private List<Bill> items;
    private Context context;

    public AddonProgressAdapter(Context context, List<Bill> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }
    // Animates the bar from 100 down (or up) to the given value
    private void animateProgress(final ProgressBar bar, int end) {
        // Each call makes and starts a new animator, so every bind replays the fill. Over 800 ms
        // the value moves from 100 to end, easing in and out.
        final ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setObjectValues(100, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast holds because the evaluator set below always returns an Integer.
                int progress = (Integer)animation.getAnimatedValue();
                bar.setProgress(progress);
            }
        });
        // setObjectValues needs an evaluator to compute the values in between. This one
        // interpolates linearly and rounds, so start 100, end 40 at fraction 0.5 gives round(100 +
        // (-60) * 0.5) = 70.
        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });
        valueAnimator.setDuration(800);
        valueAnimator.start();
    }

    public Bill getItem(int index) {
        return items.get(index);
    }

    @Override
    public void onBindViewHolder(AddonProgressViewHolder holder, int position) {

        // The bill's fields fill the row: the bill number is the title, the getDueDate text plus a
        // percent sign is the percentage, and status and type go into the used and remaining
        // texts.
        Bill item = getItem(position);

        holder.title.setText(item.getBillNumber());
        holder.percentage.setText(item.getDueDate() + "%");
        holder.usedAmount.setText(item.getStatus());
        holder.remainingAmount.setText(item.getType());
        // The same getDueDate string is parsed as the bar's target. It must hold a plain integer,
        // or parseInt throws NumberFormatException.
        animateProgress(holder.progressBar, Integer.parseInt(item.getDueDate()));

        // The expire_on resource is a format string that receives the bill's formatted date.
        holder.expireText.setText(String.format(context.getString(R.string.expire_on), item.getFormattedDate()));

        // Counts 1, 2 and 3 each choose a progress drawable, a percent color and a dot for the
        // used amount. For any other count none of the three is set here, so the row keeps what it
        // already had.
        if(item.getCount() == 1) {
            holder.progressBar.setProgressDrawable(inflater.getContext().getResources().getDrawable(R.drawable.data_progress));
            holder.percentage.setTextColor(Color.parseColor("#42d2ff"));
            holder.usedAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.data_dot, 0, 0, 0);
        } else if(item.getCount() == 2) {
            holder.progressBar.setProgressDrawable(inflater.getContext().getResources().getDrawable(R.drawable.addon_a_progress));
            holder.percentage.setTextColor(Color.parseColor("#15d1d3"));
            holder.usedAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_dot, 0, 0, 0);
        } else if(item.getCount() == 3) {
            holder.progressBar.setProgressDrawable(inflater.getContext().getResources().getDrawable(R.drawable.addon_b_progress));
            holder.percentage.setTextColor(Color.parseColor("#ff4032"));
            holder.usedAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_dot, 0, 0, 0);
        }

    }

    @Override
    public AddonProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is ignored, so every row uses this one layout.
        View view = inflater.inflate(R.layout.layout_social_media_addon_a_progress, parent, false);
        return new AddonProgressViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AddonProgressViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public TextView title, percentage, usedAmount, remainingAmount, expireText;
        public ProgressBar progressBar;

        public AddonProgressViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layoutSocialAddonProgress);
            title = itemView.findViewById(R.id.textViewTitle);
            percentage = itemView.findViewById(R.id.textViewBundleAUsedPercentage);
            usedAmount = itemView.findViewById(R.id.textViewBundleAUsedAmount);
            remainingAmount = itemView.findViewById(R.id.textViewBundleARemainingAmount);
            progressBar = itemView.findViewById(R.id.progressBarBundleA);
            expireText = itemView.findViewById(R.id.textBundleAExpire);

        }

    }
}
