/*
 * Creates one page view per slide, tags it so other code can find the page and its mask by
 * position, and starts the banner download into it. The page view itself is the key object the
 * pager keeps, which is why an identity comparison and a plain removeView are enough.
 */
package com.selrifen.v5.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.SlideModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages of the slide popup. Page i is tagged "viewParent"+i and its mask "bannerMask"+i, which
 * PopupSlideScreen looks up; a loaded banner is posted as "LoadBannerSuccess".
 */
public class SlideAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<SlideModel> slides;

    public SlideAdapter(Context context, ArrayList<SlideModel> slides) {
        this.context = context;
        this.slides = slides;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.com_gamota_item_slide, container, false);
        // Tags are position-based strings, so findViewWithTag with the same string finds the page
        // by its index.
        page.setTag("viewParent" + position);
        page.findViewById(R.id.com_gamota_slide_mask).setTag("bannerMask" + position);
        ImageView image = page.findViewById(R.id.com_gamota_slide_image);
        Picasso.with(context).load(slides.get(position).getUrl()).into(image, new Callback() {
            @Override
            public void onSuccess() {
                // Each successful banner load posts the event once; a failed load posts nothing.
                EventBus.getDefault().post(true, "LoadBannerSuccess");
            }

            @Override
            public void onError() {
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
