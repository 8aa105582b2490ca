/*
 * Shows a loading layout and registers itself with EventBus when its view is created. When
 * anything posts the tag "CloseLoadingFragment", it finishes the host activity.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.ui.BaseFragment;

public class LoadingScreen extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_loading, container, false);
        EventBus.getDefault().register(this);
        return mParent;
    }

    /**
     * The posted boolean is not read; any post with this tag closes the activity.
     */
    @Subscriber(tag = "CloseLoadingFragment")
    private void onCloseLoadingFragment(boolean close) {
        getActivity().finish();
    }
}
