package com.selrifen.v5.libs.butterknife;

public interface Unbinder {
    /** An unbinder that does nothing. */
    Unbinder EMPTY = new Unbinder() {
        // Lets callers call unbind() without a null check, any number of times.
        @Override public void unbind() { }
    };

    void unbind();
}
