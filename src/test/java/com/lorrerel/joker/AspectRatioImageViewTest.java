/*
 * Checks how AspectRatioImageView sizes itself around a 100 by 150 drawable under exact measure
 * specs. It covers a width bound, a width-and-height bound, and a height bound limited by an
 * ancestor's size and ratio. Attributes are built in code with Robolectric, so no layout file is
 * needed.
 */
package com.lorrerel.joker;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A fully set-up activity gives the views a themed context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(150);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Exact specs set the space offered; the assertions show the view choosing a smaller size
     * within that space.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void widthBoundFollowsTheDrawableRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.boundDimension, "width").build());
        // The width stays at 200 and the height follows the drawable: 200 * 150 / 100 = 300, well
        // under the 1000 offered.
        view.measure(exactly(200), exactly(1000));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void bothBoundFitsInsideTheSpace() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.boundDimension, "width|height").build());
        // Matching the width of 300 would need a height of 450, which is too tall. So the height
        // takes 300 and the width becomes 300 * 100 / 150 = 200.
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void ancestorRatioLimitsTheSpace() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.boundDimension, "height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.widthRatio, "1.0")
                .build());
        parent.addView(view);
        view.measure(exactly(1000), exactly(1000));
        // the height limit is 400 * 0.5 = 200, so the width is 200 * 100 / 150
        assertEquals(133, view.getMeasuredWidth());
    }
}
