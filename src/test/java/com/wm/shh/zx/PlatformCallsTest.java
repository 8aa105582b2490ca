/*
 * Queries PlatformHelper.jniCall by name and checks its string answers: version parts, channel,
 * flags, resource path, language, property lookup and the camera permission flow. beforeLaunch
 * sets the app's versionName to 3.12, which the version queries split into 3 and 12, with 0 for
 * the build part. An unknown name answers "Miss Match".
 */
package com.wm.shh.zx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.tortatix.zhuxian.permissions.PermissionsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Unity's queries through PlatformHelper.jniCall. */
@RunWith(RobolectricTestRunner.class)
public class PlatformCallsTest extends UnityTestBase {
    @Override
    protected void beforeLaunch() {
        // The package info is changed in place on the application's package manager before the
        // activity is launched.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.tortatix.zhuxian").versionName = "3.12";
    }

    @Test
    public void versionsChannelAndSettings() {
        assertEquals("3", PlatformHelper.jniCall("getGameVersion", ""));
        assertEquals("12", PlatformHelper.jniCall("getProgramVersion", ""));
        // "3.12" has no third part, so the build version is "0".
        assertEquals("0", PlatformHelper.jniCall("getBuildVersion", ""));
        assertEquals("Platform", PlatformHelper.jniCall("getChannelName", ""));
        assertEquals("1", PlatformHelper.jniCall("isEnableUpdate", ""));
        assertEquals(activity.getString(com.tortatix.zhuxian.R.string.getResFolderPath), PlatformHelper.jniCall("getResFolderPath", ""));
        assertEquals("1210", PlatformHelper.jniCall("getRechargeGroup", ""));
        assertEquals("en", PlatformHelper.jniCall("getSystemLanguage", ""));
        assertEquals("Miss Match", PlatformHelper.jniCall("getNothing", ""));
    }

    @Test
    public void getValueReadsTheShippedProperties() {
        assertEquals("en", PlatformHelper.jniCall("getValue", "language"));
        // An empty key answers an empty string.
        assertEquals("", PlatformHelper.jniCall("getValue", ""));
    }

    @Test
    public void cameraPermissionIsAskedThenReported() {
        // Without the permission the check answers "0" and, once the looper runs, adds the
        // permissions fragment; after the grant, the Unity variant answers "1".
        assertEquals("0", PlatformHelper.jniCall("CheckAndRequestCameraPermission", ""));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(PermissionsHelper.FRAGMENT_TAG));
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("1", PlatformHelper.jniCall("UnityCheckAndRequestCameraPermission", ""));
    }
}
