/*
 * A Robolectric test that looking up a string resource by name gives an empty string for an
 * unknown name and the resource's value for a known one.
 */
package com.tortatix.zhuxian;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResUtilitiesTest {
    @Test
    public void aMissingNameGivesEmptyText() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", ResUtilities.GetResStringByName(context, "no_such_string"));
        assertEquals("Zhuxian", ResUtilities.GetResStringByName(context, "app_name"));
    }
}
