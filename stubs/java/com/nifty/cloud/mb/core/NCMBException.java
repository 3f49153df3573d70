/*
 * Stand-in for the NCMB push backend client (mobile backend service): only the members that
 * PushService calls. Nothing leaves the process; see NCMBInstallation.
 */
package com.nifty.cloud.mb.core;

public class NCMBException extends Exception {
    private final String code;

    public NCMBException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
