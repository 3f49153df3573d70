/*
 * Stand-in for the Google Cast framework (a device): told when the Cast state changes.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
