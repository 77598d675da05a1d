/*
 * Background work that registers this device with the gateway server by sending the shared
 * ConnectInfo as query parameters in a PUT request. The static connectInfo must be set before the
 * work runs. The result is success only when the server answers 204 No Content.
 */
package com.example.smspro.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.net.URL;

public class FirstConnect extends Worker {
    /**
     * Shared with whatever schedules the work; it is read on each run and never cleared here.
     */
    public static ConnectInfo connectInfo;


    public FirstConnect(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (connectInfo == null) {
            Log.e("ABC", "connectInfo == null");
            return Result.failure();
        }
        String urlBase = "https://api.smsgateway.example/Api/PhoneConnect?";
        HttpURLConnection urlConnection = null;
        try {
            Uri builtURI = Uri.parse(urlBase).buildUpon()
                    .appendQueryParameter("makhachhang", connectInfo.getMaKH())
                    .appendQueryParameter("code", connectInfo.getCode())
                    .appendQueryParameter("soluongsim", String.valueOf(connectInfo.getSimCount()))
                    .appendQueryParameter("siminfo", connectInfo.getSimInfo())
                    .appendQueryParameter("devicename", connectInfo.getDeviceName())
                    .build();

            URL requestURL = new URL(builtURI.toString());
            urlConnection = (HttpURLConnection) requestURL.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.connect();
            // Any other status, such as 200 or 401, fails with the code stored under "rpcode" in
            // the output data.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
                return Result.success();
            else
                return Result.failure(new Data.Builder().putInt("rpcode", urlConnection.getResponseCode()).build());
        } catch (Exception e) {
            // Malformed URLs and I/O errors fail with no output data, the same as a null
            // connectInfo.
            Log.e("ABC", "Connection: " + e.toString());
            return Result.failure();
        } finally {
            // Runs on every path, including the returns inside the try block, so an opened
            // connection is always released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

}
