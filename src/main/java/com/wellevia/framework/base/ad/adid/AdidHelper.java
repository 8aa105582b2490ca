/*
 * Fetches an advertising ID once on a background thread and reports to every listener that asked
 * while the fetch was running. requestAdid queues the listener, and only the first caller of a
 * round starts the worker and arms a two-second timeout on a main-looper handler. The worker
 * caches the value with CacheUtils and posts it back to the handler. Whichever arrives first, the
 * timeout or the result, drains the listener list on the main thread. After a timeout, callers who
 * join while the worker still runs are reported when its result arrives. The listener list, the
 * running flag and the context are static state guarded by the class lock.
 */
package com.wellevia.framework.base.ad.adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.wellevia.framework.base.device.DeviceUtils;
import com.wellevia.framework.base.reflect.Reflect;
import com.wellevia.framework.base.utils.CacheUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取adid的自定义类
 */

class AdidHelper {

    private static final String TAG = "AdidHelper";
    private static Context appContext;
    /**
     * True from the moment a worker starts until it posts its result, so a second fetch is never
     * started while one is running.
     */
    private static boolean running = false;
    /**
     * Callers waiting for the current round; emptied after each notification.
     */
    private static List<OnGetAdidListener> listeners = new ArrayList<>(3);

    /**
     * Runs on the main looper, so listeners are always called on the main thread; what 1 is the
     * timeout, what 3 is the worker's result, and any other value is ignored.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage() message:" + msg);
            String adid = "";
            switch (msg.what) {

                // On timeout the ID stays empty.
                case 1:
                    break;
                case 3:
                    adid = String.valueOf(msg.obj);
                    break;
                default:
                    return;
            }
            notifyListeners(adid);

        }
    };

    /**
     * adid
     *
     * @param context
     * @return
     */
    public static String getAdidOrEmpty(Context context) {
        // Returns the empty string when the provider throws, so callers never see an exception.
        String adid = "";
        try {
            adid = AdidProvider.getInstance(context).getAdid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adid;
    }

    /**
     * 获取广告标示id，2秒内未返回则按超时回调
     *
     * @param listener
     */
    public static synchronized void requestAdid(final Context context, OnGetAdidListener listener) {
        // Only the application context is kept in the static field, so an Activity passed in is
        // not held.
        appContext = context.getApplicationContext();
        Log.e(TAG, "getAdid() IN");
        // Added before the running check, so a caller joining a round already in progress is
        // notified with that round's outcome.
        listeners.add(listener);
        if (!running) {
            running = true;
            // Armed before the worker starts, so the two-second limit covers the whole fetch.
            scheduleTimeout();
            Log.e(TAG, "called getAdid() isCalled:" + running);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String adid = getAdidOrEmpty(context);
                    Log.e(TAG, "getAdid() adid:" + adid);
                    // Cancelled first so a result that beats the deadline does not also fire the
                    // timeout branch.
                    cancelTimeout();
                    // The value is cached even when it is empty.
                    CacheUtils.setAdid(context, adid);
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = adid;
                    // Reset under the same lock as requestAdid, before the result is posted, so a
                    // request that still sees running is delivered with this result.
                    synchronized (AdidHelper.class) {
                        running = false;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    private static String fetchGmsAdid(Context context) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        String gmsAdvertisingId = "";

        try {
            Class<?> advertClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object adInfo = Reflect.invokeStaticMethod(advertClass, "getAdvertisingIdInfo",
                    new Class[]{Context.class}, new Object[]{context});

            Object adId = Reflect.getFieldValue(adInfo, "zzq");

            gmsAdvertisingId = String.valueOf(adId);
        } catch (Exception e) {
            Log.e(TAG, "###############");
            e.printStackTrace();
            Log.e(TAG, "###############");
        }

        return gmsAdvertisingId;
    }

    /**
     * Listeners receive the device UUID from DeviceUtils rather than the adid argument; uuid is
     * null when appContext was never set. Synchronized with requestAdid so no listener is added
     * while the list is walked and cleared.
     */
    private static synchronized void notifyListeners(String adid) {
        String uuid = null;
        if (appContext != null) {
            uuid = DeviceUtils.getDeviceUUID_v2(appContext);
        }

        // DeviceUUID_v2
        for (int i = 0; i < listeners.size(); i++) {
            OnGetAdidListener listener = listeners.get(i);
            if (listener != null) {
                listener.onAdidComplete(uuid);
            }
        }

        // Clearing makes each listener one-shot: a second message in the same round, such as a
        // result after a timeout, finds no earlier listener left.
        listeners.clear();
    }

    /**
     * 延时2秒，发送超时消息
     */
    private static void scheduleTimeout() {
        // Uses what 1, the value cancelTimeout and the handler's timeout branch look for.
        Message m = handler.obtainMessage();
        m.what = 1;
        handler.sendMessageDelayed(m, 2000);
    }

    /**
     * 取消超时调用
     */
    private static void cancelTimeout() {

        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

}
