/*
 * Stand-in for the Akamai Media Analytics plug-in (an analytics service): why a play ended.
 */
package com.akamai.android.analytics;

public enum EndReasonCodes {
    Play_End_Detected
}
