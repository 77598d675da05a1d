/*
 * Robolectric tests of the test-message screen, opened from the main screen's menu, with two SIMs
 * on subscriptions 1 and 2. The send helper fills the number and text, clicks, checks that the
 * button locks, and waits for the radio of the chosen subscription to receive the multipart
 * message. The tests then fire the sent and delivery PendingIntents that the app gave SmsManager,
 * with chosen result codes. They check the status text after each report and the history row that
 * the main screen's adapter picks up.
 */
package com.example.smspro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;

import com.example.smspro.Device;
import com.example.smspro.R;
import com.example.smspro.datamodel.Sms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendSmsTestActivityTest {
    /**
     * Kept for the whole test because its adapter observes the history that the test screen writes
     * into.
     */
    public MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.ready(null);
        // Built after ready, so the permissions are granted and no request dialog gets in the way.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public SendSmsTestActivity open() {
        shadowOf(main).clickMenuItem(R.id.testSmsMenu);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SendSmsTestActivity.class, intent).setup().get();
    }

    /** Sends through the spinner's SIM and returns what the radio of subscription subId was given. */
    public ShadowSmsManager.TextMultipartParams send(SendSmsTestActivity test, String message, int subId) throws Exception {
        ShadowSmsManager radio = Device.radio(subId);
        // Cleared so that a message from an earlier send on the same subscription cannot satisfy
        // the wait.
        radio.clearLastSentMultipartTextMessageParams();
        test.edtPhoneNumber.setText("0909000111");
        test.edtMessage.setText(message);
        test.btnSendSMS.performClick();
        assertFalse(test.btnSendSMS.isEnabled());
        assertEquals(View.VISIBLE, test.btnCancel.getVisibility());
        // Waits for both the radio call and the status text, so the caller's assertions run only
        // after the send has started.
        Device.waitFor("the send", () -> radio.getLastSentMultipartTextMessageParams() != null
                && test.tvStatus.getText().toString().equals("Đang gửi"));
        return radio.getLastSentMultipartTextMessageParams();
    }

    @Test
    public void testSmsIsSentThroughTheChosenSimAndSavedToHistory() throws Exception {
        SendSmsTestActivity test = open();
        // Opening the screen shows a toast with the number of active SIMs.
        assertEquals("2 SIM đang kích hoạt", ShadowToast.getTextOfLatestToast());
        assertEquals(2, test.spinSelectSim.getCount());
        // Each spinner entry joins the display name and the carrier name.
        assertEquals("SIM 2 Mobifone", test.spinSelectSim.getItemAtPosition(1));
        assertFalse(test.edtMessage.getText().toString().isEmpty());
        // The message field comes prefilled, so it is cleared to reach its check; the phone check
        // runs first.
        test.edtMessage.setText("");
        test.btnSendSMS.performClick();
        assertEquals("Nhập", test.edtPhoneNumber.getError().toString());
        test.edtPhoneNumber.setText("0909000111");
        test.btnSendSMS.performClick();
        assertEquals("Nhập", test.edtMessage.getError().toString());
        assertTrue(test.btnSendSMS.isEnabled());

        // Position 1 is SIM 2, so the radio of subscription 2 should get the message.
        test.spinSelectSim.setSelection(1);
        ShadowSmsManager.TextMultipartParams sent = send(test, "Xin chào", 2);
        assertEquals("0909000111", sent.getDestinationAddress());
        Device.report(sent.getSentIntents(), Activity.RESULT_OK);
        // One sent report moves the status on, and the delivery report then sets the final text.
        assertEquals("Đã gửi", test.tvStatus.getText().toString());
        Device.report(sent.getDeliveryIntents(), Activity.RESULT_OK);
        assertEquals("Đã gửi thành công", test.tvStatus.getText().toString());
        Device.waitFor("the history row", () -> main.adapter.list != null && main.adapter.list.size() == 1
                && main.adapter.list.get(0).getReceivedStatus() == 1);
        Sms row = main.adapter.list.get(0);
        assertEquals("Xin chào", row.getMessage());
        // The row stores 1 although the send went through subscription 2.
        assertEquals(1, row.getSim());
        // Once delivered, the row's sentStatus is -1, the cleared code listed in Sms.
        assertEquals(-1, row.getSentStatus());
        test.btnCancel.performClick();
        assertTrue(test.isFinishing());
    }

    @Test
    public void everyPartReportsBeforeTheStatusChangesAndOneFailedPartFailsTheMessage() throws Exception {
        SendSmsTestActivity test = open();
        // The repeated text is long enough to be split into more than one part, as the next
        // assertion checks.
        ShadowSmsManager.TextMultipartParams sent = send(test, "Tin nhắn dài gửi thử. ".repeat(12), 1);
        int parts = sent.getParts().size();
        assertTrue(parts > 1);
        // Part 0 fails first, yet the status stays on sending while later parts are still pending;
        // it changes only after the last part reports.
        sent.getSentIntents().get(0).send(test, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        for (int i = 1; i < parts; i++) {
            ShadowLooper.idleMainLooper();
            assertEquals("Đang gửi", test.tvStatus.getText().toString());
            sent.getSentIntents().get(i).send(test, Activity.RESULT_OK, null);
        }
        Device.waitFor("the failure", () -> test.tvStatus.getText().toString().equals("Gửi bị lỗi (SentCode: -1)"));

        SendSmsTestActivity second = open();
        sent = send(second, "Tin nhắn dài gửi thử. ".repeat(12), 1);
        // Every sent report is OK, and only the last delivery report fails;
        // RESULT_ERROR_GENERIC_FAILURE is 1, which the status shows as ReceivedCode 1.
        int[] ok = new int[parts];
        Arrays.fill(ok, Activity.RESULT_OK);
        Device.report(sent.getSentIntents(), ok);
        assertEquals("Đã gửi", second.tvStatus.getText().toString());
        ok[parts - 1] = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        Device.report(sent.getDeliveryIntents(), ok);
        assertEquals("Gửi bị lỗi (ReceivedCode: 1)", second.tvStatus.getText().toString());
    }

    @Test
    public void noActiveSimThenOneSimWhoseNameSaysSim2() throws Exception {
        ShadowSubscriptionManager sims = shadowOf(Device.app().getSystemService(SubscriptionManager.class));
        sims.setActiveSubscriptionInfoList(null);
        // Built directly rather than through main's menu; the toast must report 0 SIMs.
        SendSmsTestActivity test = Robolectric.buildActivity(SendSmsTestActivity.class).setup().get();
        assertEquals("0 SIM đang kích hoạt", ShadowToast.getTextOfLatestToast());
        test.edtPhoneNumber.setText("0909000111");
        test.btnSendSMS.performClick();
        assertTrue(test.btnSendSMS.isEnabled());
        // Two toasts in all, the SIM count on opening and one from the send attempt, and the
        // button stays enabled because nothing is sent.
        assertEquals(2, ShadowToast.shownToastCount());

        // The single SIM sits at spinner position 0 but has subscription id 2, so the send must
        // reach the radio of subscription 2.
        sims.setActiveSubscriptionInfoList(new ArrayList<>(List.of(SubscriptionInfoBuilder.newBuilder().setId(2)
                .setSimSlotIndex(1).setDisplayName("SIM 2").setCarrierName("Mobifone").buildSubscriptionInfo())));
        send(open(), "Xin chào", 2);
    }
}
