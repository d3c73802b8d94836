/*
 * Shows contacts as rows in which one row can be marked selected with an animated ring and tick. A
 * selection comes either from setSelected, matched by heading as rows bind, or from a tap. A tap
 * goes from FriendViewHolder.onClick to onItemSelected, which drops it if it comes within 500 ms
 * of the last accepted tap; otherwise it stores the position and redraws all rows.
 * onBindViewHolder then plays animateSelected on the row at selectedPosition and resets every
 * other row, and the end of that animation reports the row's adapter position to
 * SelectionListener.
 */
package adapters;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import app.callback2.OnItemSelectedListener;
import app.model.Offer;
import app.model.Section;
import mv.com.dhiraagu.youth.R;

public class FriendSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnItemSelectedListener {

    private List<Section> items;
    /**
     * Preset section from setSelected; while it is non-null, every bind compares it with the row's
     * heading, and a tap clears it.
     */
    private Section selected;

    private SelectionListener listener;

    /**
     * Index of the selected row, or -1 for none. It is set by a heading match during a bind or by
     * onItemSelected, and setItems clears it.
     */
    private int selectedPosition = -1;

    /**
     * Time in milliseconds of the last accepted tap, which onItemSelected uses to drop taps that
     * follow within 500 ms.
     */
    private long lastSelectTime = 0;

