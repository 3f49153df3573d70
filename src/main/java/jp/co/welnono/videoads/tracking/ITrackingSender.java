package jp.co.welnono.videoads.tracking;

import java.util.Map;

/**
 * Sends one tracking request.
 */
public interface ITrackingSender {

    void send(String url, Map<String, String> headers, byte[] body);
}
