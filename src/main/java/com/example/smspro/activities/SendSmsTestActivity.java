/*
 * Lets the user send one test SMS through a chosen active SIM and shows its progress. onCreate
 * reads the active subscriptions, fills the spinner and registers the inner receiver for the sent
 * and delivery actions. The send button checks the inputs, locks the form and runs run() on a
 * worker thread, which calls SendSms.send to insert the message into the database and hand its
 * parts to SmsManager. The receiver counts the broadcasts for each part and, on the last one, sets
 * the final status, pushes the Sms into sendedSms and writes it back on a new thread. An observer
 * added on click turns that status into the status text.
 */
package com.example.smspro.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.example.smspro.R;
import com.example.smspro.datamodel.SRoom;
import com.example.smspro.datamodel.Sms;
import com.example.smspro.utils.SendSMS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SendSmsTestActivity extends AppCompatActivity implements Runnable{
    public List<SubscriptionInfo> subInfoList;

    public TextView tvStatus;
    public EditText edtPhoneNumber, edtMessage;
    public Spinner spinSelectSim;
    public Button btnCancel, btnSendSMS;

    /**
     * Static, so all instances share the one handle set by the most recent onCreate.
     */
    public static SRoom db;
    /**
     * One instance both sends and receives, so the sms and partSize set by send are the state that
     * onReceive checks incoming broadcasts against.
     */
    public final SendSms sendSms=new SendSms();
    /**
     * Carries the Sms to the UI: run posts it from the worker thread with postValue, while
     * onReceive runs on the main thread for a receiver registered without a handler and so uses
     * setValue.
     */
    public final MutableLiveData<Sms> sendedSms = new MutableLiveData<>();

    public class SendSms extends BroadcastReceiver {
        public Sms sms;

        private SendSms() {}

        /**
         * Records the message first, with sent status 0 and received status -1, so the row gets
         * its database id. That id then serves as the request code of every PendingIntent. The
         * text is split by divideMessage, and one sent intent and one delivery intent are built
         * per part. Returns the same Sms object that the receiver later updates.
         */
        public Sms send(String phoneNumber, String message, int sim, int subID){
            sms=new Sms(message, phoneNumber);
            sms.setSendingTime(Calendar.getInstance().getTimeInMillis());
            sms.setSentStatus(0);
            sms.setReceivedStatus(-1);
            sms.setSubID(subID);
            sms.setSim(sim);

            // insert returns the row id as a long; it is narrowed to int because it is reused as
            // the Sms id and as the PendingIntent request code.
            int smsID=(int) db.getDao().insert(sms);
            sms.setId(smsID);

            SmsManager sManager=SendSMS.getSmsManager(SendSmsTestActivity.this, subID);

            ArrayList<String> part = sManager.divideMessage(sms.getMessage());
            // partSize must be set before getPendingIntentList, which builds exactly partSize
            // intents; a text split into 2 parts gets 2 sent and 2 delivery intents.
            partSize=part.size();
            ArrayList<PendingIntent> pendingIntentSentList = getPendingIntentList(sms.getId(), "com.example.smspro.MESSAGE_SENT_ACTION");
            ArrayList<PendingIntent> pendingIntentDeliveryList = getPendingIntentList(sms.getId(), "com.example.smspro.MESSAGE_RECEIVED_ACTION");
            sManager.sendMultipartTextMessage(sms.getPhone(), null, part, pendingIntentSentList, pendingIntentDeliveryList);
            return sms;
        }

        public int partSize;
        /**
         * Every element comes from getBroadcast with the same request code and an equal Intent, so
         * the list holds one PendingIntent partSize times. The receiver therefore tells parts
         * apart only by counting broadcasts, not by anything in the intent.
         */
        public ArrayList<PendingIntent> getPendingIntentList(int smsID, String ACTION){
            Intent intent=new Intent(ACTION);
            PendingIntent pendingIntent;
            ArrayList<PendingIntent> piList=new ArrayList<>();
            for (int i=0; i<partSize; i++){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent =PendingIntent.getBroadcast(SendSmsTestActivity.this, smsID, intent, PendingIntent.FLAG_IMMUTABLE);// flag_immutable from android 6.0
                }else{
                    pendingIntent =PendingIntent.getBroadcast(SendSmsTestActivity.this, smsID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                piList.add(pendingIntent);
            }
            return piList;
        }

        /**
         * Counts of part broadcasts already seen, and whether every one of them so far reported
         * RESULT_OK; together they fold a multipart result into one status.
         */
        public int sentOnReceivedCount=0;
        public int deliveryOnReceivedCount=0;
        public boolean previousSentResults =true, previousDeliveryResults=true;
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before send has run on this instance are ignored.
            if (sms==null) return;
            if (intent.getAction().equals("com.example.smspro.MESSAGE_SENT_ACTION")){
                // The broadcast that arrives when the count is partSize-1 counts as the last part.
                // With 3 parts, the first two only fold their result into previousSentResults and
                // raise the count to 2. The third sets status 1 if all three were RESULT_OK,
                // otherwise status 2, with its own result code as the error text.
                if (sentOnReceivedCount==partSize-1){
                    if (previousSentResults && getResultCode()==Activity.RESULT_OK){
                        sms.setSentStatus(1);
                    }else {
                        sms.setSentStatus(2);
                        sms.setErrorInfo("SentCode: "+getResultCode());
                    }
                    sendedSms.setValue(sms);// send sms to main
                    // The database write runs off the main thread, where onReceive runs; setValue
                    // has already given the UI the new state.
                    Thread thread=new Thread(()-> {
                        db.getDao().update(sms);
                    });
                    thread.start();
                }else {
                    previousSentResults = previousSentResults && getResultCode() == Activity.RESULT_OK;
                    sentOnReceivedCount++;
                }
            }else if (intent.getAction().equals("com.example.smspro.MESSAGE_RECEIVED_ACTION") && sms.getSentStatus()==1){
                if (deliveryOnReceivedCount==partSize-1){
                    if (previousDeliveryResults && getResultCode()==Activity.RESULT_OK){
                        sms.setReceivedStatus(1);
                        // On full delivery the sent status becomes -1 next to received 1, so the
                        // list adapter clears the sent icon and shows only the delivery icon.
                        sms.setSentStatus(-1);
                    }else {
                        sms.setReceivedStatus(2);
                        // The delivery code is appended after any earlier error text, separated by
                        // a space, or stands alone when there is none.
                        sms.setErrorInfo((sms.getErrorInfo()==null?"":sms.getErrorInfo()+" ")+"ReceivedCode: "+getResultCode());
                    }
                    sendedSms.setValue(sms);// send sms to main
                    Thread thread=new Thread(()-> {
                        db.getDao().update(sms);
                    });
                    thread.start();
                }else {
                    previousDeliveryResults=previousDeliveryResults && getResultCode() == Activity.RESULT_OK;
                    deliveryOnReceivedCount++;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_sms);
        setTitle(getString(R.string.test_send_sms_text));

        db=SRoom.getDatabase(this);
        subInfoList=SendSMS.getSubManager(this).getActiveSubscriptionInfoList();
        // The list is null when no SIM is active.
        if (subInfoList==null) subInfoList=new ArrayList<>();

        // Views must be bound before the spinner is filled and the defaults are set, since those
        // calls use the fields AnhXa assigns.
        AnhXa();
        setSpinnerData();
        initDataForTest();
        showSimCount();

        // handle obsever send sms from receiver - update UI
        btnSendSMS.setOnClickListener((v -> {
            if (TextUtils.isEmpty(edtPhoneNumber.getText().toString().trim())) {
                edtPhoneNumber.setError("Nhập");
                return;
            }
            if (TextUtils.isEmpty(edtMessage.getText().toString().trim())) {
                edtMessage.setError("Nhập");
                return;
            }
            // With no active SIM the spinner has no selection to send through.
            if (spinSelectSim.getSelectedItemPosition()==Spinner.INVALID_POSITION) {
                showSimCount();
                return;
            }
            btnSendSMS.setEnabled(false);
            edtPhoneNumber.setEnabled(false);
            edtMessage.setEnabled(false);
            spinSelectSim.setEnabled(false);
            btnCancel.setVisibility(View.VISIBLE);

            Thread thread = new Thread(this);
            thread.start();

            // A failure (status 2) in either stage wins over success; after that comes delivered
            // (received 1), then sent (sent 1), then sending (sent 0).
            sendedSms.observe(this, sms -> {
                if (sms==null) return;// data from receiver
                if (sms.getSentStatus() == 2 || sms.getReceivedStatus()==2){
                    tvStatus.setText("Gửi bị lỗi ("+sms.getErrorInfo()+")");
                    tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
                }else {
                    if (sms.getReceivedStatus()==1){
                        tvStatus.setText("Đã gửi thành công");
                        tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
                    }else if (sms.getSentStatus()==1){
                        tvStatus.setText("Đã gửi");
                        tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
                    }else if (sms.getSentStatus()==0){
                        tvStatus.setText("Đang gửi");
                    }
                }
            });
        }));


        // Registered within onCreate, so it is in place before any click can start a send;
        // onDestroy removes it.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.example.smspro.MESSAGE_SENT_ACTION");
        intentFilter.addAction("com.example.smspro.MESSAGE_RECEIVED_ACTION");
        registerReceiver(sendSms, intentFilter);
    }

    // send sms here and set data for observer
    @Override
    public void run() {
        // Runs on the worker thread and reads the spinner and text fields from there.
        int sim=getSim(spinSelectSim.getSelectedItemPosition());
        // The spinner position indexes subInfoList; sim, read from the name, may not.
        int subID=subInfoList.get(spinSelectSim.getSelectedItemPosition()).getSubscriptionId();
        // set data for obsever
        sendedSms.postValue(sendSms.send(edtPhoneNumber.getText().toString(), edtMessage.getText().toString(), sim, subID));
    }

    public final void showSimCount(){
        Toast.makeText(this, subInfoList.size()+" SIM đang kích hoạt", Toast.LENGTH_LONG).show();
    }

    // SIM index taken from the 5th character of the display name, else the spinner position
    public final int getSim(int selectedPositionInSpinner){
        int sim;
        try {
            // With the display name "SIM 2", lowercasing gives "sim 2", the character at index 4
            // is "2", and sim is 1. A name shorter than five characters, or one without a digit
            // there, makes substring or parseInt throw, and the spinner position is used instead.
            sim=Integer.parseInt(subInfoList.get(selectedPositionInSpinner).getDisplayName().toString().toLowerCase().substring(4, 5))-1;
        }catch (Exception e){
            sim=selectedPositionInSpinner;
        }
        return sim;
    }

    public final void initDataForTest() {
        if (spinSelectSim.isEnabled()){
            spinSelectSim.setSelection(0);
        }
        edtMessage.setText("Tin nhắn được gửi từ phần mềm gửi tin nhắn mySMS");
    }

    public final void setSpinnerData() {
        ArrayList<String> simList=new ArrayList<>();
        // Each entry joins the display name and carrier name in subInfoList order, so a spinner
        // position is also a valid list index, as run relies on.
        if (subInfoList.size()>0){
            for (int i=0; i<subInfoList.size(); i++){
                simList.add(subInfoList.get(i).getDisplayName()+" "+subInfoList.get(i).getCarrierName());
            }
        }

        ArrayAdapter<String> spinAdapter =new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, simList);

        // Drop down layout style - list view with radio button
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinSelectSim.setAdapter(spinAdapter);
    }

    public final void AnhXa() {
        edtPhoneNumber=findViewById(R.id.edtPhoneNumber_Test);
        spinSelectSim=findViewById(R.id.spinSelectSim_Test);
        edtMessage=findViewById(R.id.edtMessage_Test);
        tvStatus=findViewById(R.id.tvStatus_Test);
        btnSendSMS=findViewById(R.id.btnSendSMS_Test);
        btnCancel=findViewById(R.id.btnCancel_Test);
        // Closing ends the activity, and onDestroy then unregisters the receiver, so later part
        // results for a send in progress are no longer handled here.
        btnCancel.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored so destruction still completes.
            unregisterReceiver(sendSms);
        }catch (IllegalArgumentException exception){}
        super.onDestroy();
    }
}
