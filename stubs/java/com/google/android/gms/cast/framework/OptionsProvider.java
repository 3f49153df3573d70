/*
 * Stand-in for the Google Cast framework (a device): the app's options, named by the manifest
 * meta-data com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
