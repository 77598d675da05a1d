package com.example.smspro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.example.smspro.datamodel.SRoom;
import com.example.smspro.utils.SpfData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's and the device's part, through Robolectric's shadows: granted permissions, an active
 * SIM, a validated network, the radio, and WorkManager initialised as the manifest declares.
 */
public final class Device {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh process: the app's per-process singletons start over, and WorkManager starts. */
    public static void start() throws Exception {
        SRoom.INSTANCE = null;
        for (String name : new String[]{"WorkManagerImpl.sDefaultInstance", "WorkManagerImpl.sDelegatedInstance", "AppInitializer.sInstance"}) {
            String[] parts = name.split("\\.");
            Field field = Class.forName((parts[0].startsWith("Work") ? "androidx.work.impl." : "androidx.startup.") + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.smspro.androidx-startup");
    }

    /** Permissions, one SIM with subscription id 1, a validated network and, when makh is given, a saved login. */
    public static void ready(String makh) {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.FOREGROUND_SERVICE);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(new ArrayList<>(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1")
                        .setCarrierName("Viettel").buildSubscriptionInfo())));
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (makh != null) {
            SpfData.setLogin(app(), makh, makh + "@abc");
        }
    }

    /** The radio of subscription 1. */
    public static ShadowSmsManager radio() {
        return shadowOf(app().getSystemService(SmsManager.class).createForSubscriptionId(1));
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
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
