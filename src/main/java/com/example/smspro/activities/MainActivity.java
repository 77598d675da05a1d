/*
 * Main screen that lists the sent-SMS history from SViewModel, starts and stops the foreground
 * SendSmsService, and reconnects to the server on launch. onCreate runs in a fixed order. The
 * permission request builds the static permission list that checkPermission loops over. The view
 * model setup publishes the static repository that other screens use. If permissions, a SIM and
 * validated internet are all present, it records SIM changes and, when a login is saved, enqueues
 * FirstConnect work tagged "MainActivity". Menu actions and the start button repeat the
 * permission, SIM, network and login checks before acting, and onDestroy cancels the tagged work.
 */
package com.example.smspro.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.smspro.R;
import com.example.smspro.activities.adapters.SmsListAdapter;
import com.example.smspro.datamodel.Repository;
import com.example.smspro.datamodel.SViewModel;
import com.example.smspro.service.SendSmsService;
import com.example.smspro.utils.ConnectInfo;
import com.example.smspro.utils.FirstConnect;
import com.example.smspro.utils.SendSMS;
import com.example.smspro.utils.SpfData;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in initViewModel and read by LoginActivity and the SendSMS instances built here.
     * Each new MainActivity overwrites it.
     */
    public static Repository repository;
    /**
     * Built once per process by requestPermission. checkPermission loops over it, so
     * requestPermission must run first.
     */
    public static ArrayList<String> permissions;
    public WorkManager workManager;
    public ConnectivityManager connectivityManager;
    public SViewModel viewModel;
    public SmsListAdapter adapter;
    /**
     * This is registered as a field initializer because the Activity Result API requires
     * registration before the activity is started.
     */
    public final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), resultMap -> {
                // If any permission is denied, only a message is shown. If all are granted, the
                // activity restarts so onCreate repeats its checks with the new permissions.
                if (resultMap.containsValue(false)) {
                    snackbar(R.string.notPermissionToast, Snackbar.LENGTH_LONG);
                } else {
                    restartActivity();
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setNightModeNo();
        // Must come before the checkPermission call below, because it creates the permission list.
        requestPermission();
        initRecyclerView();
        initViewModel();
        initService();
        applySettings();
        // The && short-circuits, so the network check and its snackbar only run when permissions
        // and a SIM are present.
        if (checkPermission(false) && checkSim() && isNetworkAvailable(true)) {
            connectAndUpdateSimInfo();
        }
    }

    public final void applySettings(){
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
    }

    public final void connectAndUpdateSimInfo() {
        // WorkManager is created lazily, and only here. connectToServer is only called below, so
        // it always finds workManager set.
        if (workManager == null) {
            workManager = WorkManager.getInstance(this);
            workManager.pruneWork();
        }
        SubscriptionManager subManager = SendSMS.getSubManager(this);
        List<SubscriptionInfo> sList = subManager.getActiveSubscriptionInfoList();
        // On the first run the SIM list is stored. After that it is overwritten only when SpfData
        // reports a change.
        if (SpfData.lastSimIsNull(this)) {
            SpfData.setLastSimInfo(this, sList);
        } else if (SpfData.simIsChanged(this, sList)) {
            SpfData.setLastSimInfo(this, sList);
            Log.d("ABC", "Sim đã cập nhật");
        }
        // Without a saved login from LoginActivity, nothing connects to the server.
        if (SpfData.isLogin(this)) {
            connectToServer(sList);
        }
    }

    public final boolean isNetworkAvailable(boolean showSnackbar) {
        // On API 23 and up, the network must report both INTERNET and VALIDATED, so a Wi-Fi
        // network that has not passed validation counts as unavailable. Older versions only check
        // isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager == null) {
                connectivityManager = getSystemService(ConnectivityManager.class);
            }
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null)
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        return true;
                    }
            }
        } else {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isConnected()) {
                return true;
            }
        }
        // Reached only when neither branch returned true.
        if (showSnackbar) {
            snackbar("Chưa kết nối Internet ", Snackbar.LENGTH_LONG);
        }
        return false;
    }

    public final boolean checkSim() {
        try {
            SendSMS sendSMS = new SendSMS(this, repository);
            // A count of zero and any exception thrown while counting are both reported as no SIM.
            if (sendSMS.getSimCount() != 0) {
                return true;
            } else {
                snackbar("Chưa gắn sim", Snackbar.LENGTH_LONG);
            }
        } catch (Exception e) {
            snackbar("Chưa gắn sim", Snackbar.LENGTH_LONG);
            Log.d("ABC", e.toString());
        }
        return false;
    }

    public final void connectToServer(List<SubscriptionInfo> subscriptionInfoList) {
        // This SendSMS gets the current subscription list, unlike the two-argument form used in
        // checkSim and LoginActivity.
        SendSMS sendSMS = new SendSMS(this, repository, subscriptionInfoList);
        ConnectInfo connectInfo = new ConnectInfo(this, sendSMS);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest fcWorkRequest =
                new OneTimeWorkRequest.Builder(FirstConnect.class)
                        .setConstraints(constraints)
                        .addTag("MainActivity")
                        .build();
        // This writes the same static field that LoginActivity sets, so the most recent caller's
        // ConnectInfo is the one in it.
        FirstConnect.connectInfo = connectInfo;
        workManager.getWorkInfoByIdLiveData(fcWorkRequest.getId())
                .observe(this, workInfo -> {
                    if (workInfo == null) {
                        return;
                    } else if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        snackbar("Đã kết nối", Snackbar.LENGTH_LONG);
                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        // Unlike LoginActivity, code 500 is not treated specially here; every code
                        // is just appended to the message.
                        int rpcode = workInfo.getOutputData().getInt("rpcode", -1);
                        if (rpcode == -1) {
                            snackbar("Lỗi kết nối", Snackbar.LENGTH_LONG);
                        } else {
                            snackbar("Lỗi kết nối " + rpcode, Snackbar.LENGTH_LONG);
                        }
                    }
                });
        // The observer was attached first, so no state change of this request is missed.
        workManager.enqueue(fcWorkRequest);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // If a guard fails, the branch does not return, and control reaches
        // super.onOptionsItemSelected.
        if (id == R.id.testSmsMenu) {
            if (checkPermission(true) && checkSim()) {
                Intent intent = new Intent(this, SendSmsTestActivity.class);
                startActivity(intent);
                return true;
            }
        } else if (id == R.id.ketNoiMenu) {
            if (checkPermission(true) && isNetworkAvailable(true)) {
                startActivity(new Intent(this, LoginActivity.class));
                return true;
            }
        } else if (id == R.id.deleteList) {
            dialogXacNhanXoaList();
            return true;
        } else if (id == R.id.contact) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-site.example"));
            startActivity(browserIntent);
            return true;
        } else if (id == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setNightModeNo() {
        // Forces the light theme for the whole app, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public final void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        adapter = new SmsListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    public final void initViewModel() {
        // A ViewModelProvider scoped to this activity returns the same SViewModel across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(SViewModel.class);
        viewModel.getList().observe(this, list -> {
            // Each emission of the history list replaces the adapter's contents.
            adapter.updateList(list);
        });
        repository = viewModel.getRepository();
    }

    public final boolean checkLogin() {
        // Shows a dialog whose button opens LoginActivity, and returns false so the caller stops.
        if (!SpfData.isLogin(this)) {
            new AlertDialog.Builder(this)
                    .setMessage("Chưa kết nối đến phần mềm")
                    .setPositiveButton("Kết nối", ((dialog, which) -> {
                        dialog.dismiss();
                        startActivity(new Intent(this, LoginActivity.class));
                    }))
                    .show();
            return false;
        }
        return true;
    }

    public final void initService() {
        TextView tvStatus = findViewById(R.id.tvServiceStatus);
        ImageButton btnStartStopService = findViewById(R.id.btnServiceStartStop);
        SendSmsService.ISRUNNING_LIVE.observe(this, aBoolean -> {
            // A null value is ignored. true shows the running text with the stop icon, and false
            // shows the stopped text with the start icon.
            if (aBoolean == null) {
                return;
            } else if (aBoolean) {
                tvStatus.setText(getString(R.string.serviceRunning));
                tvStatus.setTextColor(ResourcesCompat.getColor(getResources(), R.color.servicerunning, null));
                btnStartStopService.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_stop_service_48, null));
            } else {
                tvStatus.setText(getString(R.string.serviceStopped));
                tvStatus.setTextColor(ResourcesCompat.getColor(getResources(), R.color.servicestopped, null));
                btnStartStopService.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_start_service_48, null));
            }
        });
        btnStartStopService.setOnClickListener(v -> {
            Log.d("ABC", "1");
            // A null flag counts as not running, so the first tap tries to start the service.
            if (SendSmsService.ISRUNNING_LIVE.getValue() == null || !SendSmsService.ISRUNNING_LIVE.getValue()) {
                Log.d("ABC", "2");
                // Guards run in order: permission, SIM, network, login. Each one shows its own
                // message and stops at the first failure.
                if (!checkPermission(true)) {
                    return;
                }
                Log.d("ABC", "3");
                if (!checkSim()) return;
                Log.d("ABC", "4");
                if (!isNetworkAvailable(true)) return;
                Log.d("ABC", "5");
                if (!checkLogin()) return;
                Log.d("ABC", "6 start");
                startService();
            } else {
                stopService();
            }
        });

    }

    public final void startService() {
        try {
            Bundle inputBundle = new Bundle();
            // The service gets the saved customer id, the code and the active SIM list under these
            // keys.
            inputBundle.putString("makh_inputKey", SpfData.getMaKH(this));
            inputBundle.putString("code_inputKey", SpfData.getCode(this));
            inputBundle.putParcelableArrayList("subinfolist_inputKey",
                    (ArrayList<? extends Parcelable>) SendSMS.getSubManager(this).getActiveSubscriptionInfoList());
            Intent serviceIntent = new Intent(this, SendSmsService.class);
            serviceIntent.putExtras(inputBundle);
            // ContextCompat uses startForegroundService on API 26 and up, and startService below
            // that. Any exception while building or starting is logged, and the service is not
            // started.
            ContextCompat.startForegroundService(this, serviceIntent);
        } catch (Exception e) {
            Log.e("SMSPRO_SERVICE_LOGTAG", "Có lỗi startService trong MainActivity: " + e);
        }
    }

    public final void stopService() {
        // This does not call Context.stopService. It only sets the shared flag to false, which
        // also switches the button back through the observer in initService.
        SendSmsService.ISRUNNING_LIVE.setValue(false);
    }

    public final boolean checkPermission(boolean showSnackbarIfFail) {
        for (String pstring : permissions) {
            // Returns false at the first permission not granted, so the message appears at most
            // once.
            if (ContextCompat.checkSelfPermission(this, pstring) != PackageManager.PERMISSION_GRANTED) {
                if (showSnackbarIfFail) {
                    snackbar("Chưa cấp quyền", Snackbar.LENGTH_LONG);
                }
                return false;
            }
        }
        return true;
    }

    public void requestPermission() {
        // The list is built only once per process. FOREGROUND_SERVICE is added only on API 28 and
        // up.
        if (permissions == null) {
            permissions = new ArrayList<>();
            permissions.add(Manifest.permission.SEND_SMS);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            permissions.add(Manifest.permission.INTERNET);
            permissions.add(Manifest.permission.WAKE_LOCK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.FOREGROUND_SERVICE);
            }
        }
        // The dialog appears only when a permission is missing. Cancelling it shows the
        // not-permitted message instead of requesting.
        if (!checkPermission(false)) {
            new AlertDialog.Builder(this)
                    .setTitle(this.getResources().getString(R.string.requirePermissionTitle))
                    .setMessage("Ứng dụng cần quyền để gửi tin nhắn và kết nối đến phần mềm SMS Pro trên máy tính")
                    .setPositiveButton("Cấp quyền", (dialog, id) -> {
                        dialog.dismiss();
                        requestPermissionLauncher.launch(permissions.toArray(new String[0]));
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        snackbar(R.string.notPermissionToast, Snackbar.LENGTH_LONG);
                    })
                    .show();
        }
    }

    public final void restartActivity() {
        // Finishes and then relaunches with the same intent, so onCreate runs again from the
        // start.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


    public void snackbar(String text, int duration) {
        // The current layout must contain a view with id coordinator to anchor the snackbar.
        Snackbar.make(findViewById(R.id.coordinator), text, duration).show();
    }

    public void snackbar(int resId, int duration) {
        snackbar(getString(resId), duration);
    }


    public final void dialogXacNhanXoaList() {
        // If the list or its value is null, nothing happens. An empty list only shows a message
        // and never opens the dialog.
        if (viewModel.getList() != null && viewModel.getList().getValue() != null) {
            if (viewModel.getList().getValue().size() > 0) {
                new AlertDialog.Builder(this)
                        .setTitle("Xóa lịch sử gửi tin nhắn")
                        .setMessage("Xóa vĩnh viễn, không thể khôi phục. Xác nhận?")
                        .setPositiveButton("Xóa", ((dialog, which) -> {
                            dialog.dismiss();
                            // After deleteAll, the history list can change and reach the adapter
                            // through the observer set in initViewModel.
                            repository.deleteAll();
                        }))
                        .setNegativeButton("Không", ((dialog, which) -> {
                            dialog.dismiss();
                        })).show();
            } else {
                snackbar("Danh sách trống", Snackbar.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onDestroy() {
        // workManager is null when connectAndUpdateSimInfo never ran. Only work tagged
        // "MainActivity" is cancelled, so LoginActivity's job is untouched.
        if (workManager != null) {
            workManager.cancelAllWorkByTag("MainActivity");
        }
        super.onDestroy();
    }
}
