/*
 * Runs a foreground service that repeatedly polls an HTTP endpoint for one outgoing SMS, sends it
 * through the chosen SIM and reports the outcome back with PUT requests. onStartCommand reads the
 * account values and SIM list from the starting intent, takes a wake lock, registers the SendSms
 * receiver and hands run to a single-thread executor. Each pass of run fills a fresh SmsData
 * through getNewSms, extractJson and updateStatus. SendSms then stores and sends the message, and
 * its broadcast callbacks set the sent and delivery statuses that run polls. Static fields carry
 * the current message, counters and running flag between these threads, and stopDichVu ends the
 * service, among other cases once maxTimeWait minutes pass without a successful send.
 */
package com.example.smspro.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.example.smspro.R;
import com.example.smspro.activities.MainActivity;
import com.example.smspro.datamodel.Repository;
import com.example.smspro.datamodel.Sms;
import com.example.smspro.utils.SendSMS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSmsService extends Service implements Runnable {

   /**
    * Start time in milliseconds, shown as the notification time and used as the base of NOTIFY_ID.
    */
   public static long    START_TIME;
   /**
    * Id used by startForeground and every showNotify call, so each update replaces the same
    * notification.
    */
   public static int     NOTIFY_ID;
   /**
    * Cleared when connectivity is lost and set again in waitNext, so the offline notice is posted
    * once per outage rather than on every pass.
    */
   public static boolean isOnline   = true;
   
   /**
    * Observed running flag; onStartCommand sets it on the main thread with setValue, while
    * stopDichVu uses postValue because it is also called from the worker thread.
    */
   public static final MutableLiveData<Boolean>  ISRUNNING_LIVE = new MutableLiveData<>(false);
   /**
    * Static so a later start can find and shut down the executor of an earlier start; run compares
    * against it to learn whether it has been replaced.
    */
   public static       ExecutorService           executor;
   /**
    * Values from the starting intent, sent as query parameters on both the polling and the status
    * requests.
    */
   public static       String                    makh, code;
   public              PowerManager.WakeLock     wakeLock;
   /**
    * Minutes without a successful send after which timeOut reports true, read from the maxTime
    * preference.
    */
   public static       int                       maxTimeWait;
   public              ConnectivityManager       cManager;
   /**
    * smsData holds the message of the current pass and is replaced at the top of each pass;
    * sentSmsData keeps the message whose parts all reported sent, so late delivery reports still
    * reach it after smsData moves on.
    */
   public static       SmsData                   smsData, sentSmsData;
   public static       Repository                repository;
   public              SNotification             sNotify;
   /**
    * SIM list from the starting intent; the SIMGui value from the server is an index into it.
    */
   public static       List<SubscriptionInfo>    subInfoList;
   /**
    * Single receiver instance that also does the sending, registered in onStartCommand and
    * unregistered in stopDichVu.
    */
   public final        SendSms                   sendSms = new SendSms();
   
   //============================= init  ==========================
   @Override
   public int onStartCommand(final Intent intent, int flags, int startId) {
      logThis(null, "onStartCommand");
      //============================= Clear Old ==========================
      try {
         // A repeated start on the same instance would otherwise leave the earlier worker thread
         // and wake lock running alongside the new ones. Shutting the executor down does not end
         // its loop: run ends it once this start replaces the executor.
         if (executor != null) {
            executor.shutdown();
            executor = null;
         }
         if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
         }
      } catch (Exception e) {
         logThis(true, "Có lỗi clear old: " + e);
      }
      //========================== init new parameters ==========================
      try {
         START_TIME = Calendar.getInstance().getTimeInMillis();
         // The cast keeps only the low 32 bits of the millisecond time, so the id can be negative.
         NOTIFY_ID = (int) START_TIME;
         sNotify = new SNotification();
         repository = new Repository(getApplication());
         executor = Executors.newSingleThreadExecutor();
         PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
         // A partial wake lock keeps the CPU running while the screen is off so the loop's sleeps
         // and requests go on; it is acquired below without a timeout and released in stopDichVu.
         wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + "::SendSmsService");
   
         //======================= SMS broadcast receivers ==========================
         final IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("com.example.smspro.MESSAGE_SENT_ACTION");
         intentFilter.addAction("com.example.smspro.MESSAGE_RECEIVED_ACTION");
         // Not exported, and the PendingIntents name this package, so only the app's own sent and
         // delivery broadcasts reach sendSms.
         ContextCompat.registerReceiver(this, sendSms, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
         // ganInputData needs the intent extras; an intent without them throws, and the rest of
         // this block, including reading maxTimeWait, is skipped.
         ganInputData(intent);
         // The preference is stored as a string; the default "30" gives a 30-minute limit, which
         // timeOut turns into 1,800,000 ms.
         maxTimeWait = Integer.parseInt(PreferenceManager
               .getDefaultSharedPreferences(this)
               .getString("maxTime", "30"));
      } catch (Exception e) {
         logThis(true, "Có lỗi init new: " + e);
      }
      //============================= RUNNING & EXECUTING ==========================
      try {
         // The lock is acquired before the worker is queued, so no pass runs without it.
         wakeLock.acquire();
         ISRUNNING_LIVE.setValue(true);
         startForeground(NOTIFY_ID, sNotify.getStarted());
         executor.execute(this);
      } catch (Exception e) {
         logThis(true, "Có lỗi khi start dịch vụ: " + e);
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Count of messages whose parts all reported sent; the shown code never resets it, so it keeps
    * growing across starts in the same process and feeds the notification text.
    */
   public static int smsSent = 0;
   //============================= run dịch vụ ==========================
   
   /**
    * Synchronized so that the loop of a newer start waits here until the earlier loop has ended.
    */
   @Override
   public synchronized void run() {
      logThis(null, "run method");
      if (ISRUNNING_LIVE.getValue() == null){ throw new AssertionError(); }
      // Captured once so the loop can tell when a newer start has replaced executor.
      final ExecutorService ownExecutor = executor;
      boolean getResult, extractResult, updateResult;
      int waitPost = 0, sendResult;
      // Start of the timeout window; it moves forward only when a message is sent OK, so
      // maxTimeWait counts minutes since the last successful send, not since the last poll.
      long startWaitSent = Calendar.getInstance().getTimeInMillis();

      do {
         logThis(null, "***************************************");
         // The receiver reads this same static field, so a report arriving after this line no
         // longer sees the previous message through smsData.
         smsData = new SmsData();
         try {
            //> 0. Check & prepair
            logThis(null, "0. Check & prepair");
            // With no validated connection the pass sleeps through waitNext and skips the server
            // calls; continue in a do-while jumps to the loop condition, so step 6 is skipped as
            // well.
            if (!isConnectedInternet()) {
               if (isOnline) {
                  isOnline = false;
                  sNotify.showNotify(sNotify.getUpdated("Không có kết nối Internet", false, false));
               }
               logThis(null, "Không có kết nối Internet");
               waitNext(startWaitSent);
               continue;
            }
            //> 1. Connect & Get data
            logThis(null, "1. Get JSON");
            getResult = getNewSms();
            logThis(null, "rpcode_get: " + smsData.rpcode_get);
            logThis(null, "json: " + smsData.json);
            if (!getResult) {
               logThis(null, "getResult is false");
               waitNext(startWaitSent);
               continue;
            }
            //> 2. Extract JSON to SMS
            logThis(null, "2. Extract JSON to SMS");
            extractResult = extractJson();
            if (!extractResult) {
               logThis(null, "Extract Failed");
               waitNext(startWaitSent);
               continue;
            }
            if (smsData.status_get == null){ throw new AssertionError(); }
            // Only a message the server marks NA or Sending is sent; any other status waits 2 s
            // and polls again.
            if (!smsData.status_get.equals("NA") && !smsData.status_get.equals("Sending")) {
               logThis(null, "Status get not NA & SENDING");
               waitNext(startWaitSent);
               continue;
            }
            //> 3. Update Sending
            logThis(null, "3. Update Sending");
            // Marks the message Sending on the server before the SMS goes out; if the PUT does not
            // return 204, nothing is sent this pass.
            updateResult = updateStatus("Sending");
            if (!updateResult) {
               logThis(true, "Có lỗi 3. Update Sending");
               waitNext(startWaitSent);
               continue;
            } else {
               logThis(null, "UPDATE OK: " + smsData.url_updateSending);
            }
            if (smsData.sms == null){ throw new AssertionError(); }
            logThis(null, "SMS: " + smsData.sms);
            //> 4. Send
            logThis(null, "4. Gửi tin nhắn");
            // getSim is an index into subInfoList, converted here to the subscription id; an index
            // outside the list throws into the catch below.
            sendSms.send(subInfoList.get(smsData.sms.getSim()).getSubscriptionId());
            //> 5. Listen send Result
            logThis(null, "5. Nhận kết quả trả về");
            // Polls the status set by onReceive every 500 ms; waitPost goes 10000, 9500 and on,
            // and the loop ends when it reaches 500, so it gives up after 19 sleeps, about 9.5 s,
            // with the status still 0.
            waitPost = 10000;
            sendResult = 0;
            do {
               try {
                  Thread.sleep(500);
               } catch (InterruptedException e) {
               }
               if (smsData.sms.getSentStatus() == 1) {
                  // Success when get sentResult
                  sendResult = 1;
                  // Success restarts the timeout window.
                  startWaitSent = Calendar.getInstance().getTimeInMillis();
                  smsSent++;
                  sNotify.showNotify(sNotify.getUpdateProgress());
                  break;
               }
               if (smsData.sms.getSentStatus() == 2) {
                  // Failed when get sentResult
                  sendResult = 2;
                  break;
               }
               waitPost -= 500;
            } while (waitPost > 500);
            logThis(null, "Sent Result is " + (smsData.sms.getSentStatus() == 1));
         } catch (Exception e) {
            // After a failure in steps 1 to 5 the catch waits and then falls through to step 6
            // rather than skipping it.
            logThis(null, "Có lỗi cũng bỏ qua");
            waitNext(startWaitSent);
         }
         //> 6. Update Result
         try {
            logThis(null, "6. Update Result");
            if (smsData.sms == null){ throw new AssertionError(); }
            // Status 0 (no report within the wait) and status 2 both report Failed.
            smsData.status_result = (smsData.sms.getSentStatus() == 1) ? "Success" : "Failed";
            // The result is retried until the server accepts it or the timeout stops the service.
            // Each failed attempt sleeps 500 ms and checks the timeout.
            do {
               if (isConnectedInternet()) {
                  updateResult = updateStatus(smsData.status_result);
                  if (!updateResult) {
                     logThis(true, "Có lỗi 6. Update Result");
                     try {
                        Thread.sleep(500);
                     } catch (InterruptedException e) {
                     }
                     if (timeOut(startWaitSent)) {
                        stopDichVu();
                     }
                  }
               } else {
                  updateResult = false;
                  if (isOnline) {
                     isOnline = false;
                     sNotify.showNotify(sNotify.getUpdated("Không có kết nối Internet", false, false));
                  }
                  logThis(null, "Không có kết nối Internet");
                  waitNext(startWaitSent);
               }//END if
            } while (!updateResult && !timeOut(startWaitSent));
            logThis(null, "UPDATE RESULT OK: " + smsData.url_updateResult);
         } catch (Exception e) {
            logThis(true, "Có lỗi update Result: " + e);
            break;
         }
         // Every completed pass waits 2 s before the next poll, so the server is polled about
         // every 2 s plus request time.
         waitNext(startWaitSent);
         //=================================== END DO WHILE ========================================
      } while (ISRUNNING_LIVE.getValue() && ownExecutor == executor);

      //============================= Stop dịch vụ ==========================
      // A loop that a newer start replaced leaves the service to that start's loop.
      if (ownExecutor == executor) {
         stopDichVu();
      }
   }
   
   public final void ganInputData(final Intent intent) {
      // Copies the three extras into the static fields used by the requests and by send.
      makh = intent.getExtras().getString("makh_inputKey");
      code = intent.getExtras().getString("code_inputKey");
      subInfoList = intent.getExtras().getParcelableArrayList("subinfolist_inputKey");
      logThis(null, "MaKH: " + makh);
      logThis(null, "Code: " + code);
      logThis(null, "SubInfoList: " + subInfoList.toString());
   }
   
   /**
    * Shared pause between passes and retries: it sleeps 2 s, stops the service once the timeout
    * window is spent, and restores the progress notification if a pass was marked offline but the
    * network is back.
    */
   public final void waitNext(final long startWaitSent) {
      //> 7. WaitNext
      final int waitPost = (int) TimeUnit.SECONDS.toMillis(2);
      logThis(null, "wait ... " + TimeUnit.MILLISECONDS.toSeconds(waitPost) + "s");
      try {
         Thread.sleep(waitPost);
      } catch (InterruptedException e) {
      }
      if (timeOut(startWaitSent)) {
         // stopDichVu only clears the flag and shuts down; the caller still returns, and the loop
         // ends at its condition.
         stopDichVu();
      }//END if dừng dịch vụ
      if (!isOnline && isConnectedInternet()) {
         isOnline = true;
         sNotify.showNotify(sNotify.getUpdateProgress());
      }
   }
   
   //============================= Some functions ==========================
   public final boolean isConnectedInternet() {
      // On API 23 and later a network counts only if it offers internet and the system has
      // validated it, so a connected network without working access reads as offline; earlier
      // versions only check that the active network is connected.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (cManager == null) {
            cManager = this.getSystemService(ConnectivityManager.class);
         }
         final Network network = cManager.getActiveNetwork();
         if (network != null) {
            final NetworkCapabilities networkCapabilities = cManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
               return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                      && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
         }
      } else {
         //noinspection ConstantConditions
         if (cManager == null) {
            cManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
         }
         if (cManager != null && cManager.getActiveNetworkInfo() != null) {
            return cManager.getActiveNetworkInfo().isConnected();
         }
      }
      return false;
   }
   
   /**
    * Can run several times, from waitNext, from the result retry and at the end of run; the wake
    * lock is released only if held, and the IllegalArgumentException from a second unregister is
    * ignored.
    */
   public final void stopDichVu() {
      try {
         ISRUNNING_LIVE.postValue(false);
         if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
         }
         try {
            unregisterReceiver(sendSms);
         } catch (IllegalArgumentException ignored) {
         }
         sNotify.showUpdateNotify("Dịch vụ đã ngừng", false, true);
         // false keeps the final notification visible after the service leaves the foreground.
         stopForeground(false);
         // shutdown lets the current task finish; the worker loop exits through the running flag
         // once the posted false reaches the main thread.
         executor.shutdown();
         logThis(null, "Service Stopped!");
      
      } catch (Exception e) {
         logThis(true, "Có lỗi stopDichVu: " + e);
      }
   }
   
   /**
    * Record of one pass: the request URLs and response codes of each server call, the raw JSON,
    * the parsed message and the status read and reported.
    */
   public class SmsData {
      public Sms sms;
      public Integer rpcode_get;
      public Integer rpcode_updateSending;
      public Integer rpcode_updateResult;
      public String url_get;
      public String url_updateSending;
      public String url_updateResult;
      public String status_get;
      public String status_result;
      public String json;
   }
   
   /**
    * Sends the current message and, as the registered receiver, turns the per-part sent and
    * delivery broadcasts into statuses on the Sms.
    */
   public class SendSms extends BroadcastReceiver {
      /**
       * One entry per report received, 1 for OK and 2 for failure; a message is decided once the
       * list size equals partSize.
       */
      public ArrayList<Integer> sentOK, receivedOK;
      public int partSize;
   
      private SendSms() {
      }
   
      /**
       * Stores the message before sending so its database id can serve as the request code of its
       * PendingIntents; sent status 0 and received status -1 mark it pending until onReceive
       * updates them.
       */
      public void send(final int subId) {
         if (smsData == null){ throw new AssertionError(); }
         if (smsData.sms == null){ throw new AssertionError(); }
         smsData.sms.setSendingTime(Calendar.getInstance().getTimeInMillis());
         smsData.sms.setSentStatus(0);
         smsData.sms.setReceivedStatus(-1);
         smsData.sms.setSubID(subId);
         int id = (int) repository.getDao().insert(smsData.sms);
         smsData.sms.setId(id);
      
         final SmsManager sManager = SendSMS.getSmsManager(SendSmsService.this, subId);
         // divideMessage splits text too long for one SMS; a message of two parts yields two sent
         // and two delivery reports.
         final ArrayList<String> parts = sManager.divideMessage(smsData.sms.getMessage());
         partSize = parts.size();
         logThis(null, "partSize: " + partSize);
      
         final ArrayList<PendingIntent> sentPendingIntents = getPendingIntentList(smsData.sms.getId(), "com.example.smspro.MESSAGE_SENT_ACTION");
         final ArrayList<PendingIntent> deliveryPendingIntents = getPendingIntentList(smsData.sms.getId(), "com.example.smspro.MESSAGE_RECEIVED_ACTION");
         // The counters for sent and delivery broadcasts start over for each message, before
         // its first report can arrive.
         sentOK = new ArrayList<>();
         receivedOK = new ArrayList<>();
         sManager.sendMultipartTextMessage(smsData.sms.getPhone(), null, parts, sentPendingIntents, deliveryPendingIntents);
      }
   
      /**
       * partSize must already be set by send. Each part gets a PendingIntent with the same request
       * code and intent, so the broadcasts carry no part number and onReceive counts them in
       * arrival order.
       */
      public ArrayList<PendingIntent> getPendingIntentList(final int smsId, final String ACTION) {
         final Intent intent = new Intent(ACTION);
         intent.setPackage(getPackageName());
         final ArrayList<PendingIntent> list = new ArrayList<>();
         PendingIntent pendingIntent;
         for (int i = 0; i < partSize; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               // Immutable PendingIntents are used from API 23; before that FLAG_UPDATE_CURRENT is
               // used.
               pendingIntent = PendingIntent.getBroadcast(SendSmsService.this, smsId, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
               pendingIntent = PendingIntent.getBroadcast(SendSmsService.this, smsId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            list.add(pendingIntent);
         }
         return list;
      }
   
      @Override
      public void onReceive(final Context context, final Intent intent) {
         switch (intent.getAction()) {
            case "com.example.smspro.MESSAGE_SENT_ACTION":
               // Sent reports arriving while there is no current message are dropped.
               if (smsData == null || smsData.sms == null){ return; }
               if (getResultCode() == Activity.RESULT_OK) {
                  sentOK.add(1);
                  logThis(null, "MESSAGE_SENT_ACTION Part " + sentOK.size() + " OK ");
               } else {
                  sentOK.add(2);
                  logThis(null, "MESSAGE_SENT_ACTION Part " + sentOK.size() + " FAILED ");
               }
               // Example: a three-part message with reports OK, OK, failed ends with sentOK [1, 1,
               // 2], so sentStatus becomes 2 and the error info holds the last report's result
               // code.
               if (sentOK.size() == partSize) {
                  boolean result = true;
                  for (int aSentOK : sentOK) {
                     if (aSentOK == 2) {
                        result = false;
                        break;
                     }
                  }
                  if (!result) {
                     smsData.sms.setSentStatus(2);
                     smsData.sms.setErrorInfo("SentCode: " + getResultCode());
                     sentSmsData = null;
                     logThis(null, "MESSAGE_SENT_ACTION ALL FAILED ");
                  } else {
                     smsData.sms.setSentStatus(1);
                     smsData.sms.setReceivedStatus(0);
                     // Handing the message to sentSmsData lets delivery reports update it even
                     // after the next pass replaces smsData.
                     sentSmsData = smsData;
                     logThis(null, "MESSAGE_SENT_ACTION ALL OK ");
                  }
                  repository.update(smsData.sms);
               }
               break;
         
            case "com.example.smspro.MESSAGE_RECEIVED_ACTION":
               // Delivery reports count only for a message whose parts all reported sent.
               if (sentSmsData == null || sentSmsData.sms == null){ return; }
               if (getResultCode() == Activity.RESULT_OK) {
                  receivedOK.add(1);
                  logThis(null, "MESSAGE_RECEIVED_ACTION Part " + receivedOK.size() + " OK ");
               } else {
                  receivedOK.add(2);
                  logThis(null, "MESSAGE_RECEIVED_ACTION Part " + receivedOK.size() + " FAILED ");
               }
               if (receivedOK.size() == partSize) {
                  boolean result = true;
                  for (int aReceivedOK : receivedOK) {
                     if (aReceivedOK == 2) {
                        result = false;
                        break;
                     }
                  }
                  if (!result) {
                     sentSmsData.sms.setReceivedStatus(2);
                     // Appends the delivery code to any earlier error info, separated by a space.
                     sentSmsData.sms.setErrorInfo((sentSmsData.sms.getErrorInfo() == null ? "" : sentSmsData.sms.getErrorInfo() + " ") + "ReceivedCode: " + getResultCode());
                     logThis(null, "MESSAGE_RECEIVED_ACTION ALL FAILED ");
                  } else {
                     sentSmsData.sms.setReceivedStatus(1);
                     logThis(null, "MESSAGE_RECEIVED_ACTION ALL OK ");
                  }
                  repository.update(sentSmsData.sms);
                  // Cleared once all delivery reports are in, so later delivery broadcasts are
                  // ignored.
                  sentSmsData = null;
               }
               break;
         
            default:
               break;
         }
      }
   }
   
   /**
    * Example: with maxTimeWait 30 the limit is 1,800,000 ms, so this is true once 30 minutes have
    * passed since startWaitSent.
    */
   public final boolean timeOut(final long startWaitSent) {
      return (Calendar.getInstance().getTimeInMillis() - startWaitSent) >= TimeUnit.MINUTES.toMillis(maxTimeWait);
   }
   
   /**
    * Returns true only for an HTTP 200 reply with a non-empty body, stored in smsData.json; any
    * other code, a timeout or an exception gives false, and rpcode_get stays null when the request
    * throws.
    */
   public final boolean getNewSms() {
      if (smsData == null){ throw new AssertionError(); }
      //============================= EXECUTING ==========================
      HttpURLConnection urlConnection = null;
      BufferedReader reader = null;
      String json = null;
      
      try {
         final Uri builtUri = Uri.parse("https://connect.smspro-server.example/Api/PhoneConnect?")
               .buildUpon()
               .appendQueryParameter("makhachhang", makh)
               .appendQueryParameter("code", code)
               .build();
         final URL url = new URL(builtUri.toString());
         smsData.url_get = url.toString();
         urlConnection = (HttpURLConnection) url.openConnection();
         urlConnection.setDoInput(true);
         // Connect and read limits of 5 s each keep a slow server from blocking the pass for long.
         urlConnection.setConnectTimeout(5000);
         urlConnection.setReadTimeout(5000);
         urlConnection.connect();
         if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.defaultCharset()));
            final StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
               // Each line gets a newline, so the body is empty only when the reply had no lines.
               buffer.append(line).append("\n");
            }
            if (buffer.length() == 0) {
               json = null;
            } else {
               json = buffer.toString();
            }
            if (json != null) {
               smsData.json = json;
               smsData.rpcode_get = urlConnection.getResponseCode();
               return true;
            }
         }
         smsData.rpcode_get = urlConnection.getResponseCode();
         return false;
         //============================= END EXECUTING ========================
      } catch (SocketTimeoutException e) {
         logThis(null, "Timeout Connection: " + e);
         return false;
      } catch (Exception e) {
         logThis(true, "Có lỗi getNewSms: " + e);
         return false;
      } finally {
         if (urlConnection != null) {
            urlConnection.disconnect();
         }
         if (reader != null) {
            try {
               reader.close();
            } catch (final Exception ignored) {
            }
         }
      }
   }
   
   /**
    * Fills smsData.sms and status_get from the JSON; returns false when the body is missing, a
    * required field is null, or a field is absent or cannot be converted, which JSONObject reports
    * as an exception.
    */
   public final boolean extractJson() {
      if (smsData == null || smsData.json == null || TextUtils.isEmpty(smsData.json)) {
         logThis(true, "Can not extractJson");
         return false;
      }
      try {
         final JSONObject jsonObj = new JSONObject(smsData.json);
         // isNull is true both for a missing key and for an explicit JSON null.
         if (jsonObj.isNull("SoDienThoai") || jsonObj.isNull("NoiDung")) {
            logThis(true, "Phone or Message is null");
            return false;
         } else {
            final String phone = jsonObj.getString("SoDienThoai");
            final String noiDung = jsonObj.getString("NoiDung");
            final int sim = jsonObj.getInt("SIMGui");
            smsData.sms = new Sms(noiDung, phone);
            smsData.sms.setSim(sim);
            smsData.status_get = jsonObj.getString("TrangThaiGui");
            return true;
         }
      } catch (final JSONException e) {
         logThis(true, "jsonException: " + e);
      } catch (Exception e) {
         logThis(true, "extractJson: " + e);
      }
      return false;
   }
   
   /**
    * Sends a PUT with the status as a query parameter; the URL and code go into the Sending or the
    * result fields of smsData depending on the status, and only a 204 reply counts as success.
    */
   public final boolean updateStatus(final String status) {
      if (smsData == null){ throw new AssertionError(); }
      HttpURLConnection urlConnection = null;
      
      final boolean isUpdateSending = TextUtils.equals(status, "Sending");
      try {
         final Uri builtUri = Uri.parse("https://connect.smspro-server.example/Api/PhoneConnect?")
               .buildUpon()
               .appendQueryParameter("makhachhang", makh)
               .appendQueryParameter("code", code)
               .appendQueryParameter("status", status)
               .build();
         final URL url = new URL(builtUri.toString());
         if (isUpdateSending) {
            smsData.url_updateSending = url.toString();
         } else {
            smsData.url_updateResult = url.toString();
         }
         urlConnection = (HttpURLConnection) url.openConnection();
         urlConnection.setRequestMethod("PUT");
         urlConnection.setConnectTimeout(5000);
         urlConnection.setReadTimeout(5000);
         urlConnection.connect();
         if (isUpdateSending) {
            smsData.rpcode_updateSending = urlConnection.getResponseCode();
         } else {
            smsData.rpcode_updateResult = urlConnection.getResponseCode();
         }
         return urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
      } catch (Exception e) {
         if (e instanceof SocketTimeoutException) {
            logThis(null, "Timeout Connection: " + e);
         } else {
            logThis(true, "Có lỗi update " + status + ": " + e);
         }
         return false;
      } finally {
         if (urlConnection != null) {
            urlConnection.disconnect();
         }
      }
   }
   
   //============================= Other services ==========================
   public final void logThis(Boolean isError, final String noiDung) {
   }
   
   /**
    * Returns null, so the service can only be started, not bound.
    */
   @Override
   public IBinder onBind(final Intent intent) {
      return null;
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
   }
   
   /**
    * Builds and posts the service's notifications on one channel, all under NOTIFY_ID.
    */
   public class SNotification {
      public final NotificationManagerCompat nManager;
   
      public SNotification() {
         nManager = NotificationManagerCompat.from(SendSmsService.this);
         createChannel();
      }
   
      /**
       * Creating a channel whose id already exists only updates its name and description, so
       * building a new SNotification on each start reuses the same channel.
       */
      public final void createChannel() {
         NotificationChannelCompat channel = new NotificationChannelCompat
               .Builder("SERVICE_CHANNEL", NotificationManagerCompat.IMPORTANCE_HIGH)
               .setName("Dịch vụ chạy nền")
               .setDescription("Kết nối với phần mềm Sms Pro (trên máy tính) và gửi tin nhắn tự động theo thời gian thực")
               .setVibrationEnabled(true)
               .build();
         nManager.createNotificationChannel(channel);
      }
   
      /**
       * Tapping any of these notifications opens MainActivity; a null isOngoing or isSilent leaves
       * the builder's default.
       */
      public final NotificationCompat.Builder getBuilder(final String contentTitle, final String contentText, final Boolean isOngoing, final Boolean isSilent) {
         final Intent intent = new Intent(SendSmsService.this, MainActivity.class);
         final PendingIntent pendingIntent = PendingIntent.getActivity(SendSmsService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      
         NotificationCompat.Builder builder = new NotificationCompat.Builder(SendSmsService.this, "SERVICE_CHANNEL")
               .setContentTitle(contentTitle)
               .setContentText(contentText)
               .setSmallIcon(R.drawable.ic_sms_service)
               .setWhen(START_TIME)
               .setContentIntent(pendingIntent)
               .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setCategory(NotificationCompat.CATEGORY_PROGRESS)
               .setContentInfo("Nhấn vào thông báo để mở app");
         if (isOngoing != null) {
            builder.setOngoing(isOngoing);
         }
         if (isSilent != null) {
            builder.setSilent(isSilent);
         }
         return builder;
      }
   
      /**
       * Ongoing notification with an indeterminate bar, passed to startForeground.
       */
      public final Notification getStarted() {
         NotificationCompat.Builder builder = getBuilder(SendSmsService.this.getString(R.string.notifyTitleDefault), "Đã gửi " + smsSent + " SMS", true, null)
               .setProgress(0, 0, true);
         return builder.build();
      }
   
      /**
       * The bar is drawn half full, max smsSent*2 and progress smsSent, and full when isOver. For
       * example, with 3 sent it shows 3 of 6, or 6 of 6 when the service has stopped; with 0 sent
       * both values are 0.
       */
      public final Notification getUpdated(final String contentTitle, final boolean silent, final boolean isOver) {
         int max = smsSent * 2;
         int progress = smsSent;
         if (isOver) {
            progress = max;
         }
         NotificationCompat.Builder builder = getBuilder(contentTitle, "Đã gửi " + smsSent + " SMS", null, silent)
               .setProgress(max, progress, false);
         return builder.build();
      }
   
      /**
       * Silent, ongoing, indeterminate notice shown after each sent message and when the
       * connection returns.
       */
      public final Notification getUpdateProgress() {
         NotificationCompat.Builder builder = getBuilder("Đang gửi tin nhắn trong nền", "Đã gửi " + smsSent + " SMS", true, true)
               .setProgress(0, 0, true);
         return builder.build();
      }
   
      public final void showNotify(final Notification notification) {
            nManager.notify(NOTIFY_ID, notification);
      }
   
      public final void showUpdateNotify(final String contentTitle, final boolean silent, final boolean isOver) {
         showNotify(getUpdated(contentTitle, silent, isOver));
      }
   }
}
