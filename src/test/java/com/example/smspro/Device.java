package com.example.smspro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.example.smspro.datamodel.SRoom;
import com.example.smspro.datamodel.Sms;
import com.example.smspro.utils.SpfData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's and the device's part, through Robolectric's shadows: granted permissions, active
 * SIMs, a validated network, the radio, and WorkManager initialised as the manifest declares.
 */
public final class Device {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh process: the app's per-process singletons start over, and WorkManager starts. */
    public static void start() throws Exception {
        // The database file can outlive a test under Robolectric: delete it.
        SRoom db = SRoom.getDatabase(app());
        // Read the path before close; getWritableDatabase also opens the file if the database was
        // never used.
        String path = db.getOpenHelper().getWritableDatabase().getPath();
        db.close();
        // Cleared so the next getDatabase builds a new database instead of returning the closed
        // one.
        SRoom.INSTANCE = null;
        SQLiteDatabase.deleteDatabase(new File(path));
        // WorkManager and the startup initializer keep static singletons; clearing them lets
        // InitializationProvider below initialise them again as at process start.
        for (String name : new String[]{"androidx.work.impl.WorkManagerImpl.sDefaultInstance",
                "androidx.work.impl.WorkManagerImpl.sDelegatedInstance", "androidx.startup.AppInitializer.sInstance"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // The authority is the package name plus ".androidx-startup", as the manifest declares the
        // provider.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.smspro.androidx-startup");
    }

    public static final File LOG = new File("target/server-stub.log");
    public static Process server;

    static {
        // Runs when the class loads, so the log starts empty and then collects every server
        // started afterwards.
        LOG.delete();
    }

    /** Starts the server stand-in once per test JVM; its log is target/server-stub.log. */
    public static void server() throws Exception {
        // Tests share one process; a test that stops it must set server back to null to get a new
        // one.
        if (server == null) {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServerStub.java",
                    "stubs/accounts.tsv", "stubs/stub.p12", "stubpass").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Ready once something accepts on loopback port 443; otherwise the test fails after 30
            // s.
            waitFor("the server stand-in", () -> {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    public static String serverLog() {
        try {
            return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An absent log reads as empty, so contains checks fail instead of throwing.
            return "";
        }
    }

    /** Permissions, two SIMs with subscription ids 1 and 2, a validated network and, when makh is given, a saved login. */
    public static void ready(String makh) {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.FOREGROUND_SERVICE);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(new ArrayList<>(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1")
                        .setCarrierName("Viettel").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("SIM 2")
                        .setCarrierName("Mobifone").buildSubscriptionInfo())));
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Set on the active network, so code asking about the active network sees a validated
        // internet connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The code is makh + "@abc", the form that LoginActivityTest's checks accept.
        if (makh != null) {
            SpfData.setLogin(app(), makh, makh + "@abc");
        }
    }

    /** Rows written into the history as the app writes them, off the main thread. */
    public static void history(Sms... rows) throws InterruptedException {
        // Room refuses queries on the main thread, so the inserts use their own thread; join makes
        // the rows present before the caller goes on.
        Thread writer = new Thread(() -> {
            for (Sms row : rows) {
                SRoom.getDatabase(app()).getDao().insert(row);
            }
        });
        writer.start();
        writer.join();
    }

    public static Sms row(String phone, int sim, int sentStatus, int receivedStatus, String errorInfo) {
        Sms sms = new Sms("Tin " + phone, phone);
        sms.setSendingTime(1700000000000L);
        sms.setSim(sim);
        sms.setSentStatus(sentStatus);
        sms.setReceivedStatus(receivedStatus);
        sms.setErrorInfo(errorInfo);
        return sms;
    }

    /** The radio of a subscription. */
    public static ShadowSmsManager radio(int subId) {
        return shadowOf(app().getSystemService(SmsManager.class).createForSubscriptionId(subId));
    }

    /** The radio's reports, fired from the PendingIntents that the app handed to SmsManager. */
    public static void report(List<PendingIntent> intents, int... resultCodes) throws Exception {
        // resultCodes needs at least intents.size() entries, one per intent in order.
        for (int i = 0; i < intents.size(); i++) {
            intents.get(i).send(app(), resultCodes[i], null);
            // Idled after each send so the app handles every report before the next one.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s, idling the main looper each time so posted work such
        // as LiveData updates runs.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The text of the snackbar shown in the activity, or null. */
    public static String snackbar(Activity activity) {
        View text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
