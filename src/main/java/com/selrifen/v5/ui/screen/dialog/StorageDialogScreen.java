package com.selrifen.v5.ui.screen.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.ui.BaseFragment;

/**
 * The storage warning: a message with an OK button that closes it.
 */
public class StorageDialogScreen extends BaseFragment {

    public static StorageDialogScreen NewInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        StorageDialogScreen fragment = new StorageDialogScreen();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_dialog, container, false);
        TextView tvTitle = ButterKnife.findById(mParent, R.id.com_gamota_dialog_title);
        TextView tvMessage = ButterKnife.findById(mParent, R.id.com_gamota_dialog_message);
        Button btnOk = ButterKnife.findById(mParent, R.id.com_gamota_dialog_ok);
        tvTitle.setText(getArguments().getString("title"));
        tvMessage.setText(getArguments().getString("message"));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return mParent;
    }
}
