/*
 * A frame-layout button that holds one content view centred over an optional background, built
 * through a Builder that collects layout params, background and content. The sizes are public
 * static fields shared by every instance. Builder.setContentView(View, boolean) rewrites
 * ACTION_BUTTON_SIZE, which setContentView reads when it defaults content params, so that setter
 * must run before build for the new size to apply.
 */
package com.selrifen.v5.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selrifen.v5.commons.Util;

public class FloatingActionButton extends FrameLayout {

    /**
     * Button size in dp, shared by all instances; read when a Builder is created and when content
     * params are defaulted.
     */
    public static int ACTION_BUTTON_SIZE = 52;
    /**
     * Never assigned here, so it stays 0 and defaulted content gets no margin.
     */
    public static int ACTION_BUTTON_CONTENT_MARGIN;

    public static int ACTION_BUTTON_MARGIN = 4;

    /**
     * Adds nothing to FrameLayout.LayoutParams; each constructor only forwards to the superclass.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        /**
         * {@inheritDoc}
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }

    public static int ACTION_MENU_RADIUS = 196;

    /**
     * Constructor
     * @param context Activity
     * @param params containing position and dimension of the button
     * @param backgroundDrawable drawable to display in background of button
     * @param view content view
     * @param contentParams containing position and dimension of the content
     *        may be set to null for default params
     */
    public FloatingActionButton(Activity context, LayoutParams params,
                                Drawable backgroundDrawable, View view, FrameLayout.LayoutParams contentParams) {
        super(context);

        // The Builder defaults these params to a bottom-right square with 4 dp margins.
        setLayoutParams(params);

        // A null drawable, the Builder default, leaves the button with no background.
        setBackgroundResource(backgroundDrawable);

        if (view != null) {
            setContentView(view, contentParams);
        }

        setClickable(true);
    }
    /**
     * Set the view for the button
     *
     * @param view
     *            The button view
     * @param params
     *            Layout params for the view
     */
    public void setContentView(View view, FrameLayout.LayoutParams params) {
        // With no params, the content gets a centred square of ACTION_BUTTON_SIZE dp with
        // ACTION_BUTTON_CONTENT_MARGIN dp margins; for example, 42 dp at density 2 is 84 px.
        if (params == null) {
            int intSize = Util.convertDPToPixels(getContext(), ACTION_BUTTON_SIZE);
            int contentMargin = Util.convertDPToPixels(getContext(), ACTION_BUTTON_CONTENT_MARGIN);
            params = new FrameLayout.LayoutParams(intSize, intSize, Gravity.CENTER);
            params.setMargins(contentMargin, contentMargin, contentMargin, contentMargin);
        }
        // Centring is forced even on params the caller supplies.
        params.gravity = Gravity.CENTER;

        // The content is made non-clickable so touches fall through to this button.
        view.setClickable(false);
        this.addView(view, params);
    }

    /**
     * Return the main Activity view containing the FloatingActionMenu
     *
     * @return The activity content view
     */
    public View getActivityContentView() {
        // The cast holds because the constructor accepts only an Activity.
        return ((Activity) getContext()).getWindow()
                .getDecorView().findViewById(android.R.id.content);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setBackgroundResource(Drawable backgroundDrawable) {
        // setBackground exists from Jelly Bean on; older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(backgroundDrawable);
        } else {
            this.setBackgroundDrawable(backgroundDrawable);
        }
    }

    public static class Builder {
        private LayoutParams layoutParams;
        private Drawable backgroundDrawable;
        private View contentView;
        private LayoutParams contentParams;
        private Activity activity;

        public Builder(Activity startActivity) {
            activity = startActivity;
            // Default params use the size in effect now; a later setContentView(View, boolean)
            // changes the content size but not these params.
            int intSize = Util.convertDPToPixels(activity, ACTION_BUTTON_SIZE);
            int intMarginSize = Util.convertDPToPixels(activity, ACTION_BUTTON_MARGIN);
            LayoutParams params = new LayoutParams(intSize, intSize,
                    Gravity.RIGHT | Gravity.BOTTOM);
            params.setMargins(intMarginSize, intMarginSize, intMarginSize,
                    intMarginSize);
            setLayoutParams(params);
        }

        public Builder setLayoutParams(LayoutParams params) {
            layoutParams = params;
            return this;
        }

        public Builder setBackgroundDrawable(Drawable drawable) {
            backgroundDrawable = drawable;
            return this;
        }

        public Builder setBackgroundDrawable(int resourceId) {
            return setBackgroundDrawable(activity.getResources().getDrawable(
                    resourceId));
        }

        public Builder setContentView(View view, boolean useSmallMenu) {
            // Both branches set the radius to 128. The size becomes 45 dp for small and 42 dp
            // otherwise, for every later button too. Null params defer content sizing to the
            // constructor, which reads the new size.
            if(useSmallMenu) {
                ACTION_MENU_RADIUS = 128;
                ACTION_BUTTON_SIZE = 45;
            } else {
                ACTION_MENU_RADIUS = 128;
                ACTION_BUTTON_SIZE = 42;
            }
            return setContentView(view, null);
        }

        public Builder setContentView(View view, LayoutParams params) {
            contentView = view;
            contentParams = params;
            return this;
        }

        /**
         * Build the FloatingActionButton
         */
        public FloatingActionButton build() {

            // Content and background are applied inside the constructor, so everything set on the
            // Builder takes effect only here.
            return new FloatingActionButton(activity, layoutParams,
                    backgroundDrawable, contentView, contentParams);

        }
    }

}
