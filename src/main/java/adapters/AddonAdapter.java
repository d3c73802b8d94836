/*
 * Fills a grid of add-on cards from a list of AccountInfo records. onCreateViewHolder inflates a
 * card and hands it the click listener. onBindViewHolder fills the price, data size, day count and
 * an optional promo line, picks a bundled image and title for getDaysLeft values 1 to 3, and then
 * passes the description and views to AddonImageLoader. A tap on a card goes from its holder
 * straight to AddonClickListener, and callers can look up that card's record with getItem.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import app.contacts.AddonImageLoader;
import app.model.AccountInfo;
import mv.com.dhiraagu.youth.R;

public class AddonAdapter extends RecyclerView.Adapter<AddonAdapter.AddonViewHolder> {

    /**
     * The caller's list is held by reference, so getItemCount and onBindViewHolder read it live;
     * changes to it need a notify call from the caller.
     */
    private List<AccountInfo> items;
    private LayoutInflater inflater;
    private AddonClickListener listener;
    private DecimalFormat priceFormat;
    private Context context;
    /**
     * Source of mvrRate, which is read again on every bind, so a changed rate shows the next time
     * a card binds.
     */
    private App app;

    public AddonAdapter(App app, Context context, List<AccountInfo> items, AddonClickListener listener) {

        this.priceFormat = new DecimalFormat("0.00");
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.context = context;
        this.app=app;

    }

    /**
     * Picks the largest binary unit whose value is strictly above 1 and prints it with one
     * decimal. For 1536 bytes kb is 1.5, so the result is 1.5 KB. For exactly 1024 bytes kb is
     * 1.0, which fails the test, so the result is 1024.0 Bytes. Zero and negative sizes also take
     * the Bytes branch.
     */
    public static String formatSize(long size) {


        final double kilobyte = 1024;
        final double megabyte = kilobyte * 1024;
        final double gigabyte = megabyte * 1024;


        double kb = ((double) size / kilobyte);
        double mb = ((double) size / megabyte);
        double gb = ((double) size / gigabyte);

        NumberFormat format = new DecimalFormat("0.0");

        String result = "";


        if (gb > 1) {

            result = format.format(gb) + " GB";

        } else if (mb > 1) {

            result = format.format(mb) + " MB";

        } else if (kb > 1) {

            result = format.format(kb) + " KB";

        } else {

            result = format.format(size) + " Bytes";
        }

        return result;
    }

    public AccountInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(AddonViewHolder holder, int position) {

        AccountInfo item = items.get(position);

        // The price is the balance divided by app.mvrRate, then formatted with two decimals
        // and given the RB suffix.
        holder.price.setText(priceFormat.format((item.getBalance()/ app.mvrRate)) + " RB");

        // getExpiryDate must hold a whole number of bytes; any other text makes parseLong throw
        // NumberFormatException out of this bind.
        long dataSize = Long.parseLong(item.getExpiryDate());

        Log.d("checkCateType",String.valueOf(item.getQuota()));

        holder.data.setText(String.valueOf(formatSize(dataSize)));
        holder.date.setText(String.valueOf(item.getUsage() / 24)+" Days");


        // A null title would throw here. An empty title hides the promo line, so a recycled card
        // does not keep an earlier message.
        if (!item.getTitle().equals("")) {
            holder.promoMessage.setText(item.getTitle());
            holder.promoMessage.setVisibility(View.VISIBLE);
        } else {
            holder.promoMessage.setVisibility(View.GONE);
        }


        // Only values 1, 2 and 3 set the bundled image, the title and the price color; for any
        // other value this chain sets none of them. Each display call has its own try, so a loader
        // failure still lets the title and color be set.
        if (item.getDaysLeft() == 1) {
            try {
                ImageLoader.getInstance().displayImage("assets://addons/addon_a.png", holder.image);

            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.title.setText(item.getAccountNumber());
            holder.price.setTextColor(Color.parseColor("#009fb9"));

        } else if (item.getDaysLeft() == 2) {
            try {
                ImageLoader.getInstance().displayImage("assets://addons/addon_b.png", holder.image);

            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.title.setText(item.getAccountNumber());
            holder.price.setTextColor(Color.parseColor("#009fb9"));

        } else if (item.getDaysLeft() == 3) {

            try {
                ImageLoader.getInstance().displayImage("assets://addons/addon_c.png", holder.image);

            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.title.setText(item.getAccountNumber());
            holder.price.setTextColor(Color.parseColor("#009fb9"));

        }


        // Receives the image view and title that the branch above may already have set, so it is
        // constructed only after them.
        new AddonImageLoader(item.getDescription(), holder.image, context, holder.contentLayout, holder.title);
    }

    @Override
    public AddonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddonViewHolder(inflater.inflate(R.layout.listitem_addon_grid, parent, false), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface AddonClickListener {

        void onItemClick(AddonViewHolder holder);
    }

    public static class AddonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RoundedImageView image;
        public TextView price, title;
        public TextView data, date;
        public TextView promoMessage;
        public RelativeLayout contentLayout;
        private AddonClickListener listener;

        public AddonViewHolder(View itemView, AddonClickListener listener) {
            super(itemView);

            image = itemView.findViewById(R.id.imageViewImage);
            price = itemView.findViewById(R.id.textViewName);
            title = itemView.findViewById(R.id.textViewTitle);
            data = itemView.findViewById(R.id.textViewAddonData);
            date = itemView.findViewById(R.id.textViewAddonDate);
            promoMessage = itemView.findViewById(R.id.textViewPromoMsg);
            contentLayout = itemView.findViewById(R.id.rLContent);

            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        /**
         * listener is the one the adapter passed in at creation; a null listener would throw on
         * the first tap.
         */
        @Override
        public void onClick(View v) {
            listener.onItemClick(this);
        }
    }

}
