package jp.co.welnono.ulizaplayer.ads;

import android.view.ViewGroup;

import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * 広告用の各種コントローラ、IMAなどクラスを管理するインターフェース.
 *
 */
public interface AdControllerManagerInterface {

    /**
     * 広告クライアントを取得する.
     *
     * @return 広告クライアント
     */
    AdClientInterface getAdClient();

    /**
     * 共通の広告情報を取得する.
     *
     * @return 共通の広告情報
     */
    IAdvertisingInfo getAdvertisingInfo();

    /**
     * コンパニオン広告を表示するViewを取得する.
     *
     * @return コンパニオン広告を表示するView
     */
    ViewGroup getCompanionAdView();

    /**
     * コンパニオン広告用のコントローラを取得する.
     *
     * @return コンパニオン広告用のコントローラ
     */
    CompanionAdsControllerInterface getCompanionAdsController();

    /**
     * コンパニオン広告を表示する.
     *
     * @param width  コンパニオン広告の横サイズ
     * @param height コンパニオン広告の縦サイズ
     */
    void showCompanionByIMA(int width, int height);
}
