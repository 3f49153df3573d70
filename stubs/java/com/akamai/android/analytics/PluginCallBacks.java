/*
 * Stand-in for the Akamai Media Analytics plug-in (an analytics service): the player state it
 * asks the host player for.
 */
package com.akamai.android.analytics;

public interface PluginCallBacks {
    float streamHeadPosition();
    float streamLength();
    float getFps();
    String streamURL();
    boolean isLive();
    String videoSize();
    String viewSize();
    long bytesLoaded();
    String serverIP();
    float playBackRate();
    int droppedFrames();
    boolean isPlaying();
}
