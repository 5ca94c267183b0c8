/*
 * Robolectric tests for AlertDialogFragment. Each test builds a fragment through its chained
 * setters and shows it in a fresh Activity through show. It then reads the dialog's views by
 * resource ID and clicks its buttons. Every click listener appends its which code to the shared
 * clicks list, so a test can check both which button codes arrived and in what order.
 */
package com.dh.platform.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixdenex.bbqq.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    /**
     * Filled only by the click listeners. JUnit creates a new test instance for each test method,
     * so every test starts with this list empty.
     */
    private final List<Integer> clicks = new ArrayList<>();

    private Dialog show(AlertDialogFragment fragment) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        fragment.showInActivity(activity);
        // Idling the main looper runs the work queued on it, so the dialog exists before getDialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTitleHtmlMessageBothButtonsAndReportsWhich() {
        Dialog dialog = show(new AlertDialogFragment().setTitleAndMessage("Title", "<b>Bold</b> text")
                .setButtons("Yes", "No", (d, which) -> clicks.add(which)));
        assertEquals("Title", text(dialog, R.id.dh_dialog_alert_title));
        // The message is passed as HTML, yet the view shows "Bold text". The markup is rendered,
        // not shown as literal tags.
        assertEquals("Bold text", text(dialog, R.id.dh_dialog_alert_message));
        assertEquals("Yes", text(dialog, R.id.dh_dialog_alert_positive));
        assertEquals("No", text(dialog, R.id.dh_dialog_alert_negative));
        // With both buttons given, the separator view between them is visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dh_dialog_alert_span).getVisibility());
        dialog.findViewById(R.id.dh_dialog_alert_positive).performClick();
        dialog.findViewById(R.id.dh_dialog_alert_negative).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks);
    }

    @Test
    public void oneButtonWithoutTextHidesItAndTheSeparator() {
        // Only a positive button is set, so the test expects the negative button and the separator
        // to be GONE while the positive button stays VISIBLE.
        Dialog dialog = show(new AlertDialogFragment().setMessage("Only")
                .setPositiveButton("OK", (d, which) -> clicks.add(which)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dh_dialog_alert_positive).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dh_dialog_alert_negative).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dh_dialog_alert_span).getVisibility());
        dialog.findViewById(R.id.dh_dialog_alert_positive).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
    }
}
