/*
 * Mutable holder for the playback state AdManager reads through AdProgressInterface: the player,
 * its parameters, the currently playing asset and the content video asset. Fields start null and
 * change only through setters, which do no checks. AdManager therefore guards each read against a
 * missing value.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

public class AdProgress {
	/**
	 * AdManager prefers this player's own asset, and reads currentMoviePlayerAsset only when the
	 * player or its asset is null.
	 */
	private MoviePlayerInterface player;
	private MoviePlayerParam moviePlayerParam;
	/**
	 * 現在プレイされている動画を指しているAsset.
	 */
	private MoviePlayerAsset currentMoviePlayerAsset;
	/**
	 * Content Videoを指しているAsset.
	 */
	private MoviePlayerAsset contentVideoAsset;
	public MoviePlayerInterface getPlayer() {
		return player;
	}
	public void setPlayer(MoviePlayerInterface player) {
		this.player = player;
	}
	public MoviePlayerParam getMoviePlayerParam() {
		return moviePlayerParam;
	}
	public void setMoviePlayerParam(MoviePlayerParam moviePlayerParam) {
		this.moviePlayerParam = moviePlayerParam;
	}
	public MoviePlayerAsset getCurrentMoviePlayerAsset() {
		return currentMoviePlayerAsset;
	}
	public void setCurrentMoviePlayerAsset(MoviePlayerAsset currentMoviePlayerAsset) {
		this.currentMoviePlayerAsset = currentMoviePlayerAsset;
	}
	public MoviePlayerAsset getContentVideoAsset() {
		return contentVideoAsset;
	}
	public void setContentVideoAsset(MoviePlayerAsset contentVideoAsset) {
		this.contentVideoAsset = contentVideoAsset;
	}
}
