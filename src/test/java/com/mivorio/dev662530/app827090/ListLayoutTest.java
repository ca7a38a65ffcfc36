/*
 * Lays out a RecyclerView in a plain activity and checks two layout helpers against numbers worked
 * out by hand. The first is SelectiveDividerItemDecoration, through its offsets and the bounds it
 * draws; the second is the span count ColumnGridLayoutManager picks for the screen width. Rows
 * supplies four 50x10 px rows whose Holder turns the divider off at position 2. layout() measures
 * and places a view at an exact size, since the decorated list is never attached to a window.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListLayoutTest {

    /** Rows whose holder turns the divider off at position 2. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(50, 10));
            return new Holder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private static class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View view) {
            super(view);
        }

        /**
         * Uses the layout position, so the row at position 2 has no divider whatever it was bound
         * with.
         */
        @Override
        public boolean isDividerEnabled() {
            return getLayoutPosition() != 2;
        }
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void dividerDecorationGivesTheOffsetsItsCommentsState() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // An orientation other than HORIZONTAL (0) or VERTICAL (1), here 5, is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> new SelectiveDividerItemDecoration(activity, null, 5));

        // The divider height is read from the theme's listDivider, so the expected offsets follow
        // the drawable that is actually used.
        TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        list.setLayoutManager(manager);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        list.setAdapter(new Rows());
        layout(list, 100, 400);

        // material_padding is 16 px at mdpi: position 1 gets edge + padding + divider, position 2
        // (divider off) nothing, the last one padding + divider on top and the edge below.
        int[][] expected = {{0, 0}, {32 + divider, 0}, {0, 0}, {16 + divider, 16}};
        // All four 10 px rows fit in 400 px, so child i is position i.
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertArrayEquals(expected[i], new int[] {
                    manager.getTopDecorationHeight(row), manager.getBottomDecorationHeight(row)});
        }

        // The last divider drawn, the one of position 3, lies in the gap above the row.
        decoration.onDraw(new Canvas(), list, null);
        // The private divider field is read after drawing; its bounds are the ones last set, for
        // position 3.
        Rect drawn = ReflectionHelpers.<Drawable>getField(decoration, "divider").getBounds();
        int top = list.getChildAt(3).getTop();
        assertArrayEquals(new int[] {top - divider, top}, new int[] {drawn.top, drawn.bottom});
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void columnGridPicksTheCountItsCommentWorksOut() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // Starts at 2 columns and keeps that count until a layout pass has measured the width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // Attaching starts a layout, but the count only changes once the main looper is idled.
        activity.setContentView(list);
        assertEquals(2, manager.getSpanCount());

        // Target width 1080 over 2 columns is 540 per column; 1600 / 3 = 533 comes closest.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        // Attached again, the list keeps the count that fits its width.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
