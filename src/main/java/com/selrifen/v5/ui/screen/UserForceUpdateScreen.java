/*
 * Fragment where a logged-in user updates their account. loadData fetches the current profile with
 * the stored access token and fills the username and email fields; the update button sends the
 * username, the email and, only when shouldUpdateInfo is set, a password through
 * NetworkOperator.updateUserInfo. The same flag decides the layout: when set, a password field is
 * shown and required; otherwise a change-password button opens a dialog that sends the old and new
 * passwords through the same call. A successful update saves quick-login data, clears
 * shouldUpdateInfo and firstLogin in the encrypted preferences and finishes the activity. onCreate
 * reads the fragment arguments, so instances are made through NewInstance.
 */
package com.selrifen.v5.ui.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseFragment;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UserForceUpdateScreen extends BaseFragment implements View.OnClickListener {
    private EditText editUserName, editPassword, editEmail;
    private Button btnUpdate, btnClose, btnChangePass;
    private NetworkOperator networkOperator;
    private int firstLogin;
    /**
     * Fetched in initVariables; supplies the language, the quick-login setters and the
     * force-update counter.
     */
    private GamotaPreferencesHelper preferenceHelper;
    private long mLastClickTime = 0L;
    /**
     * Set from the fragment arguments in onCreate; false when the key is absent.
     */
    private boolean isForceUpdate;
    /**
     * Set in onCreateView from shouldUpdateInfo; onClick then refuses to update while the password
     * field is empty.
     */
    private boolean requireUpdatePassword;

    @Override
    public void initVariables() {
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public void loadData() {
        getUserInfo();
    }

    /**
     * Uses the stored access token, or an empty string when none is saved. Only a reply with
     * status true and error_code 0 saves the phone and fills the username and email fields. A null
     * body, any other reply or a parse error leaves the fields unchanged, and failures are only
     * logged.
     */
    private void getUserInfo(){
        String token = encryptedPreferences.getString("accessToken", "");
        networkOperator.getUserInfo(token, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject rawResponse = JsonUtil.getResponseData(response);
                try {
                    if (rawResponse != null) {
                        int errorCode = rawResponse.getInt("error_code");
                        boolean status = rawResponse.getBoolean("status");
                        if (status && errorCode == 0) {
                            JSONObject jData = rawResponse.getJSONObject("data");
                            String email = jData.getString("email");
                            String phone = jData.getString("phone");
                            String userName = jData.getString("username");

                            // The phone is stored but not displayed, because the form has no phone
                            // field.
                            encryptedPreferences.edit().putString("phone", phone).apply();
                            editUserName.setText(userName);
                            editEmail.setText(email);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * The flag travels in the arguments Bundle, so it survives when the system re-creates the
     * fragment, which a constructor parameter would not.
     */
    public static UserForceUpdateScreen NewInstance(boolean isForceUpdate){
        Bundle arg = new Bundle();
        arg.putBoolean("isForceUpdate", isForceUpdate);
        UserForceUpdateScreen fragment;
        fragment = new UserForceUpdateScreen();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment was built through NewInstance.
        isForceUpdate = getArguments().getBoolean("isForceUpdate", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_info, container, false);
        ButterKnife.bind(this, mParent);
        editUserName = ButterKnife.findById(mParent,  R.id.com_gamota_editUserName);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_edit_password);
        editEmail = ButterKnife.findById(mParent, R.id.com_gamota_editEmail);
        btnUpdate = ButterKnife.findById(mParent, R.id.com_gamota_btn_update);
        btnChangePass = ButterKnife.findById(mParent,R.id.com_gamota_btn_change_pass);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_button_close);
        // All three buttons start out routed to this fragment's onClick; the change-password
        // listener is replaced below when that button is shown.
        btnClose.setOnClickListener(this);
        btnChangePass.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        if (firstLogin == 1)
            editUserName.setEnabled(true);

        else
            editUserName.setEnabled(true);
        // shouldUpdateInfo true shows the password field, makes it mandatory and hides
        // change-password. False hides the field and offers the change-password dialog instead.
        if(encryptedPreferences.getBoolean("shouldUpdateInfo", false)){
            editPassword.setVisibility(View.VISIBLE);
            btnChangePass.setVisibility(View.GONE);
            requireUpdatePassword = true;
        }else{
            editPassword.setVisibility(View.GONE);
            requireUpdatePassword = false;
            btnChangePass.setVisibility(View.VISIBLE);
            // Replaces the earlier listener, so a tap opens the dialog and never reaches onClick.
            btnChangePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangePass();
                }
            });
        }
        setLanguage(preferenceHelper.getLang());
        return mParent;
    }

    /**
     * Builds a dialog with old and new password fields. Its button needs both fields non-empty;
     * then the new password goes into the JSON body and the old one as a separate argument to
     * updateUserInfo. The server's message is shown as a toast, and nothing here closes the
     * dialog.
     */
    private void showChangePass()
    {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.com_gamota_layout_change_pass, null);
        final EditText editOldPass  = dialogView.findViewById(R.id.com_gamota_edit_old_pass);
        final EditText editNewPass  = dialogView.findViewById(R.id.com_gamota_edit_new_pass);
        Button btnUpdate = dialogView.findViewById(R.id.com_gamota_btn_update);
        // One progress dialog for each opening of the change-password dialog, reused on every tap
        // of its button.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(editOldPass.getText().toString())) {
                    showErrorDefault();
                } else if (TextUtils.isEmpty(editNewPass.getText().toString())) {
                    showErrorDefault();
                } else {
                    progressDialog.show();

                    // For example, a new password "abc123" gives the body {"password":"abc123"}.
                    JSONObject params = new JSONObject();
                    try {
                        params.put("password", editNewPass.getText().toString());


                        networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""), params.toString(), editOldPass.getText().toString(), new CancelableCallback<ResponseBody>() {
                            @Override
                            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                                progressDialog.dismiss();
                                JSONObject body = JsonUtil.getResponseData(response);
                                if (body != null) {
                                    try {
                                        // These values are read but unused; a missing key throws
                                        // and shows the default error, and otherwise the message
                                        // is shown whatever the outcome.
                                        body.getInt("error_code");
                                        body.getBoolean("status");
                                        Toast.makeText(mContext, body.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        showErrorDefault();
                                    }
                                }

                            }

                            @Override
                            public void onFailure(Throwable error) {
                                progressDialog.dismiss();
                                error.printStackTrace();
                                showErrorDefault();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        new AlertDialog.Builder(mContext).setView(dialogView).show();
    }
    /**
     * When requireUpdatePassword is set, the password must be non-empty; otherwise
     * currentPasswordInput stays null and is left out of the request. Email must be non-empty in
     * both modes. Close finishes the host activity.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.com_gamota_btn_update) {
            String currentPasswordInput = null;
            if(requireUpdatePassword){
                if(TextUtils.isEmpty(editPassword.getText().toString())){
                    ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(mContext, R.string.password_please_input));

                    return;
                }else{
                    currentPasswordInput = editPassword.getText().toString();
                }
            }

            if(TextUtils.isEmpty(editEmail.getText().toString())){
                ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(mContext, R.string.email_empty));
                return;
            }

            updateUserInfo(currentPasswordInput);
        } else if (viewId == R.id.com_gamota_button_close) {
            getActivity().finish();
        }
    }

    /**
     * Builds the JSON body from the email, the optional password and the username, checks username
     * and email again, and then sends it. For example, with email and username filled and password
     * null, the body holds only the email and username keys.
     */
    private void updateUserInfo(String password) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        // The dialog appears before validation, so each early return below must dismiss it.
        progressDialog.show();
        String eMail = editEmail.getText().toString();
        JSONObject params = new JSONObject();
        try {
            if (!TextUtils.isEmpty(eMail)) {
                params.put("email", eMail);
            }
            if (!TextUtils.isEmpty("")) {
                params.put("phone", "");
            }
            if (password != null) {
                params.put("password", password);
            }
            if(TextUtils.isEmpty(editUserName.getText().toString()))
            {
                progressDialog.dismiss();
                ErrorNotifier.showErrorToast(mContext, "Tên đăng nhập không được để trống");
                return ;
            }else if(TextUtils.isEmpty(editEmail.getText().toString()))
            {
                progressDialog.dismiss();
                ErrorNotifier.showErrorToast(mContext, "Email không được để trống");
                return;
            }else {
                params.put("username", editUserName.getText().toString());
            }
            // The third argument is null, so unlike the change-password dialog no old password is
            // sent.
            networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""), params.toString(),null, new CancelableCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    progressDialog.dismiss();
                    JSONObject body = JsonUtil.getResponseData(response);
                    if (body != null) {
                        try {
                            // Set to 5 for any parseable reply, before status is checked.
                            preferenceHelper.setForceUpdateInfoQuickLogin(5);

                            int errorCode = body.getInt("error_code");
                            boolean status = body.getBoolean("status");
                            // The server's message is shown on both success and failure; only
                            // status true with error_code 0 goes on to save and close.
                            Toast.makeText(mContext, body.getString("message"), Toast.LENGTH_SHORT).show();
                            if (status && errorCode == 0) {

                                // The saved quick-login credentials are read from the form fields,
                                // not from the response; the password only when one was sent.
                                preferenceHelper.setQuickLoginUsername(editUserName.getText().toString());
                                // The quick-login password is updated only when one was sent;
                                // otherwise the stored one stays as it was.
                                if (password != null) preferenceHelper.setQuickLoginPassword(password);
                                // Clearing shouldUpdateInfo means the next visit shows the
                                // change-password button instead of the required password field.
                                encryptedPreferences
                                        .edit()
                                        .putBoolean("shouldUpdateInfo", false)
                                    .putInt("firstLogin", 0)
                                    .putString("loginType", "login_appota")
                                    .putString("userName", editUserName.getText().toString())
                                        .apply();

                                if (mContext != null)
                                    getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorDefault();
                        }
                    } else {
                        // A null body counts as a failure here, whereas getUserInfo ignores it
                        // silently.
                        showErrorDefault();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    showErrorDefault();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed fallback text for transport failures, unparseable replies and empty fields in the
     * change-password dialog.
     */
    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

}
