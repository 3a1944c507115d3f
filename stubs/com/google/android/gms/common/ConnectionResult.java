package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (play-services-basement): why a connection
 * failed. The stand-in client never makes one.
 */
public final class ConnectionResult {
}
