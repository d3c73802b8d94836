/*
 * Forces each RecyclerView item's height to 1.2 times half the parent's width, so item height
 * follows the list's width; no offsets are added.
 */
package app.contacts;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class AspectRatioDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        final int grid = 2;
        final float ratio = 1.2F;

        int width = parent.getWidth() / grid;

        // Example: a 1080 px parent gives 540, so the height becomes (int)(540 × 1.2) = 648, with
        // any fraction truncated.
        params.height = (int) (width * ratio);

        view.setLayoutParams(params);
    }
}
