/*
 * Checks that a call-log restore stops at a record it cannot read and reports the failure. The
 * test writes two records into the app's transferred-content folder and runs the restore. It then
 * reads the Robolectric content resolver's insert log and the RESTORE_DETAILS preferences the
 * restore leaves behind.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.CallLog;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MobileContentTransfer engine = Mct.getInstance().getMobileContentTransfer(app);
    private final SharedPreferences restore = app.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);

    @Test
    public void aRecordTheRestoreCannotReadEndsItWithTheError() throws IOException {
        // The second record has "yesterday" where the first has 1, so the first is expected to be
        // inserted and the second to throw NumberFormatException.
        PeerPhoneStub.content(new File(app.getExternalFilesDir(null), "TransferredContent"),
                "calllogs.sync/c.txt=+1\t1\t10\t1\n+2\tyesterday\t5\t2\n");
        assertFalse(engine.restore());
        assertEquals(CallLog.Calls.CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        // Exactly one insert is expected: the record before the bad one is kept, and the bad
        // record adds nothing.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(1L, restore.getLong("RESTORE_calllogs.sync_COUNT", 0));
        assertEquals("java.lang.NumberFormatException", restore.getString("RESTORE_EXCEPTION", null));
        assertEquals("NO", restore.getString("RESTORE_INPROGRESS", null));
    }
}
