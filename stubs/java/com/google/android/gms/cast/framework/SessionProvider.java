/*
 * Stand-in for the Google Cast framework (a device): a provider of sessions other than Cast.
 * Nothing implements it; the options provider returns none.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
