/*
 * Callbacks an ad manager uses to hand results back to its host: loaded breaks, errors, content
 * resume, forwarded player events, and queries such as whether the fragment is resumed.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import android.view.ViewGroup;

import java.security.cert.Extension;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.videoads.Ad;

public interface AdEventListener {
	/**
	 * AdManager passes this code with a null Extension when a query arrives while a linear ad is
	 * still playing.
	 */
	public static final int ANOTHER_LINEARAD_PLAYING = 1;

	public ViewGroup getCompanionView();

	public void loaded(Ad ad);

	public void	error();

	public void error(int code, Extension ext);

	public void pauseContent();

	public void resumeContent();

	public void completionAllAd();

	public boolean isResumedFragment();

	public void onStop(IPlayerControlListener.PlayerControlEvent event);

	public void onCompletion(IPlayerControlListener.PlayerControlEvent event);

	public void onSkip(IPlayerControlListener.PlayerControlEvent event);

	public void onStart(IPlayerControlListener.PlayerControlEvent event);

	public void onPause(IPlayerControlListener.PlayerControlEvent event);

	void onTapped();

	public void showCompanionByIMA(int width, int height);
}
