/*
 * Obtains OAID, VAID and AAID through the Miit identifier SDK entirely by reflection, caches the
 * values found with CacheUtils, then calls back the waiting listeners. getOaid tags each listener
 * with a running index and posts it to a main-looper handler, which queues it, arms a two-second
 * timeout and starts SDK initialisation unless one is already pending. The SDK answers through a
 * dynamic proxy of its IIdentifierListener interface. The proxy's callback, an early InitSdk
 * return code or an error posts a result message, and either that message or the timeout drains
 * the queue. Queue and flag changes all happen on the main thread through the handler.
 */
package com.wellevia.framework.base.ad.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.wellevia.framework.base.ad.AdErrorCodes;
import com.wellevia.framework.base.device.DeviceUtils;
import com.wellevia.framework.base.log.BaseLogUtil;
import com.wellevia.framework.base.reflect.Reflect;
import com.wellevia.framework.base.utils.CacheUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通过反射调用 Miit SDK 获取 oaid / vaid / aaid
 */
class OaidHelper {

    private static final String TAG = "--MiitHelper--";
    private static final String MDID_HELPER_CLASS = "com.bun.miitmdid.core.MdidSdkHelper";
    // 可能出现的 IIdentifierListener 类名
    private static final String[] LISTENER_CLASS_NAMES = {"com.bun.miitmdid.core.IIdentifierListener",
            "com.bun.supplier.IIdentifierListener", "com.bun.miitmdid.interfaces.IIdentifierListener"};

    /**
     * True from the first queued listener until a result message arrives; keeps initSdk from being
     * called again while the SDK is still working.
     */
    private boolean pending = false;

    /**
     * Makes JLibrary.InitEntry run at most once per helper instance.
     */
    private AtomicBoolean entryInitialized = new AtomicBoolean(false);

    /**
     * Used only to label log lines; incremented under getOaid's lock.
     */
    private int nextListenerIndex = 0;

    /**
     * Read and written only on the main thread, inside the handler.
     */
    private List<ListenerEntry> pendingListeners = new ArrayList<>();

    private Context context;

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // With no context nothing can be cached or reported, so every message is dropped.
            if (context == null) {
                return;
            }

