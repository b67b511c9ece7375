/*
 * Measures an AspectRatioImageView under Robolectric. fitView gives it a 200x100 drawable and
 * measure300 offers exactly 300 by 300. Each test sets the view's attributes and checks the size
 * it measures.
 */
package com.brametix.ringtonesmobilelegends;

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
     * JUnit builds a new instance for each test, so every test gets a freshly set-up activity to
     * host its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 image in a view whose attributes scale it to fit a 300x300 box. */
    private AspectRatioImageView fitView(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure300(AspectRatioImageView view) {
        // EXACTLY on both sides offers the full 300 by 300, so any smaller result comes from the
        // view's own sizing.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
    }

    @Test
    public void measuresToTheImageRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth|widthFromHeight")
                .build();
        AspectRatioImageView view = fitView(attrs);
        measure300(view);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void referenceViewCapsTheSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = fitView(attrs);
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The view sits inside the reference, which carries the id that the referenceView
        // attribute names.
        reference.addView(view);
        measure300(view);
        // The width is capped at 400 * 0.5 = 200, so the 200x100 image keeps its own size.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
