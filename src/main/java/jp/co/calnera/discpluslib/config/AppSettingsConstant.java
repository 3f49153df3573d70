/*
 * Holds two shared constants: a new-arrival period and the image ID that counts as no image.
 */
package jp.co.calnera.discpluslib.config;

public class AppSettingsConstant {

    /**
     * 定数: 新着判定ワープ期間.
     */
    public static final int NEW_WARP_TERM = 30;

    /**
     * 定数：　コンテンツIDが存在しない状態のURLはない状態として扱う.
     */
    public static final String NO_IMAGE_URL_ID = "0";

}
