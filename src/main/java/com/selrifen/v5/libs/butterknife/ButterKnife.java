package com.selrifen.v5.libs.butterknife;

import android.view.View;

/**
 * View lookups for the SDK's screens. No class here carries binding annotations, so there is
 * nothing to bind and {@link #bind} hands back the no-op unbinder.
 */
public final class ButterKnife {

    private ButterKnife() {
    }

    public static Unbinder bind(Object target, View source) {
        return Unbinder.EMPTY;
    }

    /** The view with the given id under {@code view}, typed as the caller needs it. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
