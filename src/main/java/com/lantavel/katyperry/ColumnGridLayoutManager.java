/*
 * Grid layout manager that, when the adaptive-columns theme setting is on, raises its column count
 * from the requested minimum to the count whose column width comes nearest a themed target width.
 * The count is computed on attach. If the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout.
 */
package com.lantavel.katyperry;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive. It is empty while detached, and
     * computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The count given to the constructor, the fewest columns. Each computation starts from it, so
     * the applied count follows a narrower width down again and an attach at the same width keeps
     * it.
     */
    protected int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Picks the column count, starting at the given one, whose column width is closest
     * to the target width; defers until the view has been laid out.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        int chosenSpanCount = spanCount;
        // While the width is 0, the count is left unchanged, and the listener recomputes it after
        // layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ThemeUtils.useAdaptiveColumns(context)) {
                int numColumnsRange = 9;
                int parentWidth = recyclerView.getWidth();
                // Example: spanCount 2, a target grid width of 600 and a view width of 1080 give a
                // target of 300. Two, three and four columns give 540, 360 and 270 (differences
                // 240, 60, 30). Five gives 216 (difference 84), which is a rise, so the loop stops
                // and 4 is chosen.
                int targetColumnWidth = ThemeUtils.getTargetGridWidth(context) / spanCount;
                int minDiff = Integer.MAX_VALUE;

                int prevChildWidthDiff = Integer.MAX_VALUE;
                // Tries at most nine counts, from spanCount up to spanCount + 8, and stops as soon
                // as the difference grows, so it keeps the first minimum it meets.
                for (int i = 0; i < numColumnsRange; i++) {

                    int col = spanCount + i;

                    int columnWidth = parentWidth / col;
                    int childWidthDiff = Math.abs(columnWidth - targetColumnWidth);

                    if (childWidthDiff < minDiff) {
                        chosenSpanCount = col;
                        minDiff = childWidthDiff;
                    }
                    else if (childWidthDiff > prevChildWidthDiff)
                    {
                        break;
                    }
                    prevChildWidthDiff = childWidthDiff;
                }
            }
        }
        return chosenSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view is stored first because computeSpanCount reads it through this reference.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing, so each registration runs once. The older removal
            // method is the one available below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applies the count to whatever layout manager the view holds at this point, cast to
            // GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
