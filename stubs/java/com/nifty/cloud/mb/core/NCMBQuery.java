/*
 * Stand-in for the NCMB push backend client (mobile backend service): only the members that
 * PushService calls. Nothing leaves the process; see NCMBInstallation.
 */
package com.nifty.cloud.mb.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over the installations stored in this process.
 */
public class NCMBQuery<T extends NCMBInstallation> {
    private final List<T> source;
    private final Map<String, Object> equals = new HashMap<>();

    NCMBQuery(List<T> source) {
        this.source = source;
    }

    public void whereEqualTo(String key, Object value) {
        equals.put(key, value);
    }

    public void findInBackground(FindCallback<T> callback) {
        List<T> results = new ArrayList<>();
        for (T item : source) {
            boolean match = true;
            for (Map.Entry<String, Object> condition : equals.entrySet()) {
                Object value = item.get(condition.getKey());
                match &= value == null ? condition.getValue() == null : value.equals(condition.getValue());
            }
            if (match) {
                results.add(item);
            }
        }
        callback.done(results, null);
    }
}
