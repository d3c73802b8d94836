/*
 * Backs an expandable FAQ list in which each Tag is a group with exactly one child, and that child
 * is the same Tag. The group row shows getCode with an open or closed indicator, and the child row
 * shows getName, trimmed and rendered as HTML. Both kinds of row are recycled through a holder
 * stored in the view's tag.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.model.Tag;
import mv.com.dhiraagu.youth.R;

public class FaqAdapter extends BaseExpandableListAdapter {

    private List<Tag> groups;
    private LayoutInflater inflater;

    public FaqAdapter(Context context, List<Tag> groups) {

        this.groups = groups;
        inflater = LayoutInflater.from(context);
    }

    /**
     * childPosition is ignored, because the single child of a group is the group's own Tag.
     */
    @Override
    public Tag getChild(int groupPosition, int childPosition) {

        return groups.get(groupPosition);
    }

    /**
     * Every child and group id is 0, matching hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ChildViewHolder holder;

        // A null convertView means a fresh row, so it is inflated and its holder is stored in the
        // tag; a recycled row reuses the stored holder.
        if (convertView == null) {

            holder = new ChildViewHolder();

            convertView = inflater.inflate(R.layout.listrow_faq_child, parent, false);
            holder.description = convertView.findViewById(R.id.textViewDescription);
            convertView.setTag(holder);

        } else {

            holder = (FaqAdapter.ChildViewHolder) convertView.getTag();
        }

        Tag tag = getChild(groupPosition, childPosition);

        // Html.fromHtml parses the trimmed name, so markup in it shows as formatting rather than
        // as tags.
        holder.description.setText(Html.fromHtml(tag.getName().trim()));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Each group has exactly one child, the answer text of that Tag.
        return 1;
    }


    @Override
    public Tag getGroup(int groupPosition) {

        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final GroupViewHolder holder;

        if (convertView == null) {

            holder = new GroupViewHolder();

            convertView = inflater.inflate(R.layout.listrow_faq_parent, parent, false);
            holder.indicator = convertView.findViewById(R.id.imageViewGroupIndicator);
            holder.title = convertView.findViewById(R.id.textViewTitle);
            holder.separator = convertView.findViewById(R.id.viewSeparator);
            convertView.setTag(holder);

        } else {

            holder = (FaqAdapter.GroupViewHolder) convertView.getTag();
        }

        Tag tag = getGroup(groupPosition);

        // An expanded group shows the open icon and hides the separator as INVISIBLE, which keeps
        // its space, so the row height stays the same.
        if (isExpanded) {

            holder.indicator.setImageResource(R.drawable.group_open);
            holder.separator.setVisibility(View.INVISIBLE);

        } else {

            holder.indicator.setImageResource(R.drawable.group_closed);
            holder.separator.setVisibility(View.VISIBLE);
        }

        holder.title.setText(tag.getCode());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected.
        return false;
    }

    static class GroupViewHolder {

        ImageView indicator;
        TextView title;
        View separator;
    }

    static class ChildViewHolder {

        TextView description;
    }



}
