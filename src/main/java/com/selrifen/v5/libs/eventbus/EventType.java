/*
 * Identifies an event by the subscriber's parameter class and its tag, so it can be used as a hash
 * key.
 */
package com.selrifen.v5.libs.eventbus;

/** An event's identity: the (boxed) parameter type of its subscribers and the tag. */
final class EventType {
    static final String DEFAULT_TAG = "default_tag";

    final Class<?> paramClass;
    final String tag;

    EventType(Class<?> paramClass, String tag) {
        this.paramClass = paramClass;
        this.tag = tag;
    }

    @Override
    public int hashCode() {
        return 31 * paramClass.hashCode() + tag.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EventType)) {
            return false;
        }
        EventType other = (EventType) obj;
        // Classes must be the same Class object and tags equal strings; a null tag or class throws
        // in hashCode and here.
        return paramClass == other.paramClass && tag.equals(other.tag);
    }
}
