/*
 * Keeps a de-duplicated list of Transfer entries, sorted by sequence, and shows them as incoming
 * requests, incoming or outgoing messages, and a loading row. Items enter through addItem or
 * addItems, which re-sort the whole list with highest sequence first and refresh every row.
 * clearItems empties the list, and removeLoader drops a trailing LOADER entry. getItemViewType
 * maps each TransferType to a view type, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it by checking the holder's class. Taps on rows and on the respond and
 * ignore buttons reach a TransferClickListener together with the holder.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ImageOptions;
import app.model.Request;
import app.model.Transfer;

import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mv.com.dhiraagu.youth.R;

public class TransferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owned by the adapter and empty at start. Each add keeps it in descending sequence order.
     */
    private List<Transfer> items;
    private Context context;
    /**
     * Dates appear as two-digit day, two-digit month and four-digit year, separated by slashes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private TransferClickListener listener;

    /**
     * The listener can be swapped later with setListener. Holders created before the swap keep the
     * one they were built with.
     */
    public TransferAdapter(Context context, TransferClickListener listener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Unlike addItems, this does no duplicate check. Each call re-sorts the full list and redraws
     * all rows; with sequences 9 and 3 present, adding 5 gives the order 9, 5, 3.
     */
    public void addItem(Transfer item) {
        items.add(item);
        Collections.sort(items, new TransferComparator());
        this.notifyDataSetChanged();
    }

    /**
     * Skipping duplicates depends on Transfer.equals through contains, which scans the whole list
     * for each incoming item. If an exception is thrown it is printed, and entries added before it
     * stay in the list without the sort and refresh below.
     */
    public void addItems(List<Transfer> collection) {

        try {
            for(Transfer t : collection) {
                if(!this.items.contains(t)) {
                    this.items.add(t);
                }
            }
            Collections.sort(items, new TransferComparator());
            this.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the list and redraws, leaving zero rows.
     */
    public void clearItems() {
        if(this.items != null)
            this.items.clear();
        this.notifyDataSetChanged();
    }

    public Transfer getItem(int index) {
        return items.get(index);
    }

    /**
     * Only the last entry is checked, so a LOADER must sort to the end to be removed. On an empty
     * list getItem(-1) throws, the exception is swallowed, and nothing changes.
     */
    public void removeLoader() {

        try {
            if(getItem(this.getItemCount() - 1).getType() == Transfer.TransferType.LOADER) {
                this.items.remove(this.getItemCount() - 1);
            }
        } catch (Exception e) { }
    }

    /**
     * Affects only view holders created after this call.
     */
    public void setListener(TransferClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // View types: 0 for incoming requests; 2 for OUTGOING_REQUEST, OUTGOING_RESPONSE and any
        // unlisted type such as OUTGOING_TRANSFER; 3 for INCOMING_RESPONSE and INCOMING_TRANSFER;
        // 4 for the loader. onCreateViewHolder sends every type other than 0, 2 and 4 to the
        // incoming message layout, which is where 3 ends up.
        if(getItem(position).getType() == Transfer.TransferType.INCOMING_REQUEST)
            return 0;
        else if(getItem(position).getType() == Transfer.TransferType.OUTGOING_REQUEST)
            return 2;
        else if(getItem(position).getType() == Transfer.TransferType.INCOMING_RESPONSE)
            return 3;
        else if(getItem(position).getType() == Transfer.TransferType.OUTGOING_RESPONSE)
            return 2;
        else if(getItem(position).getType() == Transfer.TransferType.INCOMING_TRANSFER)
            return 3;
        else if(getItem(position).getType() == Transfer.TransferType.LOADER)
            return 4;
        else
            return 2;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Branches on the holder's class, not the item type, so each branch reads only the fields
        // its layout has.
        Transfer item = getItem(position);

        if(holder instanceof IncomingRequestViewHolder) {
            IncomingRequestViewHolder h = (IncomingRequestViewHolder)holder;

            // A recycled row may still show an earlier row's photo; it is cleared first.
            h.photo.setImageDrawable(null);
            // The recipient's photo is loaded when its URL is non-empty. An empty URL, or any
            // exception such as a null recipient or URL, sets the default_chat background instead.
            try {
                if(item.getRecipient().getPhotoUrl().length() > 0)
                    ImageLoader.getInstance().displayImage(item.getRecipient().getPhotoUrl(), h.photo, ImageOptions.photoOptions);
                else
                    h.photo.setBackgroundResource(R.drawable.default_chat);
            } catch (Exception e) {
                h.photo.setBackgroundResource(R.drawable.default_chat);
            }

            // The amount is cast to int, which drops the fraction: 12.9 is shown as 12. The
            // resource is used as a format string and then parsed with Html.fromHtml, so it may
            // carry markup.
            String message = String.format(context.getString(R.string.transfer_incoming_request_msg), item.getRecipient().getName(), String.valueOf((int)item.getResponse().getAmount()));

            h.message.setText(Html.fromHtml(message));
            h.date.setText(dateFormat.format(item.getDate()));

            // Answered requests hide the respond and ignore buttons. Pending ones show them, as a
            // recycled row may have hidden them.
            if(item.getResponse().getStatus() == Request.ResponseStatus.ACCEPTED || item.getResponse().getStatus() == Request.ResponseStatus.REJECTED) {
                h.buttons.setVisibility(View.GONE);
            } else {
                h.buttons.setVisibility(View.VISIBLE);
            }

        } else if(holder instanceof OutgoingMessageViewHolder) {
            OutgoingMessageViewHolder h = (OutgoingMessageViewHolder)holder;

            // Outgoing rows show the sender's photo, while the text below names the recipient.
            h.photo.setImageDrawable(null);
            try {
                if(item.getSender().getPhotoUrl().length() > 0)
                    ImageLoader.getInstance().displayImage(item.getSender().getPhotoUrl(), h.photo, ImageOptions.photoOptions);
                else
                    h.photo.setBackgroundResource(R.drawable.default_chat);
            } catch (Exception e) {
                h.photo.setBackgroundResource(R.drawable.default_chat);
            }

            // Removes any compound drawable the date text got in an earlier bind.
            h.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Starts empty. An OUTGOING_RESPONSE that is neither ACCEPTED nor REJECTED, or any
            // other type that reaches this holder, shows an empty message.
            String message = "";
            if(item.getType() == Transfer.TransferType.OUTGOING_TRANSFER)
                message = String.format(context.getString(R.string.transfer_outgoing_transfer_msg), String.valueOf((int)item.getResponse().getAmount()), item.getRecipient().getName(), item.getRecipient().getNumber());
            else if(item.getType() == Transfer.TransferType.OUTGOING_REQUEST)
                message = String.format(context.getString(R.string.transfer_outgoing_request_msg), String.valueOf((int)item.getResponse().getAmount()), item.getRecipient().getName(), item.getRecipient().getNumber());
            else if(item.getType() == Transfer.TransferType.OUTGOING_RESPONSE) {
                if (item.getResponse().getStatus() == Request.ResponseStatus.ACCEPTED) {
                    // An accepted response shows both the requested amount and the amount given,
                    // each cut to an int.
                    message = String.format(context.getString(R.string.transfer_outgoing_positive_response_msg), item.getRecipient().getName(), item.getRecipient().getNumber(), String.valueOf((int) item.getResponse().getRequestedAmount()), String.valueOf((int) item.getResponse().getAmount()));
                } else if (item.getResponse().getStatus() == Request.ResponseStatus.REJECTED) {
                    message = String.format(context.getString(R.string.transfer_outgoing_negative_response_msg), item.getRecipient().getName(), item.getRecipient().getNumber(), String.valueOf((int) item.getResponse().getRequestedAmount()));
                }
            }

            h.message.setText(Html.fromHtml(message));
            h.date.setText(dateFormat.format(item.getDate()));

            // The balance line is shown only when the description is non-empty. Otherwise it is
            // hidden, so a recycled row does not keep old text visible.
            try {
                if(item.getResponse().getDescription() != null && item.getResponse().getDescription().length() > 0) {
                    h.balance.setText(item.getResponse().getDescription());
                    h.balance.setVisibility(View.VISIBLE);
                } else {
                    h.balance.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(holder instanceof IncomingMessageViewHolder) {
            IncomingMessageViewHolder h = (IncomingMessageViewHolder)holder;
            h.photo.setImageDrawable(null);
            try {
                if(item.getRecipient().getPhotoUrl().length() > 0)
                    ImageLoader.getInstance().displayImage(item.getRecipient().getPhotoUrl(), h.photo, ImageOptions.photoOptions);
                else
                    h.photo.setBackgroundResource(R.drawable.default_chat);
            } catch (Exception e) {
                h.photo.setBackgroundResource(R.drawable.default_chat);
            }

            // Only INCOMING_RESPONSE and INCOMING_TRANSFER produce text; other types leave it
            // empty.
            String message = "";
            if(item.getType() == Transfer.TransferType.INCOMING_RESPONSE)
                message = String.format(context.getString(R.string.transfer_incoming_response_msg), item.getRecipient().getName(), String.valueOf((int)item.getResponse().getAmount()));
            else if(item.getType() == Transfer.TransferType.INCOMING_TRANSFER)
                message = String.format(context.getString(R.string.transfer_incoming_transfer_msg), String.valueOf((int)item.getResponse().getAmount()), item.getRecipient().getName(), item.getRecipient().getNumber());

            h.message.setText(Html.fromHtml(message));
            h.date.setText(dateFormat.format(item.getDate()));

            try {
                if(item.getResponse().getDescription() != null && item.getResponse().getDescription().length() > 0) {
                    h.balance.setText(item.getResponse().getDescription());
                    h.balance.setVisibility(View.VISIBLE);
                } else {
                    h.balance.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(holder instanceof LoaderViewHolder) {
            LoaderViewHolder h = (LoaderViewHolder)holder;
            // Each bind shows the progress view again, in case this loader row was recycled.
            h.progressView.show();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates the layout for each type from getItemViewType. Each message holder gets the
        // listener current at creation time, and the loader row gets none.
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_transfer_incoming_request, parent, false);
            return new IncomingRequestViewHolder(view, listener);
        } else if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_transfer_outgoing_message, parent, false);
            return new OutgoingMessageViewHolder(view, listener);
        } else if(viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_loader, parent, false);
            return new LoaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_transfer_incoming_message, parent, false);
            return new IncomingMessageViewHolder(view, listener);
        }

    }

    /**
     * One listener object serves three click targets: the respond button, the ignore button and
     * the row itself.
     */
    public static class IncomingRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TransferClickListener listener;
        public CircleImageView photo;
        public TextView message, date;
        public TextView ignoreButton, respondButton;
        public LinearLayout buttons;

        public IncomingRequestViewHolder(View itemView, TransferClickListener listener) {
            super(itemView);

            this.listener = listener;
            this.photo = itemView.findViewById(R.id.imageViewPhoto);
            this.message = itemView.findViewById(R.id.textViewMessage);
            this.buttons = itemView.findViewById(R.id.layoutButtons);
            this.ignoreButton = itemView.findViewById(R.id.textViewIgnore);
            this.ignoreButton.setOnClickListener(this);
            this.respondButton = itemView.findViewById(R.id.textViewRespond);
            this.respondButton.setOnClickListener(this);
            this.date = itemView.findViewById(R.id.textViewDate);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Matches the clicked view by identity, so a tap on a button goes to that button's
            // callback and any other tap on the row goes to onItemClick.
            if(view == this.respondButton) {
                listener.onRespondClick(this);
            } else if(view == this.ignoreButton) {
                listener.onIgnoreClick(this);
            } else {
                listener.onItemClick(this);
            }
        }
    }

    public static class IncomingMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TransferClickListener listener;
        public CircleImageView photo;
        public TextView message, balance, date;

        public IncomingMessageViewHolder(View itemView, TransferClickListener listener) {
            super(itemView);

            this.listener = listener;
            this.photo = itemView.findViewById(R.id.imageViewPhoto);
            this.message = itemView.findViewById(R.id.textViewMessage);
            this.date = itemView.findViewById(R.id.textViewDate);
            this.balance = itemView.findViewById(R.id.textViewBalance);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(this);
        }
    }

    public static class OutgoingMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TransferClickListener listener;
        public CircleImageView photo;
        public TextView message, balance, date;

        public OutgoingMessageViewHolder(View itemView, TransferClickListener listener) {
            super(itemView);

            this.listener = listener;
            this.photo = itemView.findViewById(R.id.imageViewPhoto);
            this.message = itemView.findViewById(R.id.textViewMessage);
            this.date = itemView.findViewById(R.id.textViewDate);
            this.balance = itemView.findViewById(R.id.textViewBalance);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(this);
        }
    }

    public static class LoaderViewHolder extends RecyclerView.ViewHolder {

        public CustomProgressView progressView;

        public LoaderViewHolder(View itemView) {
            super(itemView);

            this.progressView = itemView.findViewById(R.id.customProgressView);
        }
    }

    // Orders transfers by sequence, highest first
    private class TransferComparator implements Comparator<Transfer> {
        @Override
        public int compare(Transfer lhs, Transfer rhs) {
            // rhs is compared with lhs to sort in descending order. With lhs 2 and rhs 7, Integer
            // 7 compared with 2 is positive, so lhs sorts after rhs. compareTo also avoids the
            // overflow that subtracting the two values could cause.
            return Integer.valueOf(rhs.getSequence()).compareTo(lhs.getSequence());
        }
    }

    /**
     * Every callback takes the generic holder type, so receivers check which holder class they got
     * before reading its views.
     */
    public interface TransferClickListener {
        void onRespondClick(RecyclerView.ViewHolder holder);
        void onItemClick(RecyclerView.ViewHolder holder);
        void onIgnoreClick(RecyclerView.ViewHolder holder);
    }
}
