package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import app.model.PaymentRecord;
import mv.com.dhiraagu.youth.R;

/**
 * Merchant cards over PaymentRecord items. The list is held by reference, not copied, so any
 * change to it needs a notify call from the caller.
 */
public class MerchantAdapter extends RecyclerView.Adapter<MerchantAdapter.MerchantViewHolder> {

    private OnMerchantClickListener listener;

    private LayoutInflater inflater;

    private List<PaymentRecord> merchants;

    public MerchantAdapter(Context context, List<PaymentRecord> merchants, OnMerchantClickListener listener) {
        this.merchants = merchants;
        // The inflater is built once from the constructor's context and reused for every row.
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public PaymentRecord getMerchant(int position) {
        return this.merchants.get(position);
    }

    @Override
    public void onBindViewHolder(final MerchantViewHolder holder, int position) {
        PaymentRecord merchant = merchants.get(position);

        // The background image URL comes from getStatus. A throwing request is only logged, and
        // the row still binds.
        try {
            ImageLoader.getInstance().displayImage(merchant.getStatus(), holder.bgImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The logo URL comes from getCurrency. Visibility is set only when a load finishes:
            // hidden on failure, shown on success. On start or cancel, the container keeps
            // whatever the previous row left.
            ImageLoader.getInstance().displayImage(merchant.getCurrency(), holder.logoImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.logoLayout.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.logoLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.nameText.setText(merchant.getMethod());

        // Count from getPosition, singular only for exactly 1: 1 gives "1 offer", 0 gives "0
        // offers", 3 gives "3 offers".
        holder.offerCountText.setText((merchant.getPosition() == 1) ? String.valueOf(merchant.getPosition()) + " offer" : String.valueOf(merchant.getPosition()) + " offers");
    }

    @Override
    public MerchantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.listitem_merchant, parent, false);
        return new MerchantViewHolder(itemView, listener);
    }

    @Override
    public int getItemCount() {
        return merchants.size();
    }

    public static class MerchantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RoundedImageView bgImage, logoImage;

        public TextView nameText, offerCountText;

        public RelativeLayout logoLayout;

        private OnMerchantClickListener listener;

        public MerchantViewHolder(View itemView, OnMerchantClickListener listener) {
            super(itemView);
            bgImage = (RoundedImageView) itemView.findViewById(R.id.imageViewBg);
            logoLayout = (RelativeLayout) itemView.findViewById(R.id.layoutLogo);
            logoImage = (RoundedImageView) itemView.findViewById(R.id.imageViewLogo);
            nameText = (TextView) itemView.findViewById(R.id.textViewName);
            offerCountText = (TextView) itemView.findViewById(R.id.textViewCount);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // The listener receives the holder itself, so it can read the clicked position from
            // it.
            listener.onMerchantClick(this);
        }
    }

    public interface OnMerchantClickListener {
        void onMerchantClick(MerchantViewHolder holder);
    }

}
