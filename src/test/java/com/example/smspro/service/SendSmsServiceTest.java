/*
 * Drives the SMS sending service end to end under Robolectric. The tests use the main screen's
 * start and stop button, the service built from the intent the activity asked to start,
 * per-subscription shadow radios, and a local server whose request log they search with regular
 * expressions. A test logs in an account through Device.ready, starts the service, and answers the
 * radio by firing the captured PendingIntents. It then waits for the server log, notification or
 * history list to show the outcome. SendSmsService keeps its counter, executor and wait limit in
 * static fields, so counts are relative and stop() waits for the executor to end.
 */
package com.example.smspro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.example.smspro.Device;
import com.example.smspro.R;
import com.example.smspro.activities.LoginActivity;
import com.example.smspro.activities.MainActivity;
import com.example.smspro.datamodel.Sms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SendSmsServiceTest {
    public MainActivity main;
    public ServiceController<SendSmsService> controller;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.server();
        // Clearing both radios means radioSends only sees a message sent after this point.
        Device.radio(1).clearLastSentMultipartTextMessageParams();
        Device.radio(2).clearLastSentMultipartTextMessageParams();
    }

    /** The main screen's start button, then the OS's part: the service starts from the app's intent. */
    public SendSmsService start(String makh) {
        Device.ready(makh);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnServiceStartStop).performClick();
        // Robolectric only records startService calls, so the test takes that intent and builds
        // the service itself, doing the OS's part.
        Intent intent = shadowOf(Device.app()).getNextStartedService();
        // Runs onCreate and then one onStartCommand with flags 0 and start id 1;
        // startAgainBeforeTheStoppedLoopEndsLeavesOneLoop later sends start id 2 to this same
        // controller.
        controller = Robolectric.buildService(SendSmsService.class, intent).create().startCommand(0, 1);
        assertEquals(main.getString(R.string.serviceRunning), status());
        return controller.get();
    }

    public String status() {
        return ((TextView) main.findViewById(R.id.tvServiceStatus)).getText().toString();
    }

    public void stop() throws Exception {
        main.findViewById(R.id.btnServiceStartStop).performClick();
        assertEquals(main.getString(R.string.serviceStopped), status());
        // The status text changes before the sending loop ends, so waiting on the static executor
        // keeps a still running loop from reaching the next test's server or radios.
        Device.waitFor("the service to stop", () -> SendSmsService.executor.isTerminated());
    }

    /** Waits for the message to reach the radio, then reports every part with the given code. */
    public ShadowSmsManager.TextMultipartParams radioSends(int subId, String phone, int resultCode) throws Exception {
        ShadowSmsManager radio = Device.radio(subId);
        Device.waitFor(phone, () -> radio.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
        // Cleared before reporting, so a later call on the same radio waits for the next message
        // instead of returning this one again.
        radio.clearLastSentMultipartTextMessageParams();
        assertEquals(phone, sent.getDestinationAddress());
        for (int i = 0; i < sent.getSentIntents().size(); i++) {
            // Each part of a multipart message carries its own sent intent; firing all of them
            // with the same code plays the radio's report for every part.
            sent.getSentIntents().get(i).send(Device.app(), resultCode, null);
        }
        return sent;
    }

    public void serverRecorded(String makh, String phone, String status) throws Exception {
        // Matches a log line such as "KH03 0901000003 <text> -> Failed"; makh and phone go into
        // the pattern unquoted, so they must hold no regex metacharacters.
        Pattern line = Pattern.compile(makh + " " + phone + " .* -> " + status);
        Device.waitFor(status, () -> line.matcher(Device.serverLog()).find());
    }

    public String notificationText() {
        Notification notification = shadowOf(Device.app().getSystemService(NotificationManager.class))
                .getNotification(SendSmsService.NOTIFY_ID);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void serviceSendsTheServersMessagesAndReportsTheResults() throws Exception {
        // smsSent is static and may already count messages from earlier tests, so the expected
        // texts add to it. For example, with 3 before, the notification reads "Đã gửi 4 SMS" and
        // then "Đã gửi 5 SMS".
        int sentBefore = SendSmsService.smsSent;
        SendSmsService service = start("KH02");
        Notification started = shadowOf(service).getLastForegroundNotification();
        assertEquals(main.getString(R.string.notifyTitleDefault), started.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_sms_service, started.getSmallIcon().getResId());

        // Only the first message also gets a delivery report, fired through the delivery intents
        // that radioSends returned.
        Device.report(radioSends(1, "0901000001", Activity.RESULT_OK).getDeliveryIntents(), Activity.RESULT_OK);
        serverRecorded("KH02", "0901000001", "Success");
        assertEquals("Đã gửi " + (sentBefore + 1) + " SMS", notificationText());
        radioSends(2, "0901000002", Activity.RESULT_OK);
        serverRecorded("KH02", "0901000002", "Success");
        assertEquals("Đã gửi " + (sentBefore + 2) + " SMS", notificationText());

        // The newest message is row 0. Row 1 is the first message, and the wait lasts until its
        // delivery report shows as received status 1.
        Device.waitFor("the history", () -> main.adapter.list != null && main.adapter.list.size() == 2
                && main.adapter.list.get(1).getReceivedStatus() == 1);
        List<Sms> rows = main.adapter.list;
        assertEquals("0901000002", rows.get(0).getPhone());
        assertEquals(1, rows.get(0).getSim());
        assertEquals(1, rows.get(0).getSentStatus());
        assertEquals(1, rows.get(1).getSentStatus());
        stop();
    }

    @Test
    public void failedSentReportIsReportedAsFailed() throws Exception {
        start("KH03");
        // RESULT_ERROR_GENERIC_FAILURE is 1, which the row's error info below shows as "SentCode:
        // 1", with sent status 2.
        radioSends(1, "0901000003", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        serverRecorded("KH03", "0901000003", "Failed");
        Device.waitFor("the failed row", () -> main.adapter.list != null && main.adapter.list.size() == 1
                && main.adapter.list.get(0).getSentStatus() == 2);
        assertEquals("SentCode: 1", main.adapter.list.get(0).getErrorInfo());
        stop();
    }

    @Test
    public void messageNeitherNaNorSendingIsSkipped() throws Exception {
        start("KH04");
        // (?s) lets .* cross line breaks, so this finds two GET requests for KH04 anywhere in the
        // log. The service has polled at least twice, yet the checks below find no recorded status
        // and nothing sent.
        Pattern twoGets = Pattern.compile("(?s)GET \\S+makhachhang=KH04.*GET \\S+makhachhang=KH04");
        Device.waitFor("two polls", () -> twoGets.matcher(Device.serverLog()).find());
        stop();
        assertFalse(Pattern.compile("KH04 0901000004 .* -> ").matcher(Device.serverLog()).find());
        assertNull(Device.radio(1).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void startWithoutLoginAsksToConnect() {
        // With no login, the start button shows the connect dialog instead of asking for the
        // service.
        Device.ready(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnServiceStartStop).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chưa kết nối đến phần mềm", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Confirming the dialog only opens the login screen; no service start was requested.
        assertNull(shadowOf(Device.app()).getNextStartedService());
    }

    @Test
    public void maxTimeWithoutAMessageStopsTheService() throws Exception {
        // commit writes synchronously, so the service started next reads the string "0" as its
        // maxTime.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("maxTime", "0").commit();
        start("KH01");
        Device.waitFor("the timeout", () -> SendSmsService.executor.isTerminated()
                && main.getString(R.string.serviceStopped).equals(status()));
        assertEquals(0, SendSmsService.maxTimeWait);
    }

    @Test
    public void offlinePastTheTimeoutWhileReportingTheResultStopsTheService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("maxTime", "0").commit();
        start("KH05");
        radioSends(1, "0901000005", Activity.RESULT_OK);
        // Clearing the active network after the message reached the radio leaves the service
        // offline while it reports the result; with maxTime 0, the wait below expects the service
        // to stop.
        shadowOf(Device.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Device.waitFor("the timeout", () -> SendSmsService.executor.isTerminated()
                && main.getString(R.string.serviceStopped).equals(status()));
    }

    @Test
    public void startAgainBeforeTheStoppedLoopEndsLeavesOneLoop() throws Exception {
        start("KH01");
        ExecutorService first = SendSmsService.executor;
        // Stop and then start at once, before the first loop has had time to end.
        main.findViewById(R.id.btnServiceStartStop).performClick();
        main.findViewById(R.id.btnServiceStartStop).performClick();
        // Delivers the new start intent to the same service instance, with start id 2.
        controller.withIntent(shadowOf(Device.app()).getNextStartedService()).startCommand(0, 2);
        Device.waitFor("the first loop to end", first::isTerminated);
        // The first executor has ended, while the one now in the static field is a different one
        // that is still running.
        assertFalse(SendSmsService.executor.isTerminated());
        assertEquals(main.getString(R.string.serviceRunning), status());
        stop();
    }
}
