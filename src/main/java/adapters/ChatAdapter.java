/*
 * Shows Reminder items as chat rows in a RecyclerView. addMessage and addMessages skip items the
 * list already contains (by Reminder.equals), re-sort the whole list with DateComparator, and
 * refresh every row. getItemViewType turns each row's code into type 1, 2 or 3, and
 * onCreateViewHolder builds the incoming, outgoing or loader holder from that type.
 * onBindViewHolder then fills in the photo, title and formatted due date. Message rows send clicks
 * to the listener given to the constructor. removeLoader changes the list without notifying, so
 * the caller must refresh afterwards.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.contacts.ImageOptions;
import app.model.Reminder;
import mv.com.dhiraagu.youth.R;

/**
 * Chat rows over Reminder items, kept in ascending due-date order. A code (message type) of "me" or
 * null means outgoing, "loader" means a progress row, and anything else means incoming.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnMessageClickListener listener;

    /**
     * Formats due dates as two-digit day and month and a four-digit year, separated by slashes. It
     * is shared by both message row types.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * The adapter owns this list, and every position-based method indexes into it. It is re-sorted
     * after each add, so positions can shift whenever something is added.
     */
    private List<Reminder> messages = new ArrayList<Reminder>();

    public ChatAdapter(OnMessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * A duplicate is dropped with no refresh. Sorting compares due dates, so a null due date makes
     * the sort throw after the message is already in the list.
     */
    public void addMessage(Reminder message) {
        if (!messages.contains(message)) {
            messages.add(message);
            Collections.sort(messages, new DateComparator());
            notifyDataSetChanged();
        }
    }

    /**
     * The contains check also sees items added earlier in the same loop, so duplicates inside the
     * batch are dropped too. The list is sorted once at the end. Any exception, such as a null
     * list or a null due date during the sort, is printed and swallowed. Items added before the
     * failure stay, but no refresh is sent.
     */
    public void addMessages(List<Reminder> messages) {
        try {
            for (Reminder message : messages) {
                if (!this.messages.contains(message)) {
                    this.messages.add(message);
                }
            }
            Collections.sort(this.messages, new DateComparator());
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
     */
    public Reminder getMessage(int position) {
        return messages.get(position);
    }

    /**
     * Only index 0 is checked for the loader row. An empty list or a null code is swallowed
     * silently. No change notification is sent here.
     */
    public void removeLoader() {
        try {
            if (getMessage(0).getCode().equalsIgnoreCase("loader")) {
                // Sorting puts the row with the earliest due date at index 0, so a loader row is
                // only found here if its due date sorts first. Every later row's position drops by
                // one.
                messages.remove(0);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null code counts as outgoing, the same as "me". Comparisons ignore case.
        if (getMessage(position).getCode() != null) {
            if (getMessage(position).getCode().equalsIgnoreCase("me")) {
                return 2;
            } else if (getMessage(position).getCode().equalsIgnoreCase("loader")) {
                return 3;
            } else {
                // Any other non-null code gives an incoming row, and so does a differently cased
                // "Me" miss such as "mee". "LOADER" still gives type 3 because the match ignores
                // case.
                return 1;
            }
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Reminder message = getMessage(position);

        if (holder instanceof IncomingViewHolder) {
            IncomingViewHolder mHolder = (IncomingViewHolder) holder;
            // A recycled row may still show an earlier row's photo; it is cleared first.
            mHolder.photo.setImageDrawable(null);
            try {
                // The offer label is used as the image URI. A null offer or null label throws
                // here, and the catch shows the default background instead, just as an empty label
                // does.
                if (message.getOffer().getLabel().length() > 0) {
                    ImageLoader.getInstance().displayImage(message.getOffer().getLabel(), mHolder.photo, ImageOptions.chatPhotoOptions);
                } else {
                    mHolder.photo.setBackgroundResource(R.drawable.default_chat);
                }
            } catch (Exception e) {
                mHolder.photo.setBackgroundResource(R.drawable.default_chat);
            }
            mHolder.messageText.setText(message.getTitle());
            // The due date must be non-null. Unlike the photo lookup, this line has no catch
            // around it.
            mHolder.dateText.setText(dateFormat.format(message.getDueDate()));
        } else if (holder instanceof OutgoingViewHolder) {
            // Binds exactly like the incoming branch. Only the inflated layout differs.
            OutgoingViewHolder mHolder = (OutgoingViewHolder) holder;
            mHolder.photo.setImageDrawable(null);
            try {
                if (message.getOffer().getLabel().length() > 0) {
                    ImageLoader.getInstance().displayImage(message.getOffer().getLabel(), mHolder.photo, ImageOptions.chatPhotoOptions);
                } else {
                    mHolder.photo.setBackgroundResource(R.drawable.default_chat);
                }
            } catch (Exception e) {
                mHolder.photo.setBackgroundResource(R.drawable.default_chat);
            }
            mHolder.messageText.setText(message.getTitle());
            mHolder.dateText.setText(dateFormat.format(message.getDueDate()));
        } else if (holder instanceof LoaderViewHolder) {
            LoaderViewHolder mHolder = (LoaderViewHolder) holder;
            // Loader rows have no data. Binding only starts the progress view.
            mHolder.progressView.show();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 or 3 gets the outgoing layout, which matches the null-code
        // case.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_chat_incoming, parent, false);
            return new IncomingViewHolder(itemView, listener);
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_loader, parent, false);
            return new LoaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_chat_outgoing, parent, false);
            return new OutgoingViewHolder(itemView, listener);
        }
    }

    /**
     * Holds the views of one outgoing row. The whole row is clickable. The click passes the holder
     * itself, so the listener can read its adapter position and call getMessage. A null listener
     * throws on click.
     */
    public static class OutgoingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView messageText, dateText;

        public CircleImageView photo;

        private OnMessageClickListener listener;

        public OutgoingViewHolder(View itemView, OnMessageClickListener listener) {
            super(itemView);

            this.listener = listener;

            photo = itemView.findViewById(R.id.imageViewPhoto);

            messageText = itemView.findViewById(R.id.textViewMessage);

            dateText = itemView.findViewById(R.id.textViewDate);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onMessageClick(this);
        }
    }

    /**
     * Same fields and click handling as OutgoingViewHolder. Both layouts use the same view ids,
     * which is why onBindViewHolder fills them the same way.
     */
    public static class IncomingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView messageText, dateText;

        public CircleImageView photo;

        private OnMessageClickListener listener;

        public IncomingViewHolder(View itemView, OnMessageClickListener listener) {
            super(itemView);

            this.listener = listener;

            photo = itemView.findViewById(R.id.imageViewPhoto);

            messageText = itemView.findViewById(R.id.textViewMessage);

            dateText = itemView.findViewById(R.id.textViewDate);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onMessageClick(this);
        }
    }

    /**
     * Holds only the progress view. It sets no click listener, so taps on the loader row do
     * nothing.
     */
    public static class LoaderViewHolder extends RecyclerView.ViewHolder {

        public CustomProgressView progressView;

        public LoaderViewHolder(View itemView) {
            super(itemView);

            progressView = itemView.findViewById(R.id.customProgressView);
        }

    }

    /**
     * Receives the holder rather than a message. Callers resolve the message through the holder's
     * position and getMessage.
     */
    public interface OnMessageClickListener {
        void onMessageClick(RecyclerView.ViewHolder holder);
    }

    /**
     * Orders rows by ascending due date. Collections.sort is stable, so two messages with the same
     * due date stay in the order they were added.
     */
    class DateComparator implements Comparator<Reminder> {

        @Override
        public int compare(Reminder lhs, Reminder rhs) {
            return lhs.getDueDate().compareTo(rhs.getDueDate());
        }
    }
}
