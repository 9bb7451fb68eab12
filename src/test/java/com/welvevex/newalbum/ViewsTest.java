/*
 * Robolectric tests of view behaviour: how AspectRatioImageView sizes itself from a 2:1 drawable
 * under different XML aspect modes and under a cap set by a named ancestor, how the screen list
 * drops its adapter when its activity is destroyed, and which decode format Glide starts with.
 * Every AspectRatioImageView comes from the imageView helper, so each test builds its own views
 * and they share only the Robolectric application.
 */
package com.welvevex.newalbum;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Robolectric's application serves as the Context for every view built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The view is built only from XML-style attributes, and widthRatio is added only together with
     * parentViewId, so a null parentViewId leaves both unset. The 200x100 ShapeDrawable gives
     * every view a 2:1 intrinsic shape that all the height assertions depend on.
     */
    private AspectRatioImageView imageView(String mode, String parentViewId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (parentViewId != null) {
            attrs.addAttribute(R.attr.parentViewId, parentViewId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * An EXACTLY spec lets the test fix the size the parent offers instead of leaving it to
     * layout.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesFromDrawableAndXmlModes() {
        AspectRatioImageView heightFromWidth = imageView("1", null, null);
        // With the width fixed at 300 and the height unconstrained, the measured height follows
        // the drawable's shape: 300 * 100 / 200 = 150.
        heightFromWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView fit = imageView("3", null, null);
        // Even though an exact 300x300 is offered, mode 3 keeps the 2:1 shape and reports a height
        // of 150 instead of filling the square.
        fit.measure(exactly(300), exactly(300));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void namedAncestorScaledByWidthRatioCapsTheWidth() {
        FrameLayout ancestor = new FrameLayout(app);
        // This id is the one the view names through the "@android:id/content" parentViewId
        // attribute.
        ancestor.setId(android.R.id.content);
        // The ancestor gets a 1000 px width here and is never measured itself.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        AspectRatioImageView view = imageView("3", "@android:id/content", "0.5");
        view.setPadding(10, 0, 10, 0);
        ancestor.addView(view);

        view.measure(exactly(1000), exactly(1000));
        // 1000 * 0.5 less 20 px padding leaves 480 px for the drawable, 240 px high.
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(240, view.getMeasuredHeight());
    }

    @Test
    public void screenListDropsItsAdapterWhenTheActivityIsDestroyed() {
        // Both services are bound before the activity is built, and the list reference is taken
        // now so its adapter can still be checked after the activity is gone.
        ActivityController<Audio549797> controller = new Host().binding(AudioService.class, AudioCacheService.class).activity(Audio549797.class, null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());

        // Destroy is reached through pause and stop, the order the activity lifecycle requires,
        // and the same list reference then shows that its adapter was cleared.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartsWithGlideConfigurationsDecodeFormat() throws Exception {
        // Glide 3.7.0 has no public getter for the format, and its default is PREFER_RGB_565.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // The field is not public, so access has to be opened before it can be read.
        decodeFormat.setAccessible(true);
        // Glide.get builds the Glide instance on first call, so this reads the format it was built
        // with.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
    }
}
