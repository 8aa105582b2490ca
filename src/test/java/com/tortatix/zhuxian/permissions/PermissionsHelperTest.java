package com.tortatix.zhuxian.permissions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {
    private final List<Boolean> answers = new ArrayList<>();

    @Test
    public void grantedAnswersTrueAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionsHelper.getInstance().request(activity, PermissionsInit.getMicPermissionRequset()).subscribe(answers::add);
        assertEquals(1, answers.size());
        assertEquals(Boolean.TRUE, answers.get(0));
    }

    @Test
    public void deniedAnswersFalseAfterTheUserSaysNo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity).denyPermissions(Manifest.permission.CAMERA);
        PermissionsHelper.getInstance().request(activity, PermissionsInit.getCameraPermissionRequset()).subscribe(answers::add);
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().findFragmentByTag(PermissionsHelper.FRAGMENT_TAG)
                .onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, answers.size());
        assertEquals(Boolean.FALSE, answers.get(0));
    }
}
