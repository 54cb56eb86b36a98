package com.google.android.gms.common;

/** Stand-in for the Play services exception of the same name; the stand-in client never throws it. */
public class GooglePlayServicesRepairableException extends Exception {
}
