/*
 * Holds the list of active SIM subscriptions and offers helpers for the platform SIM and SMS
 * services. ConnectInfo reads getSimCount and getSimInfo from it to describe the device's SIMs.
 */
package com.example.smspro.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.example.smspro.datamodel.Repository;

import java.util.List;

public class SendSMS {
    public Context context;
    public Repository repo;
    public final List<SubscriptionInfo> subInfoList;

    public SendSMS(Context context, Repository repo, List<SubscriptionInfo> subInfoList) {
        this.repo = repo;
        this.context = context;
        this.subInfoList = subInfoList;
    }

    public SendSMS(Context context, Repository repo) {
        this.repo = repo;
        this.context = context;
        // The list is fetched once here, and the final field keeps that same list for the life of
        // this instance.
        this.subInfoList = getSubManager(context).getActiveSubscriptionInfoList();
    }

    public static SubscriptionManager getSubManager(Context mContext) {
        SubscriptionManager subManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            subManager = mContext.getSystemService(SubscriptionManager.class);
        } else {
            subManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }
        return subManager;
    }

    public static SmsManager getSmsManager(Context mContext, int subId) {
        SmsManager smsManager;
        // Android 12 and later get SmsManager as a system service bound to subId, while older
        // releases use the static per-subscription factory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            smsManager = mContext.getSystemService(SmsManager.class).createForSubscriptionId(subId);
        } else {
            smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
        }
        return smsManager;
    }

    /**
     * The subscription list is null when no SIM is active: that counts as no SIM.
     */
    public int getSimCount() {
        return subInfoList == null ? 0 : subInfoList.size();
    }

    public String getSimInfo() {
        String simInfo = "";
        if (subInfoList == null) return simInfo;
        // Carrier names are joined with "|": two SIMs on carriers "A" and "B" give "A|B", and an
        // empty list gives an empty string.
        for (SubscriptionInfo subInfo : subInfoList) {
            if (!TextUtils.isEmpty(simInfo))
                simInfo = simInfo + "|";
            simInfo = simInfo + subInfo.getCarrierName();
        }
        return simInfo;
    }

}
