/*
 * Shows a list of Usage objects as offer cards and reports taps to an OfferClickListener. Each
 * view holder keeps the listener it was built with and passes itself back on click, so the
 * receiver gets the tapped holder and its views. The card's image, title and description come from
 * getEnd, getUnit and getPeriod of the Usage at the bound position.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Usage;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import mv.com.dhiraagu.youth.R;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {

    private List<Usage> offers;
    private OfferClickListener listener;
    private LayoutInflater inflater;

    public OfferAdapter(Context context, List<Usage> offers, OfferClickListener listener) {

        this.offers = offers;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
    }

    public Usage getOffer(int index) {
        return offers.get(index);
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, int position) {

        Usage offer = getOffer(position);

        // Any exception from the ImageLoader singleton, for example when it was never initialised,
        // is printed. The texts below are still set.
        try {
            ImageLoader.getInstance().displayImage(offer.getEnd(), holder.image);

        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.title.setText(offer.getUnit());
        holder.description.setText(offer.getPeriod());

    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.listitem_offer, parent, false);
        // Every holder gets the same listener, so all rows report to one receiver.
        return new OfferViewHolder(view, listener);

    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    public interface OfferClickListener {
        void onOfferClick(OfferViewHolder holder);
    }

    public static class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OfferClickListener listener;
        public RelativeLayout layout;
        public RoundedImageView image;
        public TextView title, description;

        public OfferViewHolder(View itemView, OfferClickListener listener) {
            super(itemView);

            layout = itemView.findViewById(R.id.layoutOffer);
            image = itemView.findViewById(R.id.imageViewBg);
            title = itemView.findViewById(R.id.textViewTitle);
            description = itemView.findViewById(R.id.textViewDescription);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // The listener is called without a null check, so a non-null listener must be passed
            // to the adapter.
            this.listener.onOfferClick(this);
        }
    }

}
