/*
 * Keeps an ordered list of ads, with index 0 as the head. The head is consumed with popAd, or with
 * pullWithCondition when a Condition accepts it. Ads are added at either end, or inserted and then
 * re-sorted with a comparator. Every method is synchronized on the store, so a check such as
 * isEmpty and a later pop are separate locked steps.
 */
package jp.co.welnono.ulizaplayer.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.welnono.videoads.Ad;

/**
 * AdのListを管理するクラス.
 *
 */
public class AdStore {
    /**
     * Index 0 is the head that popAd, pullWithCondition and isAdPods look at.
     */
    private final List<Ad> mList;

    /**
     * コンストラクタ.
     */
    public AdStore() {
        super();
        mList = new ArrayList<Ad>();
    }

    /**
     * Array先頭の広告を取り出す.
     *
     * @return Array先頭の広告. 空の場合はnull
     */
    public synchronized Ad popAd() {
        return mList.isEmpty() ? null : mList.remove(0);
    }

    /**
     * 広告をArrayの先頭に追加する.
     *
     * @param ad 広告
     */
    public synchronized void stackAdTop(Ad ad) {
        mList.add(0, ad);
    }

    /**
     * ArrayListに広告を追加する.
     *
     * @param ad 広告
     */
    public synchronized void stackAd(Ad ad) {
        mList.add(ad);
    }

    /**
     * 広告を追加し、コンパレータで広告リストをソートする.
     *
     * @param ad            クライアントの広告
     * @param adsComparator ソートに使うコンパレータ
     */
    public synchronized void stackAd(Ad ad, Comparator<Ad> adsComparator) {
        mList.add(ad);
        // Re-sorts the whole list after each insert, so the head follows the comparator rather
        // than arrival order. Collections.sort is stable, so ads the comparator treats as equal
        // keep their relative order.
        Collections.sort(mList, adsComparator);
    }

    /**
     * Listが空かどうか.
     *
     * @return Listが空の場合はtrue, 空でない場合はfalse.
     */
    public synchronized boolean isEmpty() {
        return mList.isEmpty();
    }

    /**
     * Listのサイズを取得する.
     *
     * @return リストのサイズ
     */
    public synchronized int size() {
        return mList.size();
    }

    /**
     * 条件に適合した広告をリストから削除する.
     *
     * @param cond 広告削除の条件クラス
     */
    public synchronized void removeAds(Condition cond) {
        if (cond != null) {
            // Loops over a snapshot, so removing from mList inside the loop does not throw
            // ConcurrentModificationException. remove(ad) drops the first element equal to ad.
            List<Ad> adList = new ArrayList<Ad>(mList);
            for (Ad ad : adList) {
                if (cond.evaluate(ad)) {
                    // 判定に該当した広告全てを削除する
                    mList.remove(ad);
                }
            }
        }
    }

    /**
     * 先頭の広告が条件に適合した場合、その広告を取り出す.<br>
     *
     * @param cond 広告取得の条件クラス。
     * @return 取得された広告. 適合しない場合はnull
     */
    public synchronized Ad pullWithCondition(Condition cond) {
        Ad result;
        if (cond == null) {
            // 条件が指定されていない場合
            result = null;
        } else if (mList.isEmpty()) {
            // リストが空の場合
            result = null;
        } else {
            // Only the head is tested. A matching ad further down the list is not returned.
            result = mList.get(0);
            if (cond.evaluate(result)) {
                mList.remove(0);
            } else {
                result = null;
            }
        }
        return result;
    }

    /***
     * リスト先頭の広告が指定の広告と一致し、かつ後続の広告がある（広告ポッドの一部である）かを返す.
     *
     * @param ad 広告
     * @return 広告ポッドの一部である場合はtrue
     */
    public synchronized boolean isAdPods(Ad ad) {
        boolean result = false;

        if (!mList.isEmpty()) {
            Iterator<Ad> adList = mList.iterator();
            if (adList.hasNext()) {
                Ad nextAd = adList.next();
                // True only when the head equals ad and at least one more ad follows. For example,
                // [a, b] with a gives true, while [a] gives false.
                if (nextAd.equals(ad) && mList.size() > 1) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * 広告を取得する条件を記述したクラス.
     *
     */
    public static abstract class Condition {
        /**
         * 条件を記述する.
         *
         * @param ad Ad
         * @return 条件を満たす場合はtrue
         */
        public boolean evaluate(Ad ad) {
            // The default matches nothing, so a subclass that does not override this removes and
            // pulls no ads.
            return false;
        }
    }
}
