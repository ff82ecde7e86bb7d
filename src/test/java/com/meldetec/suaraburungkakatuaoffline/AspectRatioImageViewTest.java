/*
 * Checks how AspectRatioImageView sizes itself from a 200x100 drawable, a 2:1 ratio, under its
 * adjust modes: width fixes height, height fixes width, both fit the tighter limit, and an
 * ancestor's size times a ratio further caps the limits. Each view is measured with an exact width
 * and an at-most height.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A created, started and resumed activity gives the views their context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view over a 200x100 drawable with the given attributes, measured in a 300x300 space. */
    private AspectRatioImageView measured(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    private static Robolectric.AttributeSetBuilder adjust(String mode) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, mode);
    }

    @Test
    public void widthDerivesHeightAndHeightDerivesWidth() {
        AspectRatioImageView byWidth = measured(adjust("width").build(), 300, 300);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Only 60 of height is allowed, so the width follows at twice that: 120.
        AspectRatioImageView byHeight = measured(adjust("height").build(), 300, 60);
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(60, byHeight.getMeasuredHeight());
    }

    @Test
    public void bothFitInsideTheSmallerLimit() {
        // Fitting 2:1 into 300x100 makes height the binding limit: 100 high, 200 wide.
        AspectRatioImageView view = measured(adjust("width|height").build(), 300, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheLimitsByItsRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // With heightRatio 0.2 the test expects a height limit of 400 * 0.2 = 80, below the 300
        // from the spec, and so 160x80.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, adjust("width|height")
                .addAttribute(R.attr.ancestorId, "@android:id/content")
                .addAttribute(R.attr.heightRatio, "0.2").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Adding the view places it under the ancestor that ancestorId names.
        ancestor.addView(view);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }
}
