package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;
    private LinearLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        root = new LinearLayout(activity);
        activity.setContentView(root);
    }

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView text = new ScrollingTextView(activity, attrs(android.R.attr.ellipsize, "marquee"));
        EditText other = new EditText(activity);
        root.addView(text);
        root.addView(other);
        other.requestFocus();
        assertTrue(other.hasFocus());
        assertTrue(text.isFocused());
    }

    @Test
    public void tintableImageViewTintsFromColourAndFollowsState() {
        TintableImageView inline = new TintableImageView(activity, attrs(R.attr.tintColor, "#ff00ff00"));
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), inline.getColorFilter());

        TintableImageView view = new TintableImageView(activity,
                attrs(R.attr.tintColor, "@android:color/primary_text_light"));
        ColorStateList list = AppCompatResources.getColorStateList(activity, android.R.color.primary_text_light);
        root.addView(view);
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.animationDuration, "750"));
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
    }

    /** Records the rectangles the scrim (a ColorDrawable) paints. */
    private static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }
    }

    @Test
    public void scrimInsetsLayoutsPaintOverTheInsets() {
        AttributeSet set = attrs(R.attr.insetForeground, "#80ff0000");
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, set),
                new ScrimInsetsLinearLayout(activity, set), new ScrimInsetsRelativeLayout(activity, set)};
        for (ViewGroup layout : layouts) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            RecordingCanvas before = new RecordingCanvas();
            layout.draw(before);
            assertTrue(before.rects.isEmpty());
            assertTrue(layout.willNotDraw());

            // Android hands the insets to fitSystemWindows through dispatchApplyWindowInsets.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(8, 24, 4, 48)).build());
            assertFalse(layout.willNotDraw());
            RecordingCanvas after = new RecordingCanvas();
            layout.draw(after);
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 24), new Rect(0, 52, 100, 100),
                    new Rect(0, 24, 8, 52), new Rect(96, 24, 100, 52)), after.rects);
        }
    }

    @Test
    public void detachingRecyclerViewLetsItsAdapterGo() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity, attrs(android.R.attr.clipToPadding, "false"));
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(100, 100));
        assertTrue(list.getAdapter() != null);
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
