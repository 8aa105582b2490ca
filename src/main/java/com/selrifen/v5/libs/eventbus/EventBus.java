/*
 * Keeps one list of subscriptions, each pairing a weakly held subscriber with one annotated method
 * and the event type and tag it accepts. register scans the object's class chain while holding the
 * list's lock. post gathers matching subscriptions under the same lock and calls them after
 * releasing it, and unregister removes entries by identity. Handlers always run on the main
 * thread, directly when post is called there and otherwise through a Handler bound to the main
 * looper.
 */
package com.selrifen.v5.libs.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.google.common.primitives.Primitives;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tagged event bus. {@link #register} finds the {@link Subscriber} methods of an object and its
 * superclasses; {@link #post} calls each one whose tag matches and whose argument type accepts the
 * event. {@link #unregister} drops an object's methods; subscribers are held weakly, so one never
 * unregistered drops out once collected.
 */
public final class EventBus {

    /**
     * Created on first use; getDefault is synchronized so concurrent first calls get the same
     * instance.
     */
    private static EventBus sDefault;

    private final List<Subscription> mSubscriptions = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized EventBus getDefault() {
        if (sDefault == null) {
            sDefault = new EventBus();
        }
        return sDefault;
    }

    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (mSubscriptions) {
            // Walks up the class hierarchy and stops at the first class whose name begins with
            // java., javax., android. or androidx., e.g. for an Activity subclass it stops at
            // android.app.Activity.
            for (Class<?> c = subscriber.getClass(); c != null && !isSystemClass(c.getName()); c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Subscriber annotation = method.getAnnotation(Subscriber.class);
                    Class<?>[] params = method.getParameterTypes();
                    // Only annotated methods with exactly one parameter become subscriptions; all
                    // others are skipped.
                    if (annotation == null || params.length != 1) {
                        continue;
                    }
                    // Primitives.wrap turns a primitive parameter into its wrapper type, e.g. int
                    // into Integer, so isInstance can match the boxed event.
                    EventType type = new EventType(Primitives.wrap(params[0]), annotation.tag());
                    Subscription subscription = new Subscription(subscriber,
                            new TargetMethod(method, type, ThreadMode.MAIN));
                    // An override found again in a superclass is the same target.
                    if (!mSubscriptions.contains(subscription)) {
                        mSubscriptions.add(subscription);
                    }
                }
            }
        }
    }

    public void unregister(Object subscriber) {
        synchronized (mSubscriptions) {
            for (Iterator<Subscription> it = mSubscriptions.iterator(); it.hasNext(); ) {
                // Matches by identity, so a different but equal object does not remove these
                // subscriptions.
                if (it.next().subscriber.get() == subscriber) {
                    it.remove();
                }
            }
        }
    }

    public void post(Object event, String tag) {
        // A null tag matches nothing, since String.equals(null) is false.
        if (event == null) {
            return;
        }
        // Calling handlers outside the lock lets them register, unregister or post without the
        // list changing under this loop.
        List<Subscription> targets = new ArrayList<>();
        synchronized (mSubscriptions) {
            for (Iterator<Subscription> it = mSubscriptions.iterator(); it.hasNext(); ) {
                Subscription s = it.next();
                // Subscriptions whose subscriber was collected are pruned during the scan.
                if (s.subscriber.get() == null) {
                    it.remove();
                } else if (s.target.eventType.tag.equals(tag)
                        && s.target.eventType.paramClass.isInstance(event)) {
                    // isInstance also accepts subclasses, so a handler taking Object receives
                    // every event posted with its tag.
                    targets.add(s);
                }
            }
        }
        for (final Subscription s : targets) {
            // Taking a strong reference here keeps the subscriber alive until the direct or queued
            // call has run.
            final Object subscriber = s.subscriber.get();
            if (subscriber == null) {
                continue;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                invoke(s.target, subscriber, event);
            } else {
                mMainHandler.post(() -> invoke(s.target, subscriber, event));
            }
        }
    }

    private static void invoke(TargetMethod target, Object subscriber, Object event) {
        try {
            target.method.invoke(subscriber, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwrapping passes the handler's own exception to the caller, or to the main looper
            // when the call was queued; a checked exception is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("androidx.");
    }

    /** One subscriber method of one (weakly held) subscriber. */
    private static final class Subscription {
        final WeakReference<Object> subscriber;
        final TargetMethod target;

        Subscription(Object subscriber, TargetMethod target) {
            this.subscriber = new WeakReference<>(subscriber);
            this.target = target;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Subscription)) {
                return false;
            }
            Subscription other = (Subscription) obj;
            // Equal means the same subscriber instance and an equal target; hashCode uses only the
            // target, which stays consistent because equal subscriptions always have equal
            // targets.
            return subscriber.get() == other.subscriber.get() && target.equals(other.target);
        }

        @Override
        public int hashCode() {
            return target.hashCode();
        }
    }
}
