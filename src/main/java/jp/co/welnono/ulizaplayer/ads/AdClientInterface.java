package jp.co.welnono.ulizaplayer.ads;

import jp.co.welnono.videoads.Ad;

/**
 * VMAPを処理するサービスのインターフェース.
 *
 */
public interface AdClientInterface {

    /** 不明な時刻. */
    int TIMEOFFSET_UNKNOWN = Integer.MIN_VALUE;
    /** 再生開始時刻. */
    int TIMEOFFSET_PREROLL = 0;
    /** 再生終了時刻. */
    int TIMEOFFSET_POSTROLL = -1;

    /**
     * 広告情報を取得する.<br>
     * ConditionのevaluateWithPositionメソッド内実装にて、
     * 各広告種別毎（preroll/midroll/postroll）の取得条件を設定する.
     * @param cond 広告情報取得の条件
     * @return 取得された広告
     */
    Ad pullAd(Condition cond);

    /**
     * 広告ポッドの消費状態を未使用に戻す.
     * @param cond 広告種別の判定
     */
    void resetAdBreakConsumeStatus(Condition cond);

    /**
     * ライブ再生における中間広告までの情報を登録する.
     * @param adClientInitParam AdClientInitParam
     */
    void addLiveAdBreak(AdClientInitParam adClientInitParam);

    /**
     * 広告クライアントの初期化を行う.
     */
    void init();

    /**
     * 広告ブレークのダウンロードを開始する.
     */
    void startDownloadAdBreak();

    /**
     * Prerollフェーズで保留されたダウンロード処理を実行する.<br>
     * Postrollフェーズで保留されたダウンロード処理を実行する.
     */
    void schedulePreRollDownload();

    /**
     * Prerollフェーズで保留されたダウンロード処理を実行する.<br>
     * Postrollフェーズで保留されたダウンロード処理を実行する.<br>
     * MidRollは再生済みではなく、最も早いMidRollのVASTだけをダウンロードする.
     * @param position シークした位置
     */
    void scheduleMidRollDownloadWithSeekPosition(int position);

    /**
     * Prerollフェーズで保留されたダウンロード処理を実行する.<br>
     * Postrollフェーズで保留されたダウンロード処理を実行する.<br>
     * MidRollは再生済みではなく、再生中を含めて先のスケジュールの分をすべてダウンロードする.
     * @param position 現時点の再生位置
     */
    void scheduleMidRollDownloadWithPlayingPosition(int position);

    /**
     * Postrollフェーズで保留されたダウンロード処理を実行する.<br>
     * 再生終了時のダウンローダーリストの待機を解消する
     */
    void schedulePostRollDownload();

    /***
     * これ以降はダウンロードキューの実行が実行されない.
     */
    void cancel();

    /**
     * AdClientの初期化が完了しているかを取得する.
     *
     * @return AdClientの初期化が完了している場合はtrue
     */
    boolean isInitDone();

    /**
     * AdClientの初期化中かを取得する.
     *
     * @return AdClientの初期化中の場合はtrue
     */
    boolean isInitializing();

    /**
     * AdClientのダウンロード済みの広告総数を取得する.
     *
     * @return 広告総数
     */
    int getAdCount();

    /**
     * 未ダウンロードの広告総数を取得する.
     *
     * @return 広告総数
     */
    int downloadQueueCount();

    /**
     * ダウンロード済の広告数を取得する.<br>
     * ※追加のダウンロード処理と同期させること.<br>
     *
     * @return ダウンロード済の広告数
     */
    int downloadedAdCount();

    /**
     * AdClient 初期化時に指定されたAdUriを取得する.
     *
     * @return AdUri
     */
    String getAdUri();

    /**
     * 広告状態を通知するリスナーを登録する.
     */
    void setListener(AdClientListener listener);

    /**
     * 広告をダウンロードキューから削除する.<br>
     * スキップした広告、再生開始時間から十分に時間の経過した広告など、<br>
     * ダウンロードが不要となった広告をダウンロードキューから削除することで、クライアントの動作を軽量化させる.
     *
     * @param cond 広告削除の条件クラス
     */
    void clearDownloadAd(Condition cond);

    /**
     * 広告クライアント内のダウンロードキューを削除する.
     */
    void clearDownloadQueue();

    /**
     * 広告を取得する条件を記述したクラス.
     *
     */
    abstract class Condition {
        /**
         * 条件を記述する.
         *
         * @return Falseの場合、条件を満たさないと判断し次の広告を取得する.
         */
        public boolean evaluateWithPosition(int position) {
            // The default accepts nothing, so pullAd-style callers skip every ad unless a subclass
            // overrides this. TIMEOFFSET_UNKNOWN uses Integer.MIN_VALUE so it cannot clash with
            // pre-roll 0 or post-roll -1.
            return false;
        }
    }

    /**
     * AdClientInterfaceの利用者が実装すべきリスナー.
     *
     */
    interface AdClientListener {
        /**
         * 初期化完了時に呼び出される.
         */
        void onInitDone();

        /**
         * 広告ダウンロード時に呼び出される.
         */
        void onDownloadAd();

        /**
         * ダウンロードキューが空になった時に呼び出される.
         */
        void onDownloadQueueEmpty();

        /**
         * パノラマ広告かどうかを返す.
         *
         * @return パノラマ広告かどうか
         */
        boolean isPanorama();
    }
}
