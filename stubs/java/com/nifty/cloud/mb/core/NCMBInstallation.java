/*
 * Stand-in for the NCMB push backend client (mobile backend service): only the members that
 * PushService calls. Nothing leaves the process; see NCMBInstallation.
 */
package com.nifty.cloud.mb.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The device's installation. The registration token is made here, as no push service is reached,
 * and saved installations are kept in this process's data store; a new installation whose token
 * is already stored is refused with E409001, as the backend does. Callbacks run at once.
 */
public class NCMBInstallation {
    static final List<NCMBInstallation> STORE = new ArrayList<>();
    private static NCMBInstallation current;

    private final Map<String, Object> fields = new HashMap<>();

    public static synchronized NCMBInstallation getCurrentInstallation() {
        if (current == null) {
            current = new NCMBInstallation();
        }
        return current;
    }

    public static NCMBQuery<NCMBInstallation> getQuery() {
        synchronized (STORE) {
            return new NCMBQuery<>(new ArrayList<>(STORE));
        }
    }

    public void getRegistrationIdInBackground(String senderId, DoneCallback callback) {
        if (NCMB.applicationKey == null || senderId == null) {
            callback.done(new NCMBException("E401001", "not initialized"));
            return;
        }
        if (getDeviceToken() == null) {
            fields.put("deviceToken", UUID.randomUUID().toString());
        }
        callback.done(null);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(DoneCallback callback) {
        NCMBException error = null;
        synchronized (STORE) {
            String id = getObjectId();
            NCMBInstallation same = null;
            for (NCMBInstallation stored : STORE) {
                if (id != null ? id.equals(stored.getObjectId()) : getDeviceToken().equals(stored.getDeviceToken())) {
                    same = stored;
                }
            }
            if (id == null && same != null) {
                error = new NCMBException("E409001", "duplication");
            } else {
                if (id == null) {
                    setObjectId(UUID.randomUUID().toString());
                }
                NCMBInstallation copy = new NCMBInstallation();
                copy.fields.putAll(fields);
                STORE.remove(same);
                STORE.add(copy);
            }
        }
        if (callback != null) {
            callback.done(error);
        }
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public String getDeviceToken() {
        return (String) fields.get("deviceToken");
    }

    public String getObjectId() {
        return (String) fields.get("objectId");
    }

    public void setObjectId(String objectId) {
        fields.put("objectId", objectId);
    }
}
