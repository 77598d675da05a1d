/*
 * Lets the user enter a customer id and a connection code, checks their format, and runs a
 * one-time FirstConnect background job to test the connection. onCreate loads the saved pair from
 * ConnectInfo into the fields and wires the buttons. onClick validates the input, and
 * firstConnectAndFinish then passes the ConnectInfo to FirstConnect through a static field. It
 * observes the job's state to update the status text and enqueues the job last. Only a SUCCEEDED
 * job saves the pair through SpfData.setLogin, and only a FAILED job enables the login button
 * again.
 */
package com.example.smspro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.smspro.R;
import com.example.smspro.datamodel.Repository;
import com.example.smspro.utils.ConnectInfo;
import com.example.smspro.utils.FirstConnect;
import com.example.smspro.utils.SendSMS;
import com.example.smspro.utils.SpfData;

import java.net.HttpURLConnection;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    public WorkManager workManager;
    public ConnectInfo connectInfo;
    public Repository repo;
    public String makh;
    public String code;
    public EditText edtMaKH;
    public EditText edtCode;
    public TextView tvStatus;
    public Button btnLogin;
    public Button btnCancel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        workManager = WorkManager.getInstance(this);
        // Clears records of finished work, so the observer below only follows the request this
        // screen enqueues.
        workManager.pruneWork();
        // This static field is only set by MainActivity.initViewModel, so it is null unless that
        // ran earlier in the same process.
        repo = MainActivity.repository;
        connectInfo = new ConnectInfo(this, new SendSMS(this, repo));
        makh = connectInfo.getMaKH();
        code = connectInfo.getCode();
        setTitle("Kết nối phần mềm");
        edtMaKH = findViewById(R.id.edtMaKHLogin);
        edtCode = findViewById(R.id.edtCodeLogin);
        tvStatus = findViewById(R.id.tvErrorLogin);
        btnLogin = findViewById(R.id.btnLogin);
        btnCancel = findViewById(R.id.btnCancelLogin);
        // The tag matches the one added in firstConnectAndFinish, so Cancel stops a pending or
        // running connect job before closing the screen.
        btnCancel.setOnClickListener(v -> {
            workManager.cancelAllWorkByTag("LoginActivity");
            finish();
        });
        btnLogin.setOnClickListener(this);
        setSavedLogin();
        // Prefill the code with the customer id followed by "@"
        edtCode.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                if (!edtMaKH.getText().toString().isEmpty() && edtCode.getText().toString().isEmpty()) {
                    edtCode.setText(edtMaKH.getText().toString() + "@");
                    // The cursor goes right after the "@". For example, customer id "KH01" gives
                    // "KH01@" with the selection at 5.
                    edtCode.setSelection(edtMaKH.getText().toString().length() + 1);
                }
            }
        });
    }

    public final void setSavedLogin() {
        edtMaKH.setText(makh);
        edtCode.setText(code);
    }

    @Override
    public void onClick(View v) {
        // Checks run in order, and only the first failing field shows an error: empty id, then
        // empty code, then a missing "@", then a code that does not contain the id.
        makh = edtMaKH.getText().toString().trim();
        code = edtCode.getText().toString().trim();

        if (TextUtils.isEmpty(makh)) {
            edtMaKH.setError("Nhập");
        } else if (TextUtils.isEmpty(code)) {
            edtCode.setError("Nhập");
        } else if (!code.contains("@")) {
            edtCode.setError("Định dạng *@*");
        } else if (!code.contains(makh)) {
            edtCode.setError("Không khớp");
        } else {
            firstConnectAndFinish();
        }
    }

    public final void firstConnectAndFinish() {
        btnLogin.setEnabled(false);
        // Showing Cancel lets the user abort while the login button is disabled.
        btnCancel.setVisibility(View.VISIBLE);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest fcWorkRequest = new OneTimeWorkRequest.Builder(FirstConnect.class)
                .setConstraints(constraints)
                .addTag("LoginActivity")
                .build();
        connectInfo.setMaKH(makh);
        connectInfo.setCode(code);
        // The worker class gets its input from this shared static field, so the field must be set
        // before enqueue. MainActivity.connectToServer writes the same field.
        FirstConnect.connectInfo = connectInfo;

        // The observer is attached before enqueue and is bound to this activity's lifecycle, so it
        // stops when the screen is destroyed.
        workManager.getWorkInfoByIdLiveData(fcWorkRequest.getId())
                .observe(LoginActivity.this, workInfo -> {
                    if (workInfo == null) {
                        return;
                    }
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        tvStatus.setText("Kết nối thành công");
                        tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
                        // The login is saved only after the server accepted it. On success the
                        // button stays disabled.
                        SpfData.setLogin(this, makh, code);
                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        // The worker's output supplies "rpcode", and -1 means it reported none. A
                        // value of 500 is shown as wrong credentials, and any other code is
                        // appended: 404 gives "Lỗi kết nối 404".
                        int rpcode = workInfo.getOutputData().getInt("rpcode", -1);
                        if (rpcode == -1) {
                            tvStatus.setText("Lỗi kết nối");
                        } else if (rpcode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            tvStatus.setText("Thông tin không đúng");
                        } else {
                            tvStatus.setText("Lỗi kết nối " + rpcode);
                        }
                        tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
                        btnLogin.setEnabled(true);
                    } else if (workInfo.getState() == WorkInfo.State.RUNNING) {
                        tvStatus.setText("Đang kết nối ...");
                    }
                });
        workManager.enqueue(fcWorkRequest);
    }

    /**
     * Opens the connection guide page in an external browser through ACTION_VIEW.
     */
    public void huongDanKetNoi(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-site.example/huong-dan-ket-noi-sms-pro-voi-sms-pro-connect-tren-dien-thoai-android.html"));
        startActivity(browserIntent);
    }
}
