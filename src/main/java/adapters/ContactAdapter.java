/*
 * Shows a sectioned contact list in which a Section of type HEADER becomes a heading row and any
 * other Section becomes a contact row. getItemViewType maps header rows to 0 and the rest to 1,
 * and onCreateViewHolder inflates the matching layout for that code. A contact row loads its photo
 * through ImageLoader, falling back from the label URL to the linked record's image URL and then
 * to an initial over a default drawable. Taps on the row or on its invite icon reach
 * ContactClickListener with the holder, and setItems swaps the list and redraws all rows.
 */
package adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import app.model.Keyword;
import app.model.Section;
import mv.com.dhiraagu.youth.R;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Section> items;

    private ContactClickListener listener;

    public ContactAdapter(List<Section> items, ContactClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public Section getItem(int position) {

        return items.get(position);
    }

    /**
     * Replaces the list as a whole and redraws every row, since no per-item change is worked out.
     */
    public void setItems(List<Section> items) {

        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The codes 0 and 1 must stay in step with the viewType check in onCreateViewHolder.
        return getItem(position).getType() == Section.ItemType.HEADER ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Section section = getItem(position);

        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText(section.getSubheading());
        } else if (holder instanceof ContactViewHolder) {

            final ContactViewHolder contact = ((ContactViewHolder) holder);

            // The invite icon appears only for contacts that have no link.
            if (section.hasLink()) {
                contact.invite.setVisibility(View.GONE);
            } else {
                contact.invite.setVisibility(View.VISIBLE);
            }

            // The try catches errors such as a null label while the load is being requested; any
            // such failure gives the initial over the default drawable.
            try {
                if (section.getLabel().length() > 0) {
                    // The initial stays hidden while the photo loads and comes back only when
                    // every source has failed.
                    contact.letter.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(section.getLabel(), contact.photo, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                            // Second source: the linked record's image URL, tried only when the
                            // label URL fails and a link with a non-empty URL exists. If that load
                            // fails too, the row shows the initial over the default drawable.
                            if (section.hasLink() && section.getLink().getImageUrl().length() > 0) {


                                ImageLoader.getInstance().displayImage(section.getLink().getImageUrl(), contact.photo, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        contact.letter.setVisibility(View.VISIBLE);
                                        contact.photo.setImageResource(R.drawable.default_chat_gradient);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                    }
                                });

                            }
                            else {

                                contact.letter.setVisibility(View.VISIBLE);
                                contact.photo.setImageResource(R.drawable.default_chat_gradient);
                            }

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                } else {

                    // With an empty label there is nothing to load, so the initial and default
                    // drawable are shown at once.
                    contact.letter.setVisibility(View.VISIBLE);
                    contact.photo.setImageResource(R.drawable.default_chat_gradient);
                }
            } catch (Exception e) {
                e.printStackTrace();
                contact.letter.setVisibility(View.VISIBLE);
                contact.photo.setImageResource(R.drawable.default_chat_gradient);
            }


            // getSubheading must be non-empty, since substring(0, 1) throws on an empty string;
            // its first character, upper-cased, is the initial.
            contact.letter.setText(section.getSubheading().substring(0, 1).toUpperCase());
            contact.name.setText(section.getSubheading());
            // The section's first item must exist and be a Keyword; otherwise this line throws.
            // Its word is shown as the number.
            contact.number.setText(((Keyword) section.getItems().get(0)).getWord());

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType 0 is the header code from getItemViewType; every other value gets a contact row
        // wired to the listener.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_contact_header, parent, false);
            return new ContactAdapter.HeaderViewHolder(itemView);

        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_contact, parent, false);
            return new ContactAdapter.ContactViewHolder(itemView, listener);
        }
    }

    public interface ContactClickListener {

        void onContactClick(ContactViewHolder holder);

        void onInviteClick(ContactViewHolder holder);
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView photo;
        public TextView letter, name, number;
        public ImageView invite;
        private ContactClickListener listener;

        public ContactViewHolder(View itemView, ContactClickListener listener) {
            super(itemView);

            this.listener = listener;

            photo = itemView.findViewById(R.id.imageViewPhoto);
            letter = itemView.findViewById(R.id.textViewLetter);
            name = itemView.findViewById(R.id.textViewName);
            number = itemView.findViewById(R.id.textViewNumber);
            invite = itemView.findViewById(R.id.imageViewInvite);

            // The icon and the whole row both send clicks to onClick, which tells them apart by
            // comparing the clicked view with invite.
            invite.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v == invite) {
                listener.onInviteClick(this);
            } else {
                listener.onContactClick(this);
            }
        }


    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.textViewName);
        }
    }
}
