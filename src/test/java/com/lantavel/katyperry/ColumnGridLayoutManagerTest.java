/*
 * Checks that ColumnGridLayoutManager replaces its span count on attach, based on the
 * RecyclerView's laid-out width: from 3, it picks 5 at 2000 px and 3 at 1000 px, and before the
 * first layout it keeps 3 until a global layout fires.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Measures and lays out at exactly width by 100 px, so the view has a width before the manager
     * attaches.
     */
    private static void layOut(RecyclerView view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 100);
    }

    @Test
    public void eachAttachPicksTheCountWhoseColumnsComeClosestToTheThemeTarget() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        layOut(view, 2000);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        manager.onAttachedToWindow(view);
        assertEquals(5, manager.getSpanCount());
        // each attach chooses from the given count again, at the same width and a narrower one
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals(5, manager.getSpanCount());
        layOut(view, 1000);
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void waitsForTheFirstLayoutBeforeChoosing() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        // There has been no layout yet, so the given count stays.
        assertEquals(3, manager.getSpanCount());
        layOut(view, 2000);
        // Dispatching the global layout is what triggers the choice.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, manager.getSpanCount());
    }
}
