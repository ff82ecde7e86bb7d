/* Stand-in for the support library's LinearLayoutManager: positions of the RecyclerView stand-in's list. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Ignored while no list is attached; the support class applies it at the next layout.
     */
    public void scrollToPosition(int position) {
        if (list != null) {
            list.setSelection(position);
        }
    }
}
