/*
 * Drives a two-step phone verification flow in a fragment: step 1 takes a country code and a local
 * number and requests an OTP, and step 2 takes the code and verifies it, closing the host activity
 * on success. The stepIndex field records which step is visible, and the showLayoutStep methods
 * always set it together with panel visibility, step markers and the next button. The next button,
 * the keyboard's done action and the text watchers all branch on that step or on which field
 * fired. The combined number is stored in phone when the send is issued, and both verifyOTP and
 * the resend link reuse that stored value instead of rereading the fields. Every request shows a
 * modal progress dialog until its callback runs, and a 120 second CountDownTimer keeps the resend
 * link off on step 2.
 */
package com.selrifen.v5.ui.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;
import com.selrifen.v5.ui.screen.dialog.CountryCodeBottomSheetDialog;
import com.selrifen.v5.widget.CustomToast;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PhoneVerifyScreen extends BaseFragment {
    private String TAG = PhoneVerifyScreen.class.getSimpleName();
    private ScrollView layoutStep1, layoutStep2, layoutStep3;
    private Button btnStep1, btnStep2, btnStep3;
    private ImageButton btnStepNext, btnStepPrev, btnClose;
    private TextInputEditText editPhone, editOtp, editCountryCode;
    private TextInputLayout inputLayoutPhone, inputLayoutOtp;
    private LinearLayout viewPhoneError, viewOtpError;
    private TextView tvPhoneError, tvOtpError, otpMessageSend, tvOTPTimeResend;
    /**
     * Current step, 1 or 2 in the shown flow; read by the next and previous buttons, by
     * onCreateView when the view is rebuilt, and by sendOTP to pick which field shows a server
     * error.
     */
    private int stepIndex = 1;
    /**
     * Countdown length in milliseconds before the resend link turns on, ticked once per 1000 ms in
     * startCountdown.
     */
    private final static long TOTAL_TIME = 120000; // 120 giây
    private ProgressDialog progressDialog;
    /**
     * Only one timer is kept; startCountdown cancels the previous one before creating the next, so
     * repeated entries into step 2 never leave two timers writing the same label.
     */
    private CountDownTimer countDownTimer;

    private NetworkOperator networkOperator;

    /**
     * Country code plus local number without a leading plus, set in doSendOTP and reused by
     * verifyOTP and the resend link; stays empty until the first valid send.
     */
    private String phone = "";

    public PhoneVerifyScreen() {
    }

    public static PhoneVerifyScreen NewInstance() {
        PhoneVerifyScreen screen = new PhoneVerifyScreen();
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initVariables() {
        // The progress dialog cannot be cancelled by the user, so it blocks the screen until a
        // callback calls dimissDialog.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_phone_verify, container, false);
        EventBus.getDefault().register(this);
        layoutStep1 = ButterKnife.findById(mParent, R.id.com_gamota_layout_step1);
        layoutStep2 = ButterKnife.findById(mParent, R.id.com_gamota_layout_step2);
        layoutStep3 = ButterKnife.findById(mParent, R.id.com_gamota_layout_step3);
        btnStep1 = ButterKnife.findById(mParent, R.id.com_gamota_button_step_1);
        btnStep2 = ButterKnife.findById(mParent, R.id.com_gamota_button_step_2);
        btnStep3 = ButterKnife.findById(mParent, R.id.com_gamota_button_step_3);
        btnStepNext = ButterKnife.findById(mParent, R.id.com_gamota_btn_step_next);
        btnStepPrev = ButterKnife.findById(mParent, R.id.com_gamota_btn_step_prev);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btn_close);
        //Step1
        editPhone = ButterKnife.findById(mParent, R.id.com_gamota_edit_phone);
        inputLayoutPhone = ButterKnife.findById(mParent, R.id.com_gamota_inputlayout_phone);
        viewPhoneError = ButterKnife.findById(mParent, R.id.com_gamota_input_view_phone_error);
        tvPhoneError = ButterKnife.findById(mParent, R.id.com_gamota_input_phone_text_error);
        editCountryCode = ButterKnife.findById(mParent, R.id.com_gamota_coutry_code);
        //Step2
        otpMessageSend = ButterKnife.findById(mParent, R.id.com_gamota_otp_message_send);
        editOtp = ButterKnife.findById(mParent, R.id.com_gamota_edit_otp);
        inputLayoutOtp = ButterKnife.findById(mParent, R.id.com_gamota_inputlayout_otp);
        viewOtpError = ButterKnife.findById(mParent, R.id.com_gamota_input_view_otp_error);
        tvOtpError = ButterKnife.findById(mParent, R.id.com_gamota_input_otp_text_error);
        tvOTPTimeResend = ButterKnife.findById(mParent, R.id.com_gamota_otp_time_resend);

        // The country code field is made non-focusable so taps open the picker dialog instead of
        // the keyboard, and its text is only changed by that dialog.
        editCountryCode.setText(Util.getDefaultPhoneCountryCode(mContext, preferenceHelper.getCountryCodeFromService()));
        editCountryCode.setFocusable(false);
        editCountryCode.setFocusableInTouchMode(false);
        editCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryCodeDialog();
            }
        });

        // Restores the panel for the step held in the field, so a rebuilt view shows the same step
        // the fragment was on; a new instance starts on step 1.
        switch (stepIndex) {
            case 1:
                showLayoutStep1();
                break;
            case 2:
                showLayoutStep2();
                break;
        }

        btnStepPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only acts on step 2; going to step 1 disables next, so the phone is checked
                // again and next is turned back on when it still passes.
                if (stepIndex == 2) {
                    showLayoutStep1();
                    if (isValidatePhone()) {
                        buttonNext(true);
                    }
                }
            }
        });

        btnStepNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button sends the OTP on step 1 and verifies it on step 2.
                switch (stepIndex) {
                    case 1:
                        doSendOTP();
                        break;
                    case 2:
                        doVerifyOTP();
                        break;
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Both fields get the focus padding, watcher and done-key handlers; the third argument is
        // not read by inputFocus.
        inputFocus(editPhone, inputLayoutPhone, false);
        inputFocus(editOtp, inputLayoutOtp, false);

        return mParent;
    }


    private void close() {
        // getActivity() is null once the fragment is detached, so close does nothing then rather
        // than throwing.
        try {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each showLayoutStep method sets stepIndex, panel visibility, the active step marker and
     * disables next; step 1 shows close and hides back.
     */
    private void showLayoutStep1() {
        stepIndex = 1;
        layoutStep1.setVisibility(View.VISIBLE);
        layoutStep2.setVisibility(View.GONE);
        layoutStep3.setVisibility(View.GONE);
        btnStepPrev.setVisibility(View.GONE);
        btnClose.setVisibility(View.VISIBLE);
        btnStep1.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step_active));
        btnStep2.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step));
        btnStep3.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step));
        buttonNext(false);
    }

    /**
     * Step 2 hides close and shows back, so the only exits are back, a successful verify or the
     * system back key.
     */
    private void showLayoutStep2() {
        stepIndex = 2;
        layoutStep1.setVisibility(View.GONE);
        layoutStep2.setVisibility(View.VISIBLE);
        layoutStep3.setVisibility(View.GONE);
        btnStepPrev.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);
        btnStep1.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step));
        btnStep2.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step_active));
        btnStep3.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step));
        buttonNext(false);

        // Every entry into step 2 restarts the 120 s timer, including after a resend succeeds.
        startCountdown();
    }

    /**
     * Shows the third panel with the third marker active, keeping back visible and next disabled.
     */
    private void showLayoutStep3() {
        stepIndex = 3;
        layoutStep1.setVisibility(View.GONE);
        layoutStep2.setVisibility(View.GONE);
        layoutStep3.setVisibility(View.VISIBLE);
        btnStepPrev.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);
        btnStep1.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step));
        btnStep2.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step));
        btnStep3.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_register_step_active));
        buttonNext(false);

    }


    @Override
    public void loadData() {

    }

    /**
     * Enabled state and the arrow image and background change together, so the button always looks
     * as it acts.
     */
    private void buttonNext(boolean enabled) {
        btnStepNext.setEnabled(enabled);
        if (enabled) {
            btnStepNext.setImageResource(R.drawable.com_gamota_register_arrow_right);
            btnStepNext.setBackgroundResource(R.drawable.com_gamota_register_button_next_background_active);
        } else {
            btnStepNext.setImageResource(R.drawable.com_gamota_icon_step_next);
            btnStepNext.setBackgroundResource(R.drawable.com_gamota_register_button_next_background);
        }
    }

    /**
     * Adds a padding listener, a text watcher and a done-key handler to the given field; the
     * handlers compare editText with the phone and OTP fields by identity to decide what to run.
     */
    private void inputFocus(final TextInputEditText editText, final TextInputLayout inputLayout, boolean textWatcher) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus drops the top padding to 0 dp only when the field is empty; a
                // filled field keeps the 8 dp it got on focus.
                if (!hasFocus) {
                    String value = editText.getText().toString();
                    if (value.length() == 0) {
                        inputLayout.setPadding(
                                Util.convertDPToPixels(mContext, 12),
                                Util.convertDPToPixels(mContext, 0),
                                Util.convertDPToPixels(mContext, 12),
                                Util.convertDPToPixels(mContext, 5)
                        );
                    }
                } else {
                    inputLayout.setPadding(
                            Util.convertDPToPixels(mContext, 12),
                            Util.convertDPToPixels(mContext, 8),
                            Util.convertDPToPixels(mContext, 12),
                            Util.convertDPToPixels(mContext, 5)
                    );
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validation runs on every keystroke, so the next button tracks the current text;
                // a failing phone check also shows its error message and resets the screen to step
                // 1 with next disabled.
                if (editText == editPhone) {
                    if (isValidatePhone()) {
                        buttonNext(true);
                    } else {
                        buttonNext(false);
                    }
                }
                if (editText == editOtp) {
                    if (isValidateOTP()) {
                        buttonNext(true);
                    } else {
                        buttonNext(false);
                    }
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is consumed by returning true after hiding the keyboard and running the
                // field's action; other actions return false so the default handling still
                // applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (editText == editPhone) {
                        hideKeyboard(v);
                        doSendOTP();
                    }
                    if (editText == editOtp) {
                        hideKeyboard(v);
                        doVerifyOTP();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void doSendOTP() {
        // The number is stored in phone only after it passes validation, so a failed check leaves
        // the previously stored number in place for a later verify or resend.
        if (isValidatePhone()) {
            phone = getPhone();
            Log.e("fap_phone", phone);
            sendOTP(phone);
        }
    }

    private String getPhone() {
        String phone = editPhone.getText().toString();
        String countryCode = editCountryCode.getText().toString();
        // Joins the field text directly after the country code with no separator, passing the
        // local part through Util.removeLeadingZero first; for example "44" and "7700900123" give
        // "447700900123".
        phone = String.format("%s%s", countryCode, Util.removeLeadingZero(phone));
        Log.e("fap_phone", phone);
        return phone;
    }

    private void doVerifyOTP() {
        // The code is only checked for being non-empty; the server decides whether it is right.
        if (isValidateOTP()) {
            String otp = editOtp.getText().toString();
            verifyOTP(phone, otp);
        }
    }

    private void hideKeyboard(TextView textView) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }


    /**
     * Returns false for an empty field or an unparseable or invalid number; each failure switches
     * to step 1, focuses the phone field and shows a message, and success hides the phone error.
     */
    private boolean isValidatePhone() {
        String phone = editPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showLayoutStep1();
            editPhone.setFocusableInTouchMode(true);
            editPhone.requestFocus();
            showInputError(viewPhoneError, tvPhoneError, Util.getStringFromResource(getContext(), R.string.com_gamota_phoneverify_step2_validate_phone_empty));
            return false;
        }
        try {
            phone = getPhone();
            // PhoneNumberUtil.parse with a null default region only accepts numbers that start
            // with a plus and a country code, so the plus is added here; the stored phone keeps no
            // plus.
            phone = String.format("%s%s", "+", phone);
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, null);
            if (!PhoneNumberUtil.getInstance().isValidNumber(number)) {
                showLayoutStep1();
                editPhone.setFocusableInTouchMode(true);
                editPhone.requestFocus();
                showInputError(viewPhoneError, tvPhoneError, Util.getStringFromResource(getContext(), R.string.com_gamota_phoneverify_step2_validate_phone_2));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Lỗi khi phân tích số điện thoại: " + e.getMessage());
            showLayoutStep1();
            editPhone.setFocusableInTouchMode(true);
            editPhone.requestFocus();
            showInputError(viewPhoneError, tvPhoneError, Util.getStringFromResource(getContext(), R.string.com_gamota_phoneverify_step2_validate_phone_2));
            return false;
        }

        hideInputError(viewPhoneError);
        return true;
    }

    /**
     * Unlike the phone check, this never changes the step; it only focuses the OTP field and shows
     * or hides its error.
     */
    private boolean isValidateOTP() {
        String otp = editOtp.getText().toString();
        if (TextUtils.isEmpty(otp)) {
            editOtp.setFocusableInTouchMode(true);
            editOtp.requestFocus();
            showInputError(viewOtpError, tvOtpError, Util.getStringFromResource(getContext(), R.string.com_gamota_phoneverify_step2_validate_otp_empty));
            return false;
        }

        hideInputError(viewOtpError);
        return true;
    }

    private void hideInputError(LinearLayout view) {
        view.setVisibility(View.GONE);
    }

    private void showInputError(LinearLayout view, TextView tvView, String msg) {
        view.setVisibility(View.VISIBLE);
        tvView.setText(msg);
    }


    private void showCountryCodeDialog() {
        CountryCodeBottomSheetDialog countryCodeBottomSheetDialog = new CountryCodeBottomSheetDialog();
        countryCodeBottomSheetDialog.setOnCountryCodeSelectedListener(countryCode -> {
            // The picker's code may start with a plus, which is stripped so the field holds digits
            // only; for example "+44" becomes "44", and the plus is added back only during
            // validation.
            String code = countryCode.getCode().replaceFirst("^\\+", "");
            editCountryCode.setText(code);
        });
        countryCodeBottomSheetDialog.show(getParentFragmentManager(), countryCodeBottomSheetDialog.getTag());
    }


    private void sendOTP(String phone) {
        // With no connection a generic error toast is shown and no dialog or request is started.
        if (!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        showDialog();
        networkOperator.sendOTP(phone, new CancelableCallback<ResponseBody>(TAG) {

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject result = JsonUtil.getResponseData(response);
                Log.e("data_send", String.valueOf(result));
                // A null parsed body ends the call with only the dialog dismissed and nothing
                // shown to the user.
                if (result != null) {
                    try {
                        int errorCode = result.getInt("error_code");
                        if (errorCode == 0) {
                            // With error_code 0 the screen moves to step 2 only when a data object
                            // is present; the message reads header part one, the otp_method value,
                            // the number in brackets, then header part two.
                            if (result.has("data")) {
                                JSONObject jsonObject = result.getJSONObject("data");
                                String otp_method = jsonObject.getString("otp_method");
                                String msg = String.format("%s %s (%s) %s",
                                        Util.getStringFromResource(getContext(), R.string.com_gamota_phoneverify_step2_label_header2_1),
                                        otp_method,
                                        phone,
                                        Util.getStringFromResource(getContext(), R.string.com_gamota_phoneverify_step2_label_header2_2)
                                );
                                otpMessageSend.setText(msg);
                                // Entering step 2 here also restarts the resend countdown, both
                                // for the first send and for each successful resend.
                                showLayoutStep2();
                            }
                        } else {
                            String msg = result.getString("message");
                            // The server's message is shown under the field of the current step
                            // (the OTP field when a resend fails).
                            showInputError(stepIndex == 2 ? viewOtpError : viewPhoneError, stepIndex == 2 ? tvOtpError : tvPhoneError, msg);
                        }
                    } catch (Exception e) {
                        // A missing or mistyped key in the JSON lands here, leaving the current
                        // step unchanged with only a stack trace printed.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Transport failures dismiss the dialog before the generic toast so the screen is
                // usable again.
                dimissDialog();
                t.printStackTrace();
                showErrorDefault();
            }
        });
    }

    private void verifyOTP(String phone, String otp) {
        if (!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        showDialog();
        // The phone sent here is the value stored at send time, not the current field text, so
        // editing the number on step 1 without sending again does not change what is verified.
        networkOperator.verifyOTP(phone, otp, new CancelableCallback<ResponseBody>(TAG) {

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject result = JsonUtil.getResponseData(response);
                Log.e("data_verify_otp", String.valueOf(result));
                if (result != null) {
                    try {
                        int errorCode = result.getInt("error_code");
                        // Error code 0 means success; any other code shows the server message
                        // under the OTP field and stays on step 2.
                        if (errorCode == 0) {
                            phoneVerifySuccess();
                        } else {
                            String msg = result.getString("message");
                            showInputError(viewOtpError, tvOtpError, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dimissDialog();
                t.printStackTrace();
                showErrorDefault();
            }
        });
    }


    private void phoneVerifySuccess() {
        // Success records a tracking event, shows a long toast and then finishes the host activity
        // through close.
        Tracking.getInstance().init(mContext).trackEvent("account_link_success");
        CustomToast.makeText(mContext, Util.getStringFromResource(getContext(), R.string.com_gamota_phoneverify_success), Toast.LENGTH_LONG).show();
        close();
    }

    private void showDialog() {
        // The isShowing checks make repeated show or dismiss calls harmless, so overlapping
        // requests do not stack dialogs.
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private void dimissDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void showErrorDefault() {
        String msg = Util.getStringFromResource(getContext(), R.string.com_gamota_error);
        ErrorNotifier.showErrorToast(mContext, msg);
    }

    /**
     * Cancels any running timer and clears the resend listener before starting a fresh 120 s
     * countdown.
     */
    private void startCountdown() {
        if (countDownTimer != null) countDownTimer.cancel();
        // Resend stays off until this timer finishes, whatever an earlier timer left attached.
        tvOTPTimeResend.setOnClickListener(null);
        countDownTimer = new CountDownTimer(TOTAL_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Converts the remaining time to a minutes and seconds label; for 95000 ms left,
                // seconds is 95, minutes 1 and seconds 35, shown as "01:35".
                long seconds = millisUntilFinished / 1000;
                long minutes = seconds / 60;
                seconds = seconds % 60;

                String formattedTime = String.format("%02d:%02d", minutes, seconds);
                tvOTPTimeResend.setText(formattedTime);
            }

            @Override
            public void onFinish() {
                // When the countdown ends the label switches to the resend text and becomes
                // clickable.
                tvOTPTimeResend.setText("Gửi lại OTP");
                tvOTPTimeResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener stays until a resend succeeds and a new timer starts, so a
                        // failed resend can be tried again; the progress dialog blocks taps while
                        // the request runs.
                        sendOTP(phone);
                    }
                });
            }
        }.start();
    }


}
