/*
 * Gives every RecyclerView item a fixed height of 238 dp, converted to pixels for the parent's
 * screen density, and leaves its offsets at zero.
 */
package app.contacts;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class FixedHeightDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // The cast truncates any fractional pixel.
        int height = (int) DimensionUtils.dpToPx(parent.getContext(), 238f);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
