/*
 * Inflates the app's layouts with Robolectric and checks how its custom views behave: scrim
 * insets, aspect-ratio sizing, a marquee that survives losing focus, and a RecyclerView that
 * releases its adapter on detach. It also reads the Glide instance to confirm the decode format
 * the app configures. Each test builds its own views or activity, so no state passes between
 * tests.
 */
package com.pritafen.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The custom views, inflated from the app's layouts, and the app's Glide configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measure specs built here make the views take exactly the given size, so the pixel and size
     * checks work from known dimensions.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void scrimLayoutsPaintTheirInsetsAboveTheirChildren() {
        int scrim = context.getColor(R.color.inset_scrim);
        // The same checks run for each of the three scrim-bearing root layouts.
        for (int layout : new int[] {R.layout.activity_main, R.layout.activity_playlist, R.layout.dialog_player}) {
            FrameLayout window = new FrameLayout(context);
            // Inflating against the FrameLayout gives the root proper layout params, but it is
            // attached by hand.
            ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(layout, window, false);
            window.addView(root);
            View child = new View(context);
            child.setBackgroundColor(Color.WHITE);
            root.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Insets.of takes left, top, right, bottom, so the bands are 20 wide at the sides, 30
            // at the top and 40 at the bottom.
            WindowInsets rest = root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(20, 30, 20, 40)).build());
            // The root consumes every system window inset, so nothing is left over for views
            // further down.
            assertEquals(Insets.NONE, rest.getSystemWindowInsets());
            window.measure(exactly(200), exactly(400));
            window.layout(0, 0, 200, 400);
            Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            int h = root.getHeight();
            // Bands: top 30, bottom 40, right 20 (the legacy canvas paints without blending); the
            // child's white shows only between them.
            assertEquals(scrim, bitmap.getPixel(100, 5));
            // With h the root's height, y = h - 20 falls inside the 40-pixel bottom band; x = 190
            // lies inside the right band, which starts at 200 - 20 = 180.
            assertEquals(scrim, bitmap.getPixel(100, h - 20));
            assertEquals(scrim, bitmap.getPixel(190, h / 2));
            assertEquals(Color.WHITE, bitmap.getPixel(100, h / 2));
        }
    }

    @Test
    public void aspectRatioImageViewFollowsItsImageWithinItsAncestorsRatio() {
        // Inflated with no parent, so the root's layout params are set by hand below.
        View root = LayoutInflater.from(context).inflate(R.layout.activity_playlist, null);
        AspectRatioImageView header = root.findViewById(R.id.header);
        header.setImageResource(R.drawable.header);
        // widthRatio 1.0 of playlist_root's 300 bounds the width the 480x160 image is fitted to.
        root.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
        root.measure(exactly(600), exactly(800));
        assertEquals(100, header.getMeasuredHeight());
        assertEquals(300, header.getMeasuredWidth());

        // fitted to height: heightRatio 0.5 of the 320 high ancestor bounds the height
        FrameLayout parent = new FrameLayout(context);
        parent.setId(R.id.playlist_root);
        parent.setLayoutParams(new ViewGroup.LayoutParams(600, 320));
        // The attributes are the same ones the layout XML sets, built by hand here so the view has
        // a parent whose height it can find by id.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "height").addAttribute(R.attr.parentId, "@id/playlist_root")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        view.setImageResource(R.drawable.header);
        parent.addView(view);
        // Even though the spec is exactly 600 wide, the view reports 480: 0.5 * 320 = 160 high,
        // and 160 * 480 / 160 = 480 wide, so its own ratio overrides the spec.
        view.measure(exactly(600), exactly(320));
        assertEquals(480, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWhenFocusLeaves() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.activity_playlist);
        TextView nowPlaying = activity.findViewById(R.id.now_playing);
        // 600 NUL chars are turned into 'x', giving text far wider than the view, so the marquee
        // must scroll.
        nowPlaying.setText(new String(new char[600]).replace('\0', 'x'));
        nowPlaying.setFocusable(true);
        View tracks = activity.findViewById(R.id.tracks);
        tracks.setFocusable(true);
        Robolectric.flushForegroundThreadScheduler();
        // Robolectric's window never reports the view as shown, which a marquee needs.
        nowPlaying.onVisibilityAggregated(true);
        nowPlaying.requestFocus();
        // Focus moves to the tracks list and the window loses focus; both would normally stop a
        // TextView marquee.
        tracks.requestFocus();
        nowPlaying.dispatchWindowFocusChanged(false);
        assertFalse(nowPlaying.hasFocus());
        // mMarquee and its isStopped are private TextView internals, so they are read through
        // reflection.
        Object marquee = ReflectionHelpers.getField(nowPlaying, "mMarquee");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
        // isFocused stays true though hasFocus is false; that reported focus is what keeps the
        // marquee running.
        assertTrue(nowPlaying.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.activity_main);
        DetachingRecyclerView sections = activity.findViewById(R.id.sections);
        sections.setLayoutManager(new LinearLayoutManager(activity));
        sections.setAdapter(new Rows());
        Robolectric.flushForegroundThreadScheduler();
        // Three children, one per adapter row, laid out by flushing the scheduler.
        assertEquals(3, sections.getChildCount());
        // Replacing the content view detaches the list from the window, which triggers the adapter
        // release asserted next.
        activity.setContentView(new View(activity));
        assertNull(sections.getAdapter());
        assertEquals(0, sections.getChildCount());
    }

    @Test
    public void glideDecodesAsArgb8888() {
        Glide glide = Glide.get(context);
        // decodeFormat is a private Glide field, so reflection is the only way to check the app's
        // Glide setup.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /**
     * Three rows with empty binding, just enough to lay out children that detaching must clear.
     */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The ViewHolder is abstract, so an empty anonymous subclass wraps each plain
            // TextView.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }
}
