/*
 * Stand-in for the NCMB push backend client (mobile backend service): only the members that
 * PushService calls. Nothing leaves the process; see NCMBInstallation.
 */
package com.nifty.cloud.mb.core;

import java.util.List;

public interface FindCallback<T> {
    void done(List<T> results, NCMBException e);
}
