/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.example.smspro.service;

public abstract /* synthetic */ class SendSmsService$$ExternalSyntheticApiModelOutline0 {
}
