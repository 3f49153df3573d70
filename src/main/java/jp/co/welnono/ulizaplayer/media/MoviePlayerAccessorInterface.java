/*
 * Gives access to a movie player's ad state, asset URL, playback position and key event handling.
 */
package jp.co.welnono.ulizaplayer.media;

import android.view.KeyEvent;

public interface MoviePlayerAccessorInterface {

	// 広告動画再生中かどうか判定用のIF
	boolean isPlayingAdvertise();

	// キーイベントの伝達用のIF
	boolean dispatchKeyEvent(KeyEvent event);

	// 再生対象のアセットURL
	String getAssetUrl();

	// 現在の再生位置
	int getCurrentPosition();
}
