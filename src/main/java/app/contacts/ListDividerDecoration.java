/*
 * Vertical-list divider that draws the app's list_divider drawable between items.
 */
package app.contacts;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import mv.com.dhiraagu.youth.R;

public class ListDividerDecoration extends DividerItemDecoration {
    public ListDividerDecoration(Context context) {
        super(context, LinearLayoutManager.VERTICAL);
        // This replaces the default drawable that the superclass constructor picks from the theme.
        setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
    }
}
