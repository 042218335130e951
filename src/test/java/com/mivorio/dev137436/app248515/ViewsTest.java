/*
 * Tests the app's custom views, each built straight on a bare activity with attributes from
 * Robolectric's attribute set builder; native graphics mode makes drawing produce real pixels.
 * draw lays a view out at 100 x 100 and renders it into a bitmap that the scrim test checks pixel
 * by pixel. ScrollParent and Holder are small helpers: a nested scrolling parent that records
 * distances and a view holder that tells the divider decoration whether it wants a divider. The
 * last test loads the manifest's Glide module.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own activity.
   */
  private final Activity activity = Robolectric.setupActivity(Activity.class);

  private static AttributeSet attrs(int attr, String value) {
    return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
  }

  @Test
  public void tintIsAppliedAndReappliedOnStateChange() {
    // The tint attribute is read in the constructor, so the filter exists before any state change.
    TintableImageView view = new TintableImageView(activity, attrs(R.attr.tint, "#ff00ff00"));
    assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    // The empty state set matches every state, so it must come after the pressed entry: pressed
    // gives red, anything else blue.
    view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
        new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
    assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    view.setPressed(true);
    assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
  }

  /** Lays the view out at 100 x 100 and draws it. */
  private static Bitmap draw(View view) {
    // EXACTLY specs force 100 x 100 whatever the view's layout params ask for.
    view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 100, 100);
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static void assertScrimInInsets(Bitmap bitmap) {
    // Insets are left 5, top 10, right 5, bottom 20, so the bands are y 0 to 9, y 80 to 99, x 0 to
    // 4 and x 95 to 99; the centre must stay clear.
    assertEquals(Color.RED, bitmap.getPixel(50, 5));
    assertEquals(Color.RED, bitmap.getPixel(50, 85));
    assertEquals(Color.RED, bitmap.getPixel(2, 50));
    assertEquals(Color.RED, bitmap.getPixel(97, 50));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
  }

  @Test
  public void scrimIsDrawnInTheInsets() {
    AttributeSet attrs = attrs(R.attr.insetForeground, "#ffff0000");
    Rect insets = new Rect(5, 10, 5, 20);
    ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
    // Before any insets arrive nothing is painted.
    assertEquals(Color.TRANSPARENT, draw(frame).getPixel(50, 5));
    // Returning true means the frame consumes the insets.
    assertTrue(frame.fitSystemWindows(insets));
    assertScrimInInsets(draw(frame));
    ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
    linear.fitSystemWindows(insets);
    assertScrimInInsets(draw(linear));
    ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attrs);
    relative.fitSystemWindows(insets);
    assertScrimInInsets(draw(relative));
  }

  @Test
  public void marqueeViewReportsFocus() {
    ScrollingTextView view = new ScrollingTextView(activity, attrs(android.R.attr.ellipsize, "marquee"));
    assertFalse(view.hasFocus());
    assertTrue(view.isFocused());
  }

  @Test
  public void textureLimitsAreReadOnHardwareCanvasOnly() {
    MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity,
        attrs(android.R.attr.orientation, "vertical"));
    // The limits are static and outlive a test, so they are reset before the check.
    TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
    assertFalse(layout.willNotDraw());
    // A software canvas must leave the limits untouched.
    layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    assertEquals(0, TextureLimits.maxWidth);
    // The anonymous canvas fakes a hardware canvas with known maximum bitmap sizes.
    layout.onDraw(new Canvas() {
      @Override public boolean isHardwareAccelerated() { return true; }
      @Override public int getMaximumBitmapWidth() { return 4096; }
      @Override public int getMaximumBitmapHeight() { return 2048; }
    });
    assertEquals(4096, TextureLimits.maxWidth);
    assertEquals(2048, TextureLimits.maxHeight);
    // Once the limits are read the layout stops drawing, so onDraw does not run again.
    assertTrue(layout.willNotDraw());
  }

  /** A parent that takes vertical nested scrolls, keeps the last distances and moves down by the unconsumed pull. */
  private static class ScrollParent extends FrameLayout {
    int consumedY;
    int unconsumedY;

    ScrollParent(Activity activity) {
      super(activity);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
      // Accepts only vertical nested scrolls; a horizontal start is refused.
      return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
      consumedY = dyConsumed;
      unconsumedY = dyUnconsumed;
      // An unconsumed dy of -30 moves the target 30 px down, following the finger.
      target.offsetTopAndBottom(-dyUnconsumed);
    }
  }

  @Test
  public void webViewOffersNestedScrollToParent() {
    ScrollParent parent = new ScrollParent(activity);
    NestedScrollWebView web = new NestedScrollWebView(activity, attrs(android.R.attr.scrollbars, "vertical"));
    parent.addView(web);
    activity.setContentView(parent);
    long now = SystemClock.uptimeMillis();
    // The down event at y 500 starts the nested scroll and must find this parent.
    web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 500, 0));
    assertTrue(web.hasNestedScrollingParent());
    // Pulled down at the top: the web view scrolls none of it, the parent is offered all.
    web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 530, 0));
    // Moving from y 500 to 530 gives a dy of -30; at the top the web view can scroll none of it.
    assertEquals(0, parent.consumedY);
    assertEquals(-30, parent.unconsumedY);
    // The parent moved the view: the caller's next event is left as it was.
    MotionEvent move = MotionEvent.obtain(now, now + 15, MotionEvent.ACTION_MOVE, 50, 540, 0);
    web.onTouchEvent(move);
    // The view moved by the parent's offset, yet the caller's event must keep its y of 540.
    assertEquals(540, move.getY(), 0);
    web.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 530, 0));
    // The up event ends the nested scroll.
    assertFalse(web.hasNestedScrollingParent());
  }

  /** A holder whose item asks for a divider, or not. */
  private static class Holder extends RecyclerView.ViewHolder
      implements SelectiveDividerItemDecoration.Selectable {
    private final boolean selectable;

    Holder(View view, boolean selectable) {
      super(view);
      this.selectable = selectable;
    }

    @Override
    public boolean isSelectable() {
      return selectable;
    }
  }

  private static Rect offsets(SelectiveDividerItemDecoration divider, RecyclerView list, int position) {
    Rect out = new Rect();
    // This decoration accepts a null state.
    divider.getItemOffsets(out, list.getChildAt(position), list, null);
    return out;
  }

  @Test
  public void dividerOffsetsPerPositionAndOrientation() {
    RecyclerView list = new RecyclerView(activity);
    list.setAdapter(new RecyclerView.Adapter<Holder>() {
      @Override
      public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The third item asks for no divider.
        return new Holder(new View(activity), parent.getChildCount() != 2);
      }

      @Override public void onBindViewHolder(Holder holder, int position) { }
      @Override public int getItemCount() { return 4; }
    });
    // Padding and divider size come from resources and the theme, so the expected rects follow
    // them. Example: with pad 16 and h 2, row 1 expects top 34, and row 3 expects top 18 and
    // bottom 16.
    int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    TypedArray theme = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
    Drawable line = theme.getDrawable(0);
    theme.recycle();
    int h = line.getIntrinsicHeight();
    int w = line.getIntrinsicWidth();

    SelectiveDividerItemDecoration vertical =
        new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
    // Row 0 and the unselectable row 2 get no offset.
    assertEquals(new Rect(), offsets(vertical, list, 0));
    assertEquals(new Rect(0, 2 * pad + h, 0, 0), offsets(vertical, list, 1));
    assertEquals(new Rect(), offsets(vertical, list, 2));
    assertEquals(new Rect(0, pad + h, 0, pad), offsets(vertical, list, 3));
    SelectiveDividerItemDecoration horizontal =
        new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.HORIZONTAL);
    // Horizontal uses the divider's width and the left and right sides instead.
    assertEquals(new Rect(2 * pad + w, 0, 0, 0), offsets(horizontal, list, 1));
    assertEquals(new Rect(pad + w, 0, pad, 0), offsets(horizontal, list, 3));
    // Orientations other than VERTICAL and HORIZONTAL are refused in the constructor.
    assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(activity, null, 2));
  }

  @Test
  public void shownPanelFadesForItsDurationThenHidesAndKeepsItsVisibility() {
    SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.animationDuration, "450"));
    activity.setContentView(panel);
    panel.setVisibility(View.VISIBLE);
    // Hiding right after showing must cancel the fade before it starts.
    panel.setVisibility(View.GONE);
    ShadowLooper.idleMainLooper();
    assertNull("hidden before its fade starts", panel.getAnimation());

    panel.setVisibility(View.VISIBLE);
    // Idling the paused main looper moves the clock through the fade, so the elapsed time is the
    // fade length.
    long shown = SystemClock.uptimeMillis();
    ShadowLooper.idleMainLooper();
    long faded = SystemClock.uptimeMillis() - shown;
    // Must be at least the 450 ms duration; the 150 ms margin allows for frame steps.
    assertTrue("faded for " + faded + " ms", faded >= 450 && faded < 600);
    assertEquals(View.GONE, panel.getVisibility());

    SparseArray<Parcelable> saved = new SparseArray<>();
    panel.setId(1);
    panel.setVisibility(View.INVISIBLE);
    // Visibility is saved under id 1; the restored panel, built with no attributes, must take it
    // back from the saved state.
    panel.saveHierarchyState(saved);
    SlidingPanel restored = new SlidingPanel(activity, null);
    restored.setId(1);
    restored.restoreHierarchyState(saved);
    assertEquals(View.INVISIBLE, restored.getVisibility());
  }

  @Test
  public void glideModuleFromManifestPrefersArgb8888() throws Exception {
    // Reads the GlideModule entries declared in the manifest; exactly one is expected.
    List<GlideModule> modules = new ManifestParser(activity).parse();
    assertEquals(1, modules.size());
    GlideBuilder builder = new GlideBuilder(activity);
    modules.get(0).applyOptions(activity, builder);
    // decodeFormat is a private field, so it is read by reflection.
    Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
  }
}
