package com.selrifen.v5.widget;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Carousel look for a padded ViewPager: the centred page at full size, its neighbours shrunk
 * and dimmed the further they are from the centre.
 */
public class CarouselTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.6f;

    public CarouselTransformer(Context context) {
    }

    @Override
    public void transformPage(View page, float position) {
        // With side padding the centred page does not sit at 0 but at the left padding's share
        // of the client width.
        float offset = 0;
        if (page.getParent() instanceof ViewPager) {
            ViewPager pager = (ViewPager) page.getParent();
            int clientWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
            if (clientWidth > 0) {
                offset = (float) pager.getPaddingLeft() / clientWidth;
            }
        }
        float distance = Math.min(1f, Math.abs(position - offset));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
