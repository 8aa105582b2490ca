package com.selrifen.v5.commons;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Empty content for a TabHost tab whose real content is drawn elsewhere.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
    private final Context context;

    public DummyTabContent(Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        View view = new View(context);
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        return view;
    }
}
