/*
 * Robolectric tests of the main screen, each run after Device.start resets the database and
 * WorkManager. They cover the first launch's permission dialog and the restart after a full grant,
 * and cancelling or denying that dialog. They also cover reconnecting with a saved login and
 * storing the SIM list, clearing the history behind a confirmation, editing maxTime in the
 * settings screen, and the contact link. The history reaches the adapter asynchronously from Room,
 * so the tests poll main.adapter.list with Device.waitFor before reading it.
 */
package com.example.smspro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smspro.Device;
import com.example.smspro.R;
import com.example.smspro.utils.SendSMS;
import com.example.smspro.utils.SpfData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Device.start();
    }

    @Test
    public void launchAsksForPermissionsThenShowsTheStoppedServiceAndEmptyHistory() throws Exception {
        // Device.ready is not called yet, so permissions are missing and the launch shows the
        // request dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cấp quyền", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts the permission request; idling the looper lets it reach the shadow so
        // getLastRequestedPermission is set.
        shadowOf(activity.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every entry of MainActivity.permissions goes out in one request.
        assertEquals(MainActivity.permissions.size(), request.requestedPermissions.length);
        // ready runs before the result is delivered so the relaunched screen finds the permissions
        // granted and the SIMs in place.
        Device.ready(null);
        // A new int[] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this reports
        // every permission granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // After a full grant the activity finishes and starts itself again, so setup reruns with
        // the permissions in place.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Reset so getLatestDialog only sees dialogs shown by the second launch.
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // The second launch must leave night mode off, store the default maxTime "30", and show
        // the stopped service with the start icon.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(main).getString("maxTime", null));
        assertEquals(main.getString(R.string.serviceStopped), ((TextView) main.findViewById(R.id.tvServiceStatus)).getText().toString());
        ImageButton startStop = main.findViewById(R.id.btnServiceStartStop);
        assertEquals(R.drawable.ic_start_service_48, shadowOf(startStop.getDrawable()).getCreatedFromResId());
        RecyclerView list = main.findViewById(R.id.recyclerview);
        Device.waitFor("the history", () -> main.adapter.list != null);
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(5, menu.size());
        // With an empty history the first child is the header row, which carries the empty-list
        // text.
        TextView header = list.getChildAt(0).findViewById(R.id.tvMessageItemHeader);
        assertEquals(main.getString(R.string.emptylist), header.getText().toString());
    }

    @Test
    public void cancelOrDenialOfThePermissionsShowsTheMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling the dialog, rather than pressing a button, must still show the message.
        dialog.cancel();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.notPermissionToast), Device.snackbar(activity));

        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(denied.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Denying only the first permission is enough to keep the activity open and show the
        // message.
        results[0] = PackageManager.PERMISSION_DENIED;
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(denied.getMainLooper()).idle();
        assertFalse(denied.isFinishing());
        assertEquals(denied.getString(R.string.notPermissionToast), Device.snackbar(denied));
    }

    @Test
    public void launchWithASavedLoginStoresTheSimsAndReconnects() throws Exception {
        // A running server and the saved login "KH01" let the launch reconnect without user input.
        Device.server();
        Device.ready("KH01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor("Đã kết nối", () -> "Đã kết nối".equals(Device.snackbar(main)));
        // After the launch the stored SIM list matches the active one, so simIsChanged reports
        // false.
        assertFalse(SpfData.simIsChanged(main, SendSMS.getSubManager(main).getActiveSubscriptionInfoList()));

        // With the changed code, the reconnect on the next launch must end with the 500 status
        // text in the snackbar.
        SpfData.setLogin(main, "KH01", "KH01@old");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor("Lỗi kết nối 500", () -> "Lỗi kết nối 500".equals(Device.snackbar(again)));
    }

    @Test
    public void deleteHistoryAfterConfirmationThenEmptyListMessage() throws Exception {
        Device.ready(null);
        // Two rows: one sent and delivered, and one that failed to send, never got a delivery
        // report, and carries errorInfo "SentCode: 1".
        Device.history(Device.row("0900000001", 0, 1, 1, null), Device.row("0900000002", 0, 2, -1, "SentCode: 1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor("the history", () -> main.adapter.list != null && main.adapter.list.size() == 2);
        shadowOf(main).clickMenuItem(R.id.deleteList);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Xóa lịch sử gửi tin nhắn", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting runs on the Repository executor, so the empty list arrives later through
        // LiveData.
        Device.waitFor("the empty history", () -> main.adapter.list.isEmpty());
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The RecyclerView lays out the header as its single child only after the adapter updates.
        Device.waitFor("the empty header", () -> list.getChildCount() == 1);
        assertEquals(main.getString(R.string.emptylist),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvMessageItemHeader)).getText().toString());
        // The header hides its phone field when the list is empty.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.tvPhoneItemHeader).getVisibility());

        // A second delete on an empty list must show a snackbar; the latest dialog is still the
        // first one, so no new dialog opened.
        shadowOf(main).clickMenuItem(R.id.deleteList);
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Danh sách trống", Device.snackbar(main));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsScreenStoresMaxTime() {
        Device.ready(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The only fragment is the SettingsFragment that SettingsActivity adds in onCreate.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        EditTextPreference maxTime = fragment.findPreference("maxTime");
        // The summary shows the "30" stored by the launch defaults.
        assertEquals("30", maxTime.getSummary().toString());
        maxTime.performClick();
        shadowOf(settings.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(settings.getMainLooper()).idle();
        // The new value lands in the same default shared preferences the main screen wrote its
        // defaults to.
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(main).getString("maxTime", null));
    }

    @Test
    public void contactOpensTheVendorSite() {
        // Device.ready is not called: the contact link needs neither permissions nor SIMs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.contact);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor-site.example", intent.getDataString());
    }
}