    public FriendSelectorAdapter(List<Section> items, SelectionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public Section getItem(int position) {

        return items.get(position);
    }

    /**
     * Returns the link of the Section at selectedPosition, or null when selectedPosition is -1.
     */
    public Offer getSelectedDetail() {

        if (selectedPosition > -1) {
            return getItem(selectedPosition).getLink();

        }
        return null;
    }

    /**
     * This triggers no redraw. It takes effect on the next bind, where a row with the same heading
     * becomes selectedPosition, and holds until the user taps a row.
     */
    public void setSelected(Section selected) {

        this.selected = selected;
    }

    public void setItems(List<Section> items) {

        this.items = items;
        // A position in the old list means nothing in the new one.
        selectedPosition = -1;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Section item = getItem(position);

        FriendViewHolder viewHolder = (FriendViewHolder) holder;
        // The holder keeps the bound Section, so the image-failure callback below reads the row
        // the holder shows when the failure arrives, not the one it showed when the load began.
        viewHolder.contact = item;

        // When several rows match the preset heading, the last one bound becomes selectedPosition.
        // A null heading or any other error in the comparison counts as no match.
        if (selected != null) {

            try {
                if (item.getHeading().equalsIgnoreCase(selected.getHeading())) {
                    selectedPosition = position;
                }
            } catch (Exception e) {

            }

        }

        // Every bind of the selected row starts its animation again, so its end callback fires
        // once per bind, including rebinds after scrolling or notifyDataSetChanged. All other rows
        // are reset to the idle look.
        if (selectedPosition == position) {

            if (selected != null) {
                viewHolder.animateSelected(true);
            } else {
                viewHolder.animateSelected(false);
            }

        } else {

            viewHolder.resetState();
        }

        try {
            // Photo sources in order: the label URL, then the linked Offer's image URL, then the
            // initial over the circle drawable. A cancelled first load also shows the initial.
            if (item.getLabel().length() > 0) {


                viewHolder.letter.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(item.getLabel(), viewHolder.photo, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        // Reads viewHolder.contact, the holder's current Section, which differs
                        // from item if the holder was rebound before the load failed.
                        if (viewHolder.contact.hasLink() && viewHolder.contact.getLink().getImageUrl().length() > 0) {

                            ImageLoader.getInstance().displayImage(viewHolder.contact.getLink().getImageUrl(), viewHolder.photo);
                        } else {

                            viewHolder.letter.setVisibility(View.VISIBLE);
                            viewHolder.photo.setImageResource(R.drawable.chat_circle);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                        viewHolder.letter.setVisibility(View.VISIBLE);
                        viewHolder.photo.setImageResource(R.drawable.chat_circle);
                    }
                });
            } else {

                viewHolder.letter.setVisibility(View.VISIBLE);
                viewHolder.photo.setImageResource(R.drawable.chat_circle);
            }
        } catch (Exception e) {
            // Any exception here, such as a null label, shows the initial over the circle
            // drawable.
            e.printStackTrace();
            viewHolder.letter.setVisibility(View.VISIBLE);
            viewHolder.photo.setImageResource(R.drawable.chat_circle);
        }

        // getSubheading must be non-empty, since substring(0, 1) throws on an empty string.
        viewHolder.letter.setText(item.getSubheading().substring(0, 1).toUpperCase());
        viewHolder.name.setText(item.getSubheading());
        viewHolder.number.setText(item.getFirstItemWord());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_friend_selector, parent, false);
        // The adapter itself is passed as the OnItemSelectedListener, so every tap comes back to
        // onItemSelected.
        return new FriendViewHolder(parent.getContext(), itemView, this, listener);
    }

    @Override
    public void onItemSelected(int position) {

        // lastSelectTime starts at 0, so the first tap's elapsed time is large and it is accepted.
        long elapsed = 550;

        try {
            // If this throws, elapsed keeps its default of 550, which is above the 500 ms limit,
            // so the tap is still accepted.
            elapsed = System.currentTimeMillis() - lastSelectTime;
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        // Ignore selections arriving within 500 ms of the previous one
        if (elapsed > 500) {

            // Example: a tap 300 ms after the last accepted one is dropped and lastSelectTime
            // stays put, so a tap 550 ms after that accepted one passes.
            lastSelectTime = System.currentTimeMillis();
            selectedPosition = position;
            // The tap replaces the preset, so the rebind below does not select the preset row again.
            selected = null;
            // Redraws all rows, so the old selection is reset and the new one animates.
            notifyDataSetChanged();
        }
    }

    public static class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Section contact;
        public CircleImageView photo;
        public CircleImageView overlay;
        public ImageView tick;
        public TextView letter, name, number;
        public RelativeLayout outerCircle, innerCircle;

        private Context context;
        private OnItemSelectedListener itemListener;
        private SelectionListener selectionListener;
        private AnimatorSet selectionAnimation;

        public FriendViewHolder(Context context, View itemView, OnItemSelectedListener itemListener, SelectionListener listener) {
            super(itemView);

            this.context = context;
            this.itemListener = itemListener;
            this.selectionListener = listener;

            outerCircle = itemView.findViewById(R.id.layoutOuterRedCircle);
            innerCircle = itemView.findViewById(R.id.layoutInnerRedCircle);
            photo = itemView.findViewById(R.id.imageViewPhoto);
            overlay = itemView.findViewById(R.id.imageViewOverlay);
            tick = itemView.findViewById(R.id.imageViewTick);

            letter = itemView.findViewById(R.id.textViewLetter);
            name = itemView.findViewById(R.id.textViewName);
            number = itemView.findViewById(R.id.textViewNumber);

            itemView.setOnClickListener(this);
        }

        /**
         * Puts the row in its idle look, with the same 0.5 alpha and scale that the selection
         * animation starts from and that onAnimationEnd restores for the outer circle.
         */
        public void resetState() {

            // A holder rebound to another row stops the earlier row's animation without reporting
            // it finished.
            if (selectionAnimation != null) {
                selectionAnimation.removeAllListeners();
                selectionAnimation.cancel();
            }

            innerCircle.setVisibility(View.GONE);
            outerCircle.setVisibility(View.GONE);
            outerCircle.setAlpha(0.5f);
            outerCircle.setScaleX(0.5f);
            outerCircle.setScaleY(0.5f);
            innerCircle.setScaleX(0.5f);
            innerCircle.setScaleY(0.5f);
            overlay.setAlpha(0f);
            tick.setAlpha(0f);

            name.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryTextColor));
            number.setTextColor(ContextCompat.getColor(getContext(), R.color.friendSecondary));
        }

        public Context getContext() {
            return context;
        }

        /**
         * Starting from the idle values set by resetState, the outer ring scales to 1 over the
         * first 200 ms and fades out over the next 200 ms, while the overlay reaches 0.8 and the
         * tick 1 within the first 200 ms. The whole set lasts about 400 ms.
         */
        public void animateSelected(boolean animation) {

            innerCircle.setVisibility(View.VISIBLE);
            outerCircle.setVisibility(View.VISIBLE);

            ObjectAnimator outerFade = ObjectAnimator.ofFloat(outerCircle, View.ALPHA, 0f);
            outerFade.setStartDelay(200);
            outerFade.setDuration(200);

            ObjectAnimator outerScaleX = ObjectAnimator.ofFloat(outerCircle, View.SCALE_X, 1f);
            outerScaleX.setDuration(200);

            ObjectAnimator outerScaleY = ObjectAnimator.ofFloat(outerCircle, View.SCALE_Y, 1f);
            outerScaleY.setDuration(200);

            ObjectAnimator overlayFade = ObjectAnimator.ofFloat(overlay, View.ALPHA, 0.8f);
            overlayFade.setDuration(200);

            ObjectAnimator tickFade = ObjectAnimator.ofFloat(tick, View.ALPHA, 1f);
            tickFade.setDuration(200);

            // Over 50 to 250 ms the inner circle scales toward 1.1. innerSettleX and innerSettleY scale it
            // toward 1 over 200 to 400 ms. Each animator starts from the property value it finds
            // when it begins.
            ObjectAnimator innerGrowX = ObjectAnimator.ofFloat(innerCircle, View.SCALE_X, 1.1f);
            innerGrowX.setStartDelay(50);
            innerGrowX.setDuration(200);

            ObjectAnimator innerGrowY = ObjectAnimator.ofFloat(innerCircle, View.SCALE_Y, 1.1f);
            innerGrowY.setStartDelay(50);
            innerGrowY.setDuration(200);

            ObjectAnimator innerSettleX = ObjectAnimator.ofFloat(innerCircle, View.SCALE_X, 1f);
            innerSettleX.setStartDelay(200);
            innerSettleX.setDuration(200);

            ObjectAnimator innerSettleY = ObjectAnimator.ofFloat(innerCircle, View.SCALE_Y, 1f);
            innerSettleY.setStartDelay(200);
            innerSettleY.setDuration(200);

            AnimatorSet set = new AnimatorSet();
            // playTogether starts all nine animators at once, so their start delays alone decide
            // the timing.
            set.playTogether(outerFade, outerScaleX, outerScaleY, overlayFade, tickFade, innerGrowX, innerGrowY, innerSettleX, innerSettleY);


            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                // Only the outer ring is put back here; the inner ring, overlay and tick keep
                // their final values, so the row stays marked as selected.
                @Override
                public void onAnimationEnd(Animator animation) {

                    // Return the outer circle to its idle state
                    outerCircle.setAlpha(0.5f);
                    outerCircle.setScaleX(0.5f);
                    outerCircle.setScaleY(0.5f);

                    // Reports getAdapterPosition as it is when the set ends, which is -1 if the
                    // holder has no position by then.
                    if (selectionListener != null) {
                        selectionListener.onSelectionFinished(FriendViewHolder.this.getAdapterPosition());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
            // Kept so that resetState can cancel it when this holder is bound to a row that is not
            // selected.
            selectionAnimation = set;

            name.setTextColor(ContextCompat.getColor(getContext(), R.color.friendSelectedPrimary));
            number.setTextColor(ContextCompat.getColor(getContext(), R.color.friendSelectedSecondary));
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition returns -1 when the holder has no position, and onItemSelected
            // then stores -1, so no row stays selected.
            itemListener.onItemSelected(getAdapterPosition());
        }
    }

    public interface SelectionListener {

        void onSelectionFinished(int position);
    }
}
