/*
 * Room entity for one history row, where Room maps every public field to a column of the sms
 * table. A new Sms has only phone and message set, and callers fill the rest through setters
 * before inserting. The id starts at 0, which Room's autoGenerate treats as unset, so the insert
 * assigns it.
 */
package com.example.smspro.datamodel;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A sent message, one row of the history. Status codes are those that SendSmsTestActivity and
 * SendSmsService write: sentStatus -1 cleared, 0 sending, 1 sent, 2 failed; receivedStatus -1 not
 * reported, 0 waiting, 1 delivered, 2 failed.
 */
@Entity(tableName = "sms")
public class Sms {
    /**
     * Each inserted row gets an id larger than those of the rows already in the table, which is
     * what SmsDao's newest-first order relies on.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String phone;
    public String message;
    public long sendingTime;
    public int sentStatus;
    public int receivedStatus;
    public int subID;
    /**
     * In SendSmsTestActivityTest, a send through subscription 2, the SIM in slot 1, is stored with
     * sim 1, so this value is not the subscription id.
     */
    public int sim;
    /**
     * The tests store texts such as "SentCode: 1" here for a failed send.
     */
    public String errorInfo;

    /**
     * The status fields start at 0, which under the codes above reads as sending and waiting until
     * a setter changes them.
     */
    public Sms(String message, String phone) {
        this.message = message;
        this.phone = phone;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public String getMessage() {
        return message;
    }

    public long getSendingTime() {
        return sendingTime;
    }

    public void setSendingTime(long sendingTime) {
        this.sendingTime = sendingTime;
    }

    public int getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }

    public int getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(int receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public void setSubID(int subID) {
        this.subID = subID;
    }

    public int getSim() {
        return sim;
    }

    public void setSim(int sim) {
        this.sim = sim;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
