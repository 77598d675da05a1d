/*
 * JUnit entry that runs the app inside Robolectric. It starts the server process, initialises
 * androidx.startup, and launches the package's launch activity. It then prints the title, the
 * service status, the first history row and any dialog that is showing.
 */
package com.example.smspro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: Robolectric is the host. It creates the manifest's InitializationProvider
 * as the OS would, launches the app as its launcher icon does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Device.server();
        // The provider is created by hand, as the OS would at process start, so startup
        // initialisers such as WorkManager run before the activity.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.smspro.androidx-startup");
        // The activity class is read from the launch intent, so the manifest's launcher entry
        // decides which screen opens.
        Intent intent = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.tvServiceStatus)).getText());
        // Child 0 is read unconditionally: with an empty history it is the header row showing the
        // empty-list text.
        System.out.println("List: " + ((TextView) list.getChildAt(0).findViewById(R.id.tvMessageItemHeader)).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + title.getText() + " / " + message.getText()
                    + " [" + ((TextView) dialog.findViewById(android.R.id.button1)).getText() + "]");
        }
    }
}
