package jp.co.welnono.ulizaplayer.ads;

/**
 * Opens the click-through page of an ad.
 */
public interface ClickThroughHandler {

    void openClickThrough(String url);
}
