/*
 * Declares an empty abstract class with no members in this package.
 */
package com.example.smspro.activities;

public abstract class MainActivity$$ExternalSyntheticApiModelOutline0 {}
