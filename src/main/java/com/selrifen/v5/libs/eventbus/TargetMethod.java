/*
 * Holds one reflected handler method together with the event type and thread mode it was
 * registered for. Equality and hashing look only at the event type and the method's name. Thread
 * mode, declaring class and parameter types are ignored, so two same-named methods for the same
 * event type count as one entry in a set or map.
 */
package com.selrifen.v5.libs.eventbus;

import java.lang.reflect.Method;

class TargetMethod {
    public Method method;
    public EventType eventType;
    public ThreadMode threadMode;

    public TargetMethod(Method method, EventType eventType, ThreadMode threadMode) {
        this.method = method;
        // Making the method accessible lets it be invoked even when it is private, and it also
        // means method must be non-null when the constructor runs.
        this.method.setAccessible(true);
        this.eventType = eventType;
        this.threadMode = threadMode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
        // Only the name is hashed, which matches the name-only comparison in equals.
        result = prime * result + ((method == null) ? 0 : method.getName().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TargetMethod other = (TargetMethod) obj;
        if (eventType == null) {
            if (other.eventType != null) {
                return false;
            }
        } else if (!eventType.equals(other.eventType)) {
            return false;
        }
        if (method == null) {
            if (other.method != null) {
                return false;
            }
        } else if (!method.getName().equals(other.method.getName())) {
            return false;
        }
        return true;
    }
}
