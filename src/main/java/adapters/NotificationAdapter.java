/*
 * Shows Notification items as a mixed RecyclerView. Each NotificationType maps to its own view
 * type and layout: offer 1, image 2, attention 3, loader 4, and plain message 0 for anything else.
 * New items are appended with no sorting or duplicate check, and every add refreshes all rows.
 * Binding shows title and time, or for image rows just the image. An unread row is also flagged as
 * read and passed to NotificationReader. Every row type except the loader sends clicks, with its
 * holder, to the listener.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.contacts.NotificationReader;
import app.model.Notification;
import mv.com.dhiraagu.youth.R;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnNotificationClickListener listener;

    /**
     * Used only to build the NotificationReader when a row is marked as read.
     */
    private Context context;

    /**
     * Static, so every adapter instance shares it. It formats as day/month/year, then the hour in
     * 12-hour form without padding, minutes, and an AM/PM marker.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a");

    /**
     * The adapter owns this list, and it keeps the order items were added in.
     */
    private List<Notification> notifications;

    public NotificationAdapter(Context context, OnNotificationClickListener listener) {
        this.context = context;
        this.notifications = new ArrayList<Notification>();
        this.listener = listener;
    }

    /**
     * No duplicate check, so adding the same notification twice shows two rows.
     */
    public void addNotification(Notification notification) {
        this.notifications.add(notification);
        notifyDataSetChanged();
    }

    /**
     * A null list makes addAll throw. There is no catch here.
     */
    public void addNotifications(List<Notification> notifications) {
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }

    public Notification getNotification(int position) {
        return notifications.get(position);
    }

    /**
     * Only the last row is checked, because items are appended in order. With five rows and the
     * loader last, index 4 is removed and four rows remain. On an empty list the lookup at -1
     * throws and the exception is swallowed. No refresh is sent, so the caller must notify.
     */
    public void removeLoader() {
        try {
            if (getNotification(getItemCount() - 1).getType() == Notification.NotificationType.LOADER) {
                notifications.remove(getItemCount() - 1);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null type matches none of these checks and gets type 0, the plain message layout.
        if (getNotification(position).getType() == Notification.NotificationType.OFFER) {
            return 1;
        } else if (getNotification(position).getType() == Notification.NotificationType.IMAGE) {
            return 2;
        } else if (getNotification(position).getType() == Notification.NotificationType.ATTENTION) {
            return 3;
        } else if (getNotification(position).getType() == Notification.NotificationType.LOADER) {
            return 4;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The read-marking at the end of this method skips the loader row and runs once per
        // notification.
        Notification notification = getNotification(position);

        if (holder instanceof MessageViewHolder) {
            MessageViewHolder mHolder = (MessageViewHolder) holder;
            mHolder.messageText.setText(notification.getTitle());
            mHolder.dateText.setText(dateFormat.format(notification.getTime()));
        } else if (holder instanceof OfferViewHolder) {
            OfferViewHolder oHolder = (OfferViewHolder) holder;
            oHolder.messageText.setText(notification.getTitle());
            oHolder.dateText.setText(dateFormat.format(notification.getTime()));
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder iHolder = (ImageViewHolder) holder;
            // Image rows show no text. The notification body is used as the image URI.
            ImageLoader.getInstance().displayImage(notification.getBody(), iHolder.image);
        } else if (holder instanceof AttentionViewHolder) {
            AttentionViewHolder aHolder = (AttentionViewHolder) holder;
            aHolder.messageText.setText(notification.getTitle());
            aHolder.dateText.setText(dateFormat.format(notification.getTime()));
        } else if (holder instanceof LoaderViewHolder) {
            LoaderViewHolder lHolder = (LoaderViewHolder) holder;
            lHolder.progressView.show();
        }

        // an unread notification is marked as read once it is shown
        if (!notification.isRead() && notification.getType() != Notification.NotificationType.LOADER) {
            // The read flag is set on the object first, so later binds of the same row skip this
            // block even if the reader call below throws. The reader gets the notification's
            // getCount value.
            notification.setRead(true);
            new NotificationReader(context, notification.getCount()).markAsRead();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0, and any value not listed here, falls through to the plain message layout.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_notification_offer, parent, false);
            return new OfferViewHolder(itemView, listener);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_notification_image, parent, false);
            return new ImageViewHolder(itemView, listener);
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_notification_attention, parent, false);
            return new AttentionViewHolder(itemView, listener);
        } else if (viewType == 4) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_loader, parent, false);
            return new LoaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_notification_message, parent, false);
            return new MessageViewHolder(itemView, listener);
        }
    }

    /**
     * Holds the views of a plain message row. A click passes this holder to the listener, and a
     * null listener throws.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView messageText, dateText;

        private OnNotificationClickListener listener;

        public MessageViewHolder(View itemView, OnNotificationClickListener listener) {
            super(itemView);

            this.listener = listener;

            messageText = itemView.findViewById(R.id.textViewMessage);

            dateText = itemView.findViewById(R.id.textViewDate);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onNotificationClick(this);
        }
    }

    /**
     * Same shape as MessageViewHolder, but built from the attention layout.
     */
    public static class AttentionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView messageText, dateText;

        private OnNotificationClickListener listener;

        public AttentionViewHolder(View itemView, OnNotificationClickListener listener) {
            super(itemView);

            this.listener = listener;

            messageText = itemView.findViewById(R.id.textViewMessage);

            dateText = itemView.findViewById(R.id.textViewDate);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onNotificationClick(this);
        }
    }

    /**
     * Holds only the image view. The image row has no text.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RoundedImageView image;

        private OnNotificationClickListener listener;

        public ImageViewHolder(View itemView, OnNotificationClickListener listener) {
            super(itemView);

            this.listener = listener;

            image = itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onNotificationClick(this);
        }
    }

    /**
     * Holds the message and date views, which are bound like a plain row, plus the link text and
     * link container views from the offer layout.
     */
    public static class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RelativeLayout linkLayout;

        public TextView messageText, dateText;

        public TextView linkText;

        private OnNotificationClickListener listener;

        public OfferViewHolder(View itemView, OnNotificationClickListener listener) {
            super(itemView);

            this.listener = listener;

            messageText = itemView.findViewById(R.id.textViewMessage);

            dateText = itemView.findViewById(R.id.textViewDate);

            linkText = itemView.findViewById(R.id.textViewLink);

            linkLayout = itemView.findViewById(R.id.layoutLink);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onNotificationClick(this);
        }
    }

    /**
     * Holds only the progress view and sets no click listener, so taps on the loader row do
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
     * Gets the clicked holder. Callers can get its position and look up the item with
     * getNotification.
     */
    public interface OnNotificationClickListener {
        void onNotificationClick(RecyclerView.ViewHolder holder);
    }

}
