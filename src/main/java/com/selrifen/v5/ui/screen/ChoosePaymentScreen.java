/*
 * Shows the package text passed to NewInstance and offers Google Play as the way to pay for it;
 * both the pay button and the close button end the hosting activity. The package id travels in the
 * fragment arguments and is read in onCreate. It reaches the SDK only when the pay button is
 * tapped.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.ui.BaseFragment;

/**
 * Shows the package the game asked to buy and the payment methods for it; Google Play buys the
 * package id through the SDK's purchase flow and closes the screen.
 */
public class ChoosePaymentScreen extends BaseFragment {

    private String packageId;
    private String packageInfo;

    /**
     * packageId is what the purchase uses; packageInfo is only the text shown to the user.
     */
    public static ChoosePaymentScreen NewInstance(String packageId, String packageInfo) {
        Bundle args = new Bundle();
        args.putString("packageId", packageId);
        args.putString("packageInfo", packageInfo);
        ChoosePaymentScreen fragment = new ChoosePaymentScreen();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments in onCreate, so a fragment recreated by the system still has
        // both values before onCreateView uses them.
        packageId = getArguments().getString("packageId");
        packageInfo = getArguments().getString("packageInfo");
    }

    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_choose_payment, container, false);
        TextView tvInfo = ButterKnife.findById(mParent, R.id.com_gamota_choose_payment_info);
        Button btnGoogle = ButterKnife.findById(mParent, R.id.com_gamota_button_pay_google);
        ImageButton btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btn_close);
        tvInfo.setText(packageInfo);
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the purchase through the SDK singleton, then finishes this activity at
                // once, so the purchase flow carries on without this screen.
                SelriFen.getInstance().makePaymentWithProductId(packageId);
                getActivity().finish();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without buying anything; no purchase call is made.
                getActivity().finish();
            }
        });
        return mParent;
    }
}
