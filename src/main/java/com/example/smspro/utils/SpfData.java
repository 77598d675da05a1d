/*
 * Static helpers over two private SharedPreferences files: "login" holds the customer key and
 * code, and "LASTSIMINFO" holds a fingerprint of the last seen SIM set. setLastSimInfo stores the
 * fingerprint that simIsChanged later compares against, so a change is reported until the new set
 * is saved.
 */
package com.example.smspro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionInfo;

import java.util.List;

public abstract class SpfData {
    public static SharedPreferences getSpf(Context mContext, String dataName) {
        return mContext.getSharedPreferences(dataName, Context.MODE_PRIVATE);
    }

    public static void setLogin(Context mContext, String maKH, String code) {
        SharedPreferences.Editor editor = getSpf(mContext, "login").edit();
        editor.putString("makh", maKH);
        editor.putString("code", code);
        // apply writes to disk asynchronously but updates the in-memory values at once, so an
        // isLogin call right after sees them.
        editor.apply();
    }

    public static String getMaKH(Context mContext) {
        return getSpf(mContext, "login").getString("makh", null);
    }

    public static String getCode(Context mContext) {
        return getSpf(mContext, "login").getString("code", null);
    }

    public static boolean isLogin(Context mContext) {
        return getSpf(mContext, "login").getString("makh", null) != null
                && getSpf(mContext, "login").getString("code", null) != null;
    }

    public static void setLastSimInfo(Context context, List<SubscriptionInfo> subInfoList) {
        String simInfo = simInfoToString(subInfoList);

        SharedPreferences.Editor editor = getSpf(context, "LASTSIMINFO").edit();
        editor.putString("SIMINFO", simInfo);
        editor.apply();
    }

    public static boolean simIsChanged(Context context, List<SubscriptionInfo> subInfoList) {
        String newSimInfo = simInfoToString(subInfoList);
        String lastSimInfo = getSpf(context, "LASTSIMINFO").getString("SIMINFO", null);
        // A missing stored fingerprint counts as a change, so a check made before any save returns
        // true.
        return lastSimInfo == null || !lastSimInfo.equals(newSimInfo);
    }

    public static boolean lastSimIsNull(Context context) {
        String lastSimInfo = getSpf(context, "LASTSIMINFO").getString("SIMINFO", null);
        return lastSimInfo == null;
    }

    public static String simInfoToString(List<SubscriptionInfo> subInfoList) {
        // The count comes first, then each subscription's id, slot, display name and carrier with
        // no separators: one SIM with id 3, slot 0, name "X" and carrier "Y" gives "130XY".
        StringBuilder simInfo = new StringBuilder("" + subInfoList.size());
        for (SubscriptionInfo subInfo : subInfoList) {
            simInfo.append(subInfo.getSubscriptionId());
            simInfo.append(subInfo.getSimSlotIndex());
            simInfo.append(subInfo.getDisplayName());
            simInfo.append(subInfo.getCarrierName());
        }
        return simInfo.toString();
    }
}
