/*
 * Robolectric tests of the connect screen, reached through the main screen's menu. Each test
 * starts from a fresh database and WorkManager, a running server process, granted permissions, two
 * SIMs and no saved login. The connect helper types the credentials and clicks, checks that the
 * button locks and that cancel appears, then polls until the status text matches. The cases cover
 * success and the saved login, a device without SIMs, the order of field checks, wrong
 * credentials, an unreachable server, a queued work item that fails, and the help link.
 */
package com.example.smspro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.example.smspro.Device;
import com.example.smspro.R;
import com.example.smspro.utils.SpfData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        // start runs first because it resets the database and WorkManager singletons; ready(null)
        // then sets up the device without writing a login.
        Device.start();
        Device.server();
        Device.ready(null);
    }

    /** The connect screen as the main screen's menu opens it. */
    public LoginActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.ketNoiMenu);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent the menu click produced, so any extras the main
        // screen adds reach LoginActivity.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    public void connect(LoginActivity login, String makh, String code, String expected) throws Exception {
        login.edtMaKH.setText(makh);
        login.edtCode.setText(code);
        login.btnLogin.performClick();
        // Checked right after the click, before any looper idling, so the click handler must lock
        // the button and show cancel synchronously.
        assertFalse(login.btnLogin.isEnabled());
        assertEquals(View.VISIBLE, login.btnCancel.getVisibility());
        Device.waitFor(expected, () -> login.tvStatus.getText().toString().equals(expected));
    }

    @Test
    public void connectRegistersWithTheServerAndSavesTheLogin() throws Exception {
        LoginActivity login = open();
        login.edtMaKH.setText("KH01");
        // Focusing the code field prefills it with the customer code plus "@", turning "KH01" into
        // "KH01@".
        login.edtCode.requestFocus();
        assertEquals("KH01@", login.edtCode.getText().toString());
        connect(login, "KH01", "KH01@abc", "Kết nối thành công");
        assertEquals("KH01", SpfData.getMaKH(login));
        assertEquals("KH01@abc", SpfData.getCode(login));
        // The server log must show that registration carried both SIMs' count and carrier names.
        assertTrue(Device.serverLog().contains("registered KH01: 2 SIM (Viettel|Mobifone)"));

        // A second open must refill both fields from the saved login.
        LoginActivity again = open();
        assertEquals("KH01", again.edtMaKH.getText().toString());
        assertEquals("KH01@abc", again.edtCode.getText().toString());
        again.btnCancel.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void connectWithoutAnActiveSim() throws Exception {
        // A null list gives a device with no active subscription; the login still succeeds and
        // registers 0 SIMs.
        shadowOf(Device.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        connect(open(), "KH01", "KH01@abc", "Kết nối thành công");
        assertTrue(Device.serverLog().contains("registered KH01: 0 SIM () "));
    }

    @Test
    public void fieldChecksRunInOrder() {
        LoginActivity login = open();
        // Each row holds the customer code, the code, the expected error and the field that shows
        // it. The four rows are an empty customer code, an empty code, a code without "@", and a
        // code whose prefix differs, so each row fails exactly one check.
        String[][] cases = {{"", "KH01@abc", "Nhập", "makh"}, {"KH01", "", "Nhập", "code"},
                {"KH01", "KH01abc", "Định dạng *@*", "code"}, {"KH01", "KH02@abc", "Không khớp", "code"}};
        for (String[] c : cases) {
            // Errors are cleared first so a leftover error from the previous row cannot satisfy
            // the assertion.
            login.edtMaKH.setError(null);
            login.edtCode.setError(null);
            login.edtMaKH.setText(c[0]);
            login.edtCode.setText(c[1]);
            login.btnLogin.performClick();
            TextView field = c[3].equals("makh") ? login.edtMaKH : login.edtCode;
            assertEquals(c[2], field.getError().toString());
            assertTrue(login.btnLogin.isEnabled());
        }
        // No row gets past the field checks, so no login is saved.
        assertNull(SpfData.getMaKH(login));
    }

    @Test
    public void wrongLoginUnreachableServerAndOtherCodes() throws Exception {
        LoginActivity login = open();
        connect(login, "KH01", "KH01@wrong", "Thông tin không đúng");
        assertTrue(login.btnLogin.isEnabled());
        assertNull(SpfData.getMaKH(login));

        // The process is destroyed and awaited so port 443 is free before the next connect;
        // nulling the field lets Device.server start a new one.
        Device.server.destroy();
        Device.server.waitFor();
        Device.server = null;
        try {
            connect(login, "KH01", "KH01@abc", "Lỗi kết nối");
        } finally {
            // The restart sits in finally so a timeout here does not leave later tests without a
            // server.
            Device.server();
        }
        assertNull(SpfData.getMaKH(login));

        // Offline, the work waits; it then ends as if the server had answered 404.
        shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login.edtCode.setText("KH01@abc");
        login.btnLogin.performClick();
        // The queued login is the work item still ENQUEUED under the "LoginActivity" tag.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(login);
        String id = workManager.getWorkInfosByTag("LoginActivity").get().stream()
                .filter(info -> info.getState() == WorkInfo.State.ENQUEUED).findFirst().get().getId().toString();
        // The output and the FAILED state are written on another thread because Room refuses the
        // main thread.
        Thread server = new Thread(() -> {
            workManager.getWorkDatabase().workSpecDao().setOutput(id, new Data.Builder().putInt("rpcode", 404).build());
            workManager.getWorkDatabase().workSpecDao().setState(WorkInfo.State.FAILED, id);
        });
        server.start();
        server.join();
        // The expected text carries the 404 written into the work output, so the screen builds its
        // status from the failed work's data.
        Device.waitFor("Lỗi kết nối 404", () -> login.tvStatus.getText().toString().equals("Lỗi kết nối 404"));
    }

    @Test
    public void helpLinkOpensTheGuide() {
        LoginActivity login = open();
        login.huongDanKetNoi(null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the prefix of the guide address is checked.
        assertTrue(intent.getDataString().startsWith("https://vendor-site.example/huong-dan-ket-noi"));
    }
}