            switch (msg.what) {
                case 2:
                    ListenerEntry listenerEntry = (ListenerEntry) msg.obj;
                    pendingListeners.add(listenerEntry);
                    // 超时
                    if (!handler.hasMessages(1)) {
                        scheduleTimeout();
                    }
                    // 没调用init
                    if (!pending) {
                        pending = true;
                        // initSdk runs here, on the main thread.
                        initSdk();
                    }
                    break;

                case 1:
                    // The timeout drains the queue but leaves pending set, so a later listener
                    // does not start a second init until the SDK's result message arrives.
                    notifyListeners(context, "time out");
                    break;
                case 3:// 结果返回
                    String resultMsg = String.valueOf(msg.obj);
                    notifyListeners(context, resultMsg);
                    // Clearing after notifying lets the next queued listener start a fresh SDK
                    // round.
                    pending = false;
                    break;
                default:
                    break;
            }
        }
    };

    public OaidHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds a log line from the result text, the listener index and the cached identifiers, which
     * can still hold an earlier round's values because empty results never overwrite them.
     */
    private String describeResult(String resultMsg, ListenerEntry listener) {
        StringBuffer sb = new StringBuffer();
        sb.append("resultMsg: ");
        sb.append(resultMsg);
        sb.append(", ");
        sb.append("listenerIndex: ");
        sb.append(listener.index);
        sb.append(", ");
        sb.append("oaid: ");
        sb.append(CacheUtils.getMiitOAID(context));
        sb.append(", ");
        sb.append("vaid: ");
        sb.append(CacheUtils.getMiitVAID(context));
        sb.append(", ");
        sb.append("aaid: ");
        sb.append(CacheUtils.getMiitAAID(context));
        BaseLogUtil.d(TAG + "Miit msg: " + sb.toString());
        return sb.toString();
    }


    private void scheduleTimeout() {
        Message m = handler.obtainMessage();
        m.what = 1;
        handler.sendMessageDelayed(m, 2000);
    }

    /**
     * Cancels any pending timeout first, so one round yields one notification. Each listener
     * receives the device UUID from DeviceUtils whatever the result text is; the text is only
     * logged.
     */
    private void notifyListeners(Context context, String resultMsg) {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }

        Iterator<ListenerEntry> iter = pendingListeners.iterator();
        String uuid = DeviceUtils.getDeviceUUID_v2(context);
        while (iter.hasNext()) {
            ListenerEntry entry = iter.next();
            if (entry.listener != null) {
                // 记录日志
                describeResult(resultMsg, entry);
                entry.listener.onOaidListener(uuid);
            }
            // Removing through the iterator empties the queue while walking it.
            iter.remove();
        }
    }

    private void enqueueListener(ListenerEntry listener) {
        Message m = handler.obtainMessage();
        m.what = 2;
        m.obj = listener;
        // Posted rather than added directly, so the queue is only touched on the main thread.
        handler.sendMessage(m);
    }

    /**
     * Moves results from initSdk or from whatever thread calls the proxy onto the main thread.
     */
    private void postResult(String resultMsg) {
        Message m = handler.obtainMessage();
        m.what = 3;
        m.obj = resultMsg;
        handler.sendMessage(m);
    }

    /**
     * 查找 InitSdk 参数中的 IIdentifierListener 接口
     */
    private Class<?> findListenerInterface() {
        try {
            Class<?> clazz = Class.forName(MDID_HELPER_CLASS);
            Class<?> itf = null;
            // Scans every public method named InitSdk and matches parameter types by name against
            // LISTENER_CLASS_NAMES; if several match, the last one found is returned.
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals("InitSdk")) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    for (Class<?> paramType : paramTypes) {
                        if (Arrays.asList(LISTENER_CLASS_NAMES).contains(paramType.getName())) {
                            BaseLogUtil.d(TAG + "IIdentifierListener type: " + paramType.getName());
                            itf = Class.forName(paramType.getName());
                            // 非 interfaces 包的版本需先调用一次 JLibrary.InitEntry(context)
                            if (!paramType.getName().equals(LISTENER_CLASS_NAMES[2]) && entryInitialized.compareAndSet(false, true)) {
                                BaseLogUtil.d(TAG + "JLibrary.InitEntry()");
                                Reflect.invokeStaticMethod(Class.forName("com.bun.miitmdid.core.JLibrary"), "InitEntry",
                                        new Class[]{Context.class}, new Object[]{context});
                            }
                        }
                    }
                }
            }
            return itf;
        } catch (ClassNotFoundException e) {
            BaseLogUtil.d(TAG + e.getMessage());
            // A missing SDK class yields null, which initSdk reports as a result instead of
            // throwing.
            return null;
        }
    }

    /**
     * new Class implements MdidSdkHelper.IIdentifierListener using the Dynamic Proxy
     */
    private void initSdk() {
        ClassLoader loader = OaidHelper.class.getClassLoader();
        try {
            // null if IIdentifierListener class not found
            Class<?> itf = findListenerInterface();

            if (itf == null) {
                postResult("IIdentifierListener ClassNotFound");
                return;
            }

            SupportInvocationHandler invocationHandler = new SupportInvocationHandler();

            // The proxy implements whichever listener interface was found, so one handler serves
            // each supported SDK variant.
            Object listener = Proxy.newProxyInstance(loader, new Class<?>[]{itf}, invocationHandler);

            // raise if MDID_HELPER_CLASS not found
            Class<?> clazz = Class.forName(MDID_HELPER_CLASS);

            // Called with the context, true and the proxy; the int it returns is cached as the
            // Miit error code before it is examined.
            int result = (int) Reflect.invokeStaticMethod(clazz, "InitSdk", new Class[]{Context.class, boolean.class, itf},
                    new Object[]{context, true, listener});

            BaseLogUtil.d(TAG + "Miit response: " + result);

            CacheUtils.setCoreMiitErrorCode(context, String.valueOf(result));

            // For 1008613 and 1008614 no result is posted here, and the round waits for the
            // proxy's OnSupport call or the timeout. Any other code ends the round at once, with
            // the code as the result text.
            switch (result) {
                case 1008613:
                case 1008614:
                    break;
                default:
                    postResult(String.valueOf(result));
                    break;
            }
        } catch (Exception e) {
            // Any failure is cached as code -1 and ends the round with the exception message.
            CacheUtils.setCoreMiitErrorCode(context, "-1");
            postResult(e.getMessage());
        }
    }


    /**
     * Synchronized so concurrent callers get distinct indexes; the listener itself is handled on
     * the main thread.
     */
    public synchronized void getOaid(OnGetOaidListener listener) {
        ListenerEntry entry = new ListenerEntry(listener, nextListenerIndex++);
        enqueueListener(entry);
    }

    class SupportInvocationHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws IllegalAccessException, InvocationTargetException {

            if ("OnSupport".equals(method.getName())) {

                if (context == null) {
                    OaidHelper.this.postResult("getOaid context is null");
                    return null;
                }

                try {
                    // The supplier object is taken from the second argument, and its methods are
                    // looked up on its runtime class.
                    Object support = args[1];

                    Class<?> supportClass = support.getClass();

                    String resultMsg;
                    if ((Boolean) supportClass.getMethod("isSupported").invoke(support)) {
                        CacheUtils.setCoreMiitErrorCode(context, AdErrorCodes.MIIT_SUPPORTED_CODE);
                        String oaid = (String) supportClass.getMethod("getOAID").invoke(support);
                        String vaid = (String) supportClass.getMethod("getVAID").invoke(support);
                        String aaid = (String) supportClass.getMethod("getAAID").invoke(support);

                        // Empty values leave the previously cached ones in place.
                        if (!TextUtils.isEmpty(oaid)) {
                            CacheUtils.setMiitOAID(context, oaid);
                        }
                        if (!TextUtils.isEmpty(vaid)) {
                            CacheUtils.setMiitVAID(context, vaid);
                        }
                        if (!TextUtils.isEmpty(aaid)) {
                            CacheUtils.setMiitAAID(context, aaid);
                        }

                        resultMsg = "normal case";
                    } else {
                        resultMsg = "miit isSupport is false";
                    }

                    // Posting a result, supported or not, is what clears pending and releases the
                    // waiting listeners.
                    OaidHelper.this.postResult(resultMsg);
                } catch (Exception e) {
                    OaidHelper.this.postResult(e.getMessage());
                }
                return null;
            } else if ("equals".equals(method.getName())) {
                // The proxy equals only itself.
                return proxy == args[0];
            } else {
                // hashCode and toString are answered by this handler; invoking them on the proxy
                // would come straight back here without end.
                return method.invoke(this, args);
            }
        }
    }
}
