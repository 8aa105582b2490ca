/*
 * Checks how NetworkOperator hands back answers. An HTTP error response still goes to onSuccess
 * with its status and JSON body, while an unreachable server goes to onFailure. Requests go to a
 * local SdkServer that the test starts and later stops.
 */
package com.selrifen.v5.network;

import static com.selrifen.v5.ui.screen.ScreenTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.stub.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class NetworkOperatorTest {
    /**
     * Set by the callback; waitForAnswer polls until either one is filled.
     */
    private Response<ResponseBody> reply;
    private Throwable failure;

    private final CancelableCallback<ResponseBody> callback = new CancelableCallback<ResponseBody>() {
        @Override
        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            reply = response;
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
        }
    };

    private void waitForAnswer() throws Exception {
        waitFor(() -> reply != null || failure != null);
    }

    @Test
    public void anExpiredSessionReachesTheScreensAsJsonAndADeadServerAsFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkServer server = new SdkServer("zhuxian-dev-key").start();
        // The default domain is pointed at the local server before the operator is initialised for
        // this application.
        GamotaPreferencesHelper.getInstance().init(app).setDefaultDomain(server.getBaseUrl());
        NetworkOperator operator = NetworkOperator.getInstance().init(app);

        // An expired session: HTTP 401 whose body carries error_code 401 (UserProfileScreen logs out on it).
        operator.getUserInfo("expired", callback);
        waitForAnswer();
        // The 401 arrives through onSuccess, so the status and error_code must be read from the
        // response itself.
        assertEquals(401, reply.code());
        assertEquals(401, JsonUtil.getResponseData(reply).getInt("error_code"));

        // No server at the address: onFailure, no reply.
        server.stop();
        // reply is cleared and failure is still null, so the wait below ends only on the second
        // call's answer.
        reply = null;
        operator.getInboxList(1, callback);
        waitForAnswer();
        assertNull(reply);
        assertNotNull(failure);
    }
}
