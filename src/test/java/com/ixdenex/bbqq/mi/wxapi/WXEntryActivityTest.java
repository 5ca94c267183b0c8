/*
 * Builds WXEntryActivity with a command-type extra of 2 and runs it through setup. The activity
 * must already be finishing by then, while its intent still carries the extra with the value 2.
 */
package com.ixdenex.bbqq.mi.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void takesTheWeChatIntentAndFinishes() {
        Intent intent = new Intent().putExtra("_wxapi_command_type", 2);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(2, activity.getIntent().getIntExtra("_wxapi_command_type", 0));
    }
}
