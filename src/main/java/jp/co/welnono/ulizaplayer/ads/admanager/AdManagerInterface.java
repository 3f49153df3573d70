package jp.co.welnono.ulizaplayer.ads.admanager;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;

/**
 * Ad control used by the player. AdManager leaves pause, resume, completeContent and stopContent
 * empty, and getAdCount returns -1 when there is no client.
 */
public interface AdManagerInterface {
    /**
     * Listener to be notified about player events.
     *
     * @return
     */
	public IPlayerControlListener getPlayerEventListener();

	/**
     * Query/Download/Play ads for the given video content.
     *
	 */
	public void queryAd();

	/**
     * Pause all ads as well as video content.
     *
	 */
	public void pause();

	/**
	 * Resume all ads as well as video content.
     *
	 */
	public void resume();

	/**
     * Video content is completed.
     *
	 */
	public void completeContent();

	/**
     * Video content is stopped.
     *
	 */
	public void stopContent();

	/**
     * Seek video content.
     *
	 * @param seekPosition position for seek
	 * @param seekType type of seek
	 */
	public void seekContent(final int seekPosition, int seekType);

	/**
     * Get an url of the ad tag.
     *
	 * @return
	 */
	public String getAdUrl();

	/**
     * Specify if this ad manager support IMA SDK.
     *
	 * @return
	 */
	public boolean isIMA();

    /**
     * Get the number of ads.
     *
     * @return a specified Integer.
     */
    public int getAdCount();
}
