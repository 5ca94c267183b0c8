/*
 * Binds DHSyncValueService directly through onBind under Robolectric. It checks that the returned
 * sync interface gives the same 32-character letters-and-digits session id on each call and an
 * upload id that counts up from 1.
 */
package com.dh.log.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHSyncValueServiceTest {

    @Test
    public void boundItGivesOneSessionIdAndAnIncreasingUploadId() throws Exception {
        DHSyncValueService service = Robolectric.setupService(DHSyncValueService.class);
        // onBind's result is cast to the sync interface and called in-process, with no service
        // connection.
        ISyncValueInterface sync = (ISyncValueInterface) service.onBind(new Intent());
        String session = sync.getSessionId();
        assertTrue(session, session.matches("[A-Za-z0-9]{32}"));
        assertEquals(session, sync.getSessionId());
        // The first increment returns 1, so the counter starts at 0 for a fresh service.
        assertEquals(1, sync.incrementUploadId());
        assertEquals(2, sync.incrementUploadId());
    }
}
