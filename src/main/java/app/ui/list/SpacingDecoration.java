/*
 * Adds the same spacing on the left, right and bottom of every RecyclerView item, and a smaller
 * top gap.
 */
package app.ui.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
        // Half the spacing plus 2, with integer division: 16 gives 10, 5 gives 4.
        outRect.top = (spacing / 2) + 2;
    }
}
