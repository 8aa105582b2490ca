/*
 * Shows a draggable floating icon in its own application-panel window over an activity. On a tap,
 * or on a repeating timer, it also shows a message strip in a second panel window beside the icon.
 * The constructor loads stored settings and calls doInit, which adds the button window, starts a
 * delayed fade and, when a stored period is positive, starts a scheduler whose ticks post
 * contentView to the UI thread. Touch handling moves the button window and treats short moves as
 * taps; on release it snaps the button to the nearer side edge and sets isLeft, which contentView
 * uses to pick the strip's side, background and margins. Both windows go through the same
 * WindowManager, and cleanResources or removeAllViews stops the scheduler and takes the windows
 * down.
 */
package com.selrifen.v5.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.SpamClick;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Floating18Plus extends FrameLayout {

    /**
     * Wraps ivFloating and is the view added to the window manager; only cleanResources sets it to
     * null.
     */
    private FloatingActionButton floatingButton;
    private boolean isHideFloatingButton = false;
    /**
     * On ACTION_DOWN the raw touch point goes into x_init_cord and y_init_cord, and the button
     * window position goes into x_init_margin and y_init_margin; each move and release adds the
     * finger's displacement to that saved position. xDefault is never assigned, so the button
     * starts at x 0.
     */
    private int x_init_cord, y_init_cord, x_init_margin, y_init_margin, xDefault;
    /**
     * Created on the constructing thread, so the delayed fade runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private Activity mActivity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams lpWindowManager;
    /**
     * Root of the message strip while its window is shown, null otherwise; contentView and
     * removeContentView keep at most one strip on screen.
     */
    private View mContentView;
    private boolean useSmallSize = false;
    private long mLastClickTime = 0;
    private int screenW;
    /**
     * Initial top offset of the button window, in pixels.
     */
    private int yDefault = 500;
    private ImageView ivFloating;
    /**
     * Display size in pixels, filled by setButtonOnTouchListener and used to clamp, snap and place
     * the button.
     */
    private Point szWindow = new Point();
    private SpamClick spamClick = new SpamClick();

    /**
     * Edge the button last snapped to; starts on the left and is rewritten by resetPosition on
     * every release.
     */
    private boolean isLeft = true;
    private GamotaPreferencesHelper preferenceHelper;
    /**
     * Null unless a positive display period is stored; cleanResources and removeAllViews shut it
     * down.
     */
    ScheduledExecutorService scheduler;
    // The alpha transparency value of our view. 0=transparent, 1=opaque
    private float alpha;

    public Floating18Plus(Activity activity, boolean isHideFloatingButton, boolean useSmallSize) {
        super(activity);
        this.useSmallSize = useSmallSize;
        mActivity = activity;
        // The helper must be ready before doInit, which reads the icon URL, the period and the
        // opacity from it.
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(getContext());
        EventBus.getDefault().register(this);
        getScreenSize();
        doInit(activity, isHideFloatingButton);
    }

    private void getScreenSize() {
        screenW = mActivity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Creates the floating button and adds it to the window
     *
     * @param activity
     * @param isHideFloatingButton
     */
    private void doInit(Activity activity,final boolean isHideFloatingButton) {
        this.isHideFloatingButton = isHideFloatingButton;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // Button window: a panel over the activity that may extend past the screen limits and
        // never takes key focus, so key input stays with the activity.
        lpWindowManager = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Create the icon view of the button
        ivFloating = new ImageView(activity);
        ivFloating.setClickable(true);
        ivFloating.setFocusable(true);
        ivFloating.setFocusableInTouchMode(true);
        ivFloating.setScaleType(ImageView.ScaleType.FIT_XY);
        ivFloating.setId(R.id.float_view_id);
        // A stored icon URL is loaded by Picasso with the bundled icon as placeholder; with none
        // stored, the bundled icon itself is loaded.
        if (!TextUtils.isEmpty(preferenceHelper.getFloat18PlusIcon())) {
            Picasso.with(mActivity).load(preferenceHelper.getFloat18PlusIcon())
                    .placeholder(R.drawable.com_gamota_icon_18_plus)
                    .into(ivFloating);
        } else {
            Picasso.with(mActivity).load(R.drawable.com_gamota_icon_18_plus)
                    .placeholder(R.drawable.com_gamota_icon_18_plus)
                    .into(ivFloating);
        }

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ivFloating.setLayoutParams(relativeParams);

        // The icon's starting alpha is read before the first fade, and it is the value that drags
        // and taps restore.
        alpha = ViewCompat.getAlpha(ivFloating);
        // After two seconds the icon drops to the stored opacity, if one is set.
        handler.postDelayed(alphaOnRelease, 2000);

        // Passing false sets the shared button size to 42 dp and leaves the content params null,
        // so the icon is laid out as a centred 42 dp square.
        floatingButton = new FloatingActionButton.Builder(activity)
                .setContentView(ivFloating, false).build();

        floatingButton.setVisibility(isHideFloatingButton ? View.GONE : View.VISIBLE);

        // START|TOP makes x and y pixel offsets from the top-left corner, so the button starts at
        // (0, 500).
        lpWindowManager.gravity = Gravity.START | Gravity.TOP;
        lpWindowManager.x = xDefault;
        lpWindowManager.y = yDefault;
        lpWindowManager.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindowManager.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // The touch listener set up next reads this window's params, so the window is added first.
        windowManager.addView(floatingButton, lpWindowManager);

        setButtonOnTouchListener();

        // Executor
        if (preferenceHelper.getFloat18PlusDuration() > 0) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate
                    (new Runnable() {
                        public void run() {
                            // Ticks run on the scheduler thread, so each one is handed to the
                            // activity's UI thread, where the window and view changes are made.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Show content popup; a tick queued before a cleanup shows nothing
                                    if (!scheduler.isShutdown() && !Floating18Plus.this.isHideFloatingButton) contentView(lpWindowManager.x, lpWindowManager.y);
                                }
                            });
                        }
                    }, preferenceHelper.getFloat18PlusDuration(), preferenceHelper.getFloat18PlusDuration(), TimeUnit.SECONDS);
        }
    }

    /**
     * Show layout
     */
    private void contentView(final int x, final int y) {
        // When a strip is already shown, the else branch removes it and builds a fresh one.
        if (mContentView == null) {
            getScreenSize();

            mContentView = LayoutInflater.from(mActivity).inflate(R.layout.com_gamota_content_view_float_sdk, null);
            TextView tvContent = mContentView.findViewById(R.id.com_gamota_txt_content_float_18_plus);
            tvContent.setText(preferenceHelper.getFloat18PlusMessage());

            final RelativeLayout viewMain = mContentView.findViewById(R.id.viewMain);

            // The margin on the side facing the button is the wider one: 15 dp on the left for a
            // left-edge button and 15 dp on the right for a right-edge one, each with its matching
            // background.
            if (isLeft) {
                viewMain.setBackgroundResource(R.drawable.com_gamota_bg_float_button);
                tvContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                ViewGroup.MarginLayoutParams lMarginParams = (ViewGroup.MarginLayoutParams) tvContent.getLayoutParams();
                lMarginParams.setMargins(Util.convertDPToPixels(mActivity, 15), 0, Util.convertDPToPixels(mActivity, 10), 0);
                tvContent.setLayoutParams(lMarginParams);
            } else {
                viewMain.setBackgroundResource(R.drawable.com_gamota_bg_float_button_right);
                tvContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                ViewGroup.MarginLayoutParams lMarginParams = (ViewGroup.MarginLayoutParams) tvContent.getLayoutParams();
                lMarginParams.setMargins(Util.convertDPToPixels(mActivity, 10), 0, Util.convertDPToPixels(mActivity, 15), 0);
                tvContent.setLayoutParams(lMarginParams);
            }

            // The strip's laid-out width is measured once and persisted. It is only needed to
            // place the strip left of a right-edge button; until then the stored width is 0 and
            // the strip window's own width stands in for it.
            if (preferenceHelper.getSDKButtonContentWidth() == 0) {
                // The listener removes itself on the first layout pass, so the width is stored
                // only once.
                viewMain.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                viewMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                int width = viewMain.getMeasuredWidth();
                                preferenceHelper.setSDKButtonContentWidth(width);
                            }
                        });
            }

            // Watching outside touches lets a tap anywhere else reach the strip's listener as
            // ACTION_OUTSIDE and close the strip.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;

            // Strip x comes from the button's x and the icon width. Example at density 2 with an
            // 84 px icon, where 20 dp is 40 px: a left-edge button at x 0 gives 0 + 84 + 40 - 28 =
            // 96, leaving a 12 px gap after the icon.
            if (isLeft) {
                Log.e("Gamota_SDKButton", "left");
                params.x = x + (ivFloating.getWidth()) + Util.convertDPToPixels(mActivity, 20) - (ivFloating.getWidth() / 3);
            } else {
                Log.e("Gamota_SDKButton","right|"+preferenceHelper.getSDKButtonContentWidth());
                // With no stored width, 280 dp is used. Example at density 2 on a 1080 px wide
                // display: a button at x 996 gives 996 - 560 - 40 + 28 = 424.
                int contentWidth = preferenceHelper.getSDKButtonContentWidth();
                if (contentWidth == 0) contentWidth = Util.convertDPToPixels(mActivity, 280);
                params.x = x - contentWidth - Util.convertDPToPixels(mActivity, 20) + (ivFloating.getWidth() / 3);
            }
            // The strip's top lines up with the button's top.
            params.y = y;
            // A fixed 280 by 45 dp size replaces the WRAP_CONTENT passed to the constructor.
            params.width = Util.convertDPToPixels(mActivity, 280);
            params.height = Util.convertDPToPixels(mActivity, 45);
            // Fetches the same window service that doInit stored; removeContentView removes the
            // strip through this field.
            windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(mContentView, params);

            // A touch down on the strip, or outside it, closes the strip; returning false leaves
            // the event unconsumed.
            mContentView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            removeContentView();
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            removeContentView();
                            break;
                    }
                    return false;
                }
            });
        } else {
            // Re-enters with the button's stored position instead of the arguments; every caller
            // passes those same values.
            removeContentView();
            contentView(lpWindowManager.x, lpWindowManager.y);
        }
    }

    /**
     * Remove the container view
     */
    private void removeContentView() {
        // Does nothing when no strip is shown, so it can be called on every move and from both
        // cleanup paths.
        if (mContentView != null) {
            windowManager.removeView(mContentView);
            mContentView = null;
        }
    }


    /**
     * Clean
     */
    public void cleanResources() {
        if (scheduler != null) scheduler.shutdown();
        removeContentView();
        // An exception from removing the button window is printed and ignored, and the field is
        // cleared either way, so a second call skips this block.
        if (windowManager != null && floatingButton != null) {
            try {
                windowManager.removeView(floatingButton);
                Log.i("Button", "Remove button1");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            floatingButton = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * true shows the button and false hides it; the flag also stops timed strips, because each
     * tick checks it.
     */
    public void setVisibility(boolean value) {
        isHideFloatingButton = !value;

        if (floatingButton != null) {
            if (isHideFloatingButton) {
                floatingButton.setVisibility(GONE);
            } else {
                floatingButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Same effect as setVisibility(true), including clearing the flag that timed strips check.
     */
    public void show() {
        isHideFloatingButton = false;
        floatingButton.setVisibility(VISIBLE);
    }

    /**
     * Same effect as setVisibility(false); while hidden, timer ticks show no strip.
     */
    public void hide() {
        isHideFloatingButton = true;
        floatingButton.setVisibility(GONE);
    }

    /**
     * Stops the periodic strip and removes the strip and button windows without calling super. An
     * IllegalArgumentException from a window that was already removed is swallowed.
     */
    @Override
    public void removeAllViews() {
        if(scheduler != null)scheduler.shutdown();
        try {
            removeContentView();
            if (floatingButton != null) {
                windowManager.removeView(floatingButton);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle drag and drop & onClick button
     */
    private void setButtonOnTouchListener() {
        // Display size in pixels; before Honeycomb the separate width and height getters are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(szWindow);
        } else {
            int w = windowManager.getDefaultDisplay().getWidth();
            int h = windowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
        floatingButton.setOnTouchListener(new View.OnTouchListener() {
            // Kept per listener across events: whether the 600 ms hold has elapsed and whether the
            // finger is in the bottom drop region.
            boolean isLongclick = false, inBounded = false;
            Handler handler_longClick = new Handler();
            Runnable runnable_longClick = new Runnable() {
                @Override
                public void run() {
                    isLongclick = true;
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatingButton.getLayoutParams();
                int x_cord = (int) event.getRawX();
                int y_cord = (int) event.getRawY();
                int x_cord_Destination, y_cord_Destination;

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Holding for 600 ms sets isLongclick, which enables the bottom-region
                        // check during moves; release clears it.
                        handler_longClick.postDelayed(runnable_longClick, 600);

                        x_init_cord = x_cord;
                        y_init_cord = y_cord;

                        // Remember the button position at touch start
                        x_init_margin = layoutParams.x;
                        y_init_margin = layoutParams.y;

                        break;

                    case MotionEvent.ACTION_UP:
                        isLongclick = false;

                        int x_diff_move = x_cord - x_init_cord;
                        int y_diff_move = y_cord - y_init_cord;

                        // A release within 10 px of the press on both axes counts as a tap.
                        // Example: press at (100, 800) and release at (106, 795) give diffs of 6
                        // and -5, so the strip is shown at the current position before the snap.
                        if (Math.abs(x_diff_move) < 10 && Math.abs(y_diff_move) < 10) {
                            contentView(lpWindowManager.x, lpWindowManager.y);
                            ViewCompat.setAlpha(ivFloating, alpha);
                        }

                        // y is clamped so the button stays on screen with room for the 25 dp bar
                        // estimate. Example at density 3 (bar 75 px) with a 126 px button on a
                        // 2000 px display: any y above 1799 becomes 1799, and negative values
                        // become 0.
                        y_cord_Destination = y_init_margin + y_diff_move;
                        int barHeight = getStatusBarHeight();
                        if (y_cord_Destination < 0) {
                            y_cord_Destination = 0;
                        } else if (y_cord_Destination + (barHeight + floatingButton.getHeight()) > szWindow.y) {
                            y_cord_Destination = szWindow.y - (barHeight + floatingButton.getHeight());
                        }
                        layoutParams.y = y_cord_Destination;
                        inBounded = false;

                        // Horizontal placement depends only on the release x; the dragged x is
                        // replaced by the snap.
                        resetPosition(x_cord);

                        // The icon fades again two seconds after each release.
                        handler.postDelayed(alphaOnRelease, 2000);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Dragging restores the starting alpha and closes any strip.
                        ViewCompat.setAlpha(ivFloating, alpha);
                        removeContentView();

                        //Calculate the distance moved since the touch started.
                        int x_diff = x_cord - x_init_cord;
                        int y_diff = y_cord - y_init_cord;

                        //Calculate the new X and Y coordinates of the view.
                        x_cord_Destination = x_init_margin + x_diff;
                        y_cord_Destination = y_init_margin + y_diff;

                        //Update the X and Y coordinates after moving.
                        if (isLongclick) {
                            // Both horizontal bounds equal half the width and the top bound equals
                            // the display height, so the check matches only a finger at exactly x
                            // = width/2 at or below the display bottom. Then the button is placed
                            // there, and the break leaves the switch without the normal update.
                            int centreX = szWindow.x / 2;
                            int left_bound = centreX;
                            int right_bound = centreX;
                            int topBound = szWindow.y;
                            //When the touch is inside the bounds at the bottom of the display,
                            //the button is placed there.
                            if (x_cord >= left_bound &&
                                    x_cord <= right_bound &&
                                    y_cord >= topBound) {

                                inBounded = true;

                                int w_icon = szWindow.x / 2;
                                int h_icon = szWindow.y + getStatusBarHeight();
                                layoutParams.x = w_icon
                                        + Math.abs(floatingButton.getWidth()) / 2;
                                layoutParams.y = h_icon
                                        + Math.abs(floatingButton.getHeight()) / 2;

                                windowManager.updateViewLayout(floatingButton, layoutParams);
                                break;
                            } else {
                                inBounded = false;
                            }
                        }

                        layoutParams.x = x_cord_Destination;
                        layoutParams.y = y_cord_Destination;

                        //Update the layout with new X & Y coordinates
                        windowManager.updateViewLayout(floatingButton, layoutParams);
                        break;

                }
                // Every event is consumed, so this listener alone handles taps and drags on the
                // button.
                return true;
            }
        });
    }

    /**
     * A release at or left of half the width snaps left. Example on a 1080 px display: x 540 goes
     * left and 541 goes right.
     */
    private void resetPosition(int x_cord_now) {
        if (x_cord_now <= szWindow.x / 2) {
            isLeft = true;
            moveToLeft();
        } else {
            isLeft = false;
            moveToRight();
        }

    }

    private void moveToLeft() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingButton.getLayoutParams();
        params.x = 0;
        windowManager.updateViewLayout(floatingButton, params);
    }

    private void moveToRight() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingButton.getLayoutParams();
        // Puts the button's right side on the display's right edge.
        params.x = szWindow.x - floatingButton.getWidth();
        windowManager.updateViewLayout(floatingButton, params);
    }

    private int getStatusBarHeight() {
        // A fixed 25 dp estimate, rounded up: density 2.75 gives 68.75, so 69 px.
        return (int) Math.ceil(25 * mActivity.getResources().getDisplayMetrics().density);
    }

    // Change the alpha when the button is released

    private Runnable alphaOnRelease = new Runnable() {
        @Override
        public void run() {
            // Posted from doInit and after each release. It sets the icon alpha to the stored
            // opacity string parsed as a float, and it does nothing once cleanResources has
            // cleared the button or when no opacity is stored.
            if(floatingButton != null) {
                if (!TextUtils.isEmpty(preferenceHelper.getFloat18PlusOpacity())) {
                    ViewCompat.setAlpha(ivFloating, Float.parseFloat(preferenceHelper.getFloat18PlusOpacity()));
                }
            }
        }
    };

}
