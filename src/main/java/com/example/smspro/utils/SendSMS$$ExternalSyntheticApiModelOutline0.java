/*
 * Declares an empty abstract class in the utils package with no members.
 */
package com.example.smspro.utils;

public abstract /* synthetic */ class SendSMS$$ExternalSyntheticApiModelOutline0 {
}
