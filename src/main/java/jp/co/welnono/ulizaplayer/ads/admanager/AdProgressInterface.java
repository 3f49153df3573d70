/*
 * Source of the current AdProgress, which AdManager re-reads on each check.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

public interface AdProgressInterface{
	AdProgress getAdProgress();
}
