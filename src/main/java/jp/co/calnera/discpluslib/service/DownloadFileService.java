/*
 * Runs a user's queued content downloads one at a time inside an Android service and reports every
 * step to the UI through local broadcasts. Bound clients get the service from the binder and call
 * the register, restart, pause, wait and delete methods, each of which writes queue rows through
 * DownloadService or DownloadDao. startDownload picks the next runnable row, checks the network
 * policy and free space, logs in, runs the shared DownloadFile singleton and then calls itself
 * again, so the queue drains one row at a time. The singleton holds the active download ID and the
 * cancel and delete flags that every method reads, and the timer field drives the progress ticks.
 * A connectivity receiver's handler resumes the queue or puts it in the wait state when the
 * network changes.
 */
package jp.co.calnera.discpluslib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.calnera.discpluslib.R;
import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.entity.api.APIDownloadCountEntity;
import jp.co.calnera.discpluslib.entity.api.APILoginEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.DownloadFileProgressBytes;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.DownloadHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.LoginCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.service.receiver.DownloadNetworkReceiver;
import jp.co.calnera.discpluslib.service.task.download.DownloadFile;
import jp.co.calnera.discpluslib.utilities.ActivityManagerUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.NetworkUtil;

/**
 * Class 名：DownloadFileService <br>
 * <br>
 * 概要：ダウンロード処理をバッチ処理にする<br>
 *
 */
public class DownloadFileService extends Service {

    /**
     * LOG_TAG <br>
     */
    private static final String TAG = "DownloadFileService";

    /**
     * downloadInstance :ダウンロード中のインスタンスを保持します<br>
     */
    private DownloadFile downloadInstance = DownloadFile.getInstance();

    /**
     * Class 名：DownloadFileBinder <br>
     * <br>
     * 概要：ダウンロードを管理するバインダー<br>
     *
     */
    public class DownloadFileBinder extends Binder{
        /**
         * Hands back the enclosing service itself, so a bound client in the same process calls its
         * public methods directly rather than through IPC.
         */
        public DownloadFileService getService(){
            Log.w(TAG, "getService");
            return DownloadFileService.this;
        }
    }

    /**
     * downloadBind<br>
     */
    private final IBinder downloadBind = new DownloadFileBinder ();

    /**
     * onBind <br>
     *
     * @param intent
     * @return
     */
    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind gets the same binder instance, which is created once per service object.
        return downloadBind;
    }

    /**
     * timer<br>
     */
    private Timer timer = null;

    /**
     * broadcastReceiver<br>
     */
    private LocalBroadcastManager broadcastReceiver;

    /**
     * networkReceiver<br>
     */
    private DownloadNetworkReceiver networkReceiver;

    /**
     * onCreate <br>
     */
    @Override
    public void onCreate() {
        // Field initialisers run before onCreate, so updateNetworkHandler already exists when it
        // is handed to the receiver below.
        super.onCreate();
        Log.i("ServiceLifecycle", "onCreate");

        // レシーバー登録
        broadcastReceiver = LocalBroadcastManager.getInstance(this);
        networkReceiver = new DownloadNetworkReceiver();
        // The system sends the connectivity change, so the receiver is registered with the context.
        IntentFilter messageFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // The registration made here is undone only in onDestroy.
        registerReceiver(networkReceiver, messageFilter);
        // The receiver passes each connectivity result to updateNetworkHandler, which resumes
        // downloads on status 1 and moves the active one to wait on status 0.
        networkReceiver.registerHandler(updateNetworkHandler);

    }

    /**
     * onStartCommand <br>
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.w(TAG, "onStartCommand");
        // The action is only logged and changes nothing. Work reaches this service through the
        // binder, not through start intents.
        String action = intent.getAction();
        if (action != null) {
            Log.i("Service", action);
        }
        // START_NOT_STICKY means that if the system kills the process, it does not recreate the
        // service for this start request.
        return START_NOT_STICKY;
    }

    /**
     * regDownload <br>
     *
     * @param packageId パッケージID
     * @param contentId コンテンツID
     * @return　errorCode　エラーコード
     */
    private String regDownload(final int packageId, final int contentId) {

        // エラーコード
        String errorCode = null;

        // First asks the server for the download count of this content, then inserts the queue row
        // with that count. Any DPException from either step becomes the returned code, and null
        // means the row was registered.
        try {
            //ダウンロードオーバーチェックを行います
            APIDownloadCountEntity dto = DownloadHelper.downloadCount(contentId);

            // DLサービス
            DownloadService download = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());

            // ダウンロードキューに登録
            download.createNewDownload(packageId, contentId, dto.getCount());

        } catch (DPException e) {
            // Only the first failing step's code survives, because the insert is skipped once the
            // count call throws.
            errorCode = e.errorCode;
        }

        return errorCode;
    }

    /**
      * regOneDownload <br>
      *
      * @param packageId パッケージID
     * @param contentId コンテンツID
     */
    public void regOneDownload(final int packageId, final int contentId) {

        List<String> errorCodeList = new ArrayList<String>();

        // エラーチェック
        String errorCode = regDownload(packageId, contentId);
        // A failed registration is turned into a message code: "653" gives "850"; "655", "656" or
        // "650" give "901"; "334" gives "903"; "687" or "333" give "902"; "331" gives "7"; any
        // other code gives "905". The alert then carries opeCode "02" and the raw code.
        if (errorCode != null) {

            // メッセージコード。
            String messageCode = null;
            // エラーコードごとでエラーメッセージを変更
            if ("653".equals(errorCode)) {
                messageCode = "850";
            } else if ("655".equals(errorCode)
                    || "656".equals(errorCode)
                    || "650".equals(errorCode)) {
                messageCode = "901";
            } else if ("334".equals(errorCode)) {
                messageCode = "903";
            } else if ("687".equals(errorCode)
                    || "333".equals(errorCode)) {
                messageCode = "902";
            } else if ("331".equals(errorCode)) {
                messageCode = "7";
            } else {

                //その他はダウンロード　失敗とする
                messageCode = "905";
            }

            //Broadcast
            showAlert(messageCode, "02", errorCode);

        } else {

            // ダウンロード実行
            startDownload();

            //バッジリロード
            reloadBadge(getApplicationContext());

            //  WIFIの情報を出す
            showWifiWarning();

        }


    }

    /**
      * regAllDownload <br>
      *
      * @param packageId パッケージID
     * @param contentsList DLコンテンツIDリスト
     */
    public void regAllDownload(final int packageId, final List<Integer> contentsList) {

        // An empty list sends alert "7" with no opeCode and no error code, and registers nothing.
        if (contentsList.size() == 0) {
            showAlert("7", null, null);
            return;
        }

        List<String> errorCodeList = new ArrayList<String>();
        boolean isError = false;
        // Each ID is registered on its own, so one failure does not stop the rest of the list.
        for (Integer id : contentsList) {
            String errorCode = regDownload(packageId, id);
            if (errorCode != null) {
                errorCodeList.add(errorCode);
                // Any "334" or "333" among the failures changes the final alert for the whole
                // batch.
                if (errorCode.equals("334") || errorCode.equals("333"))
                    isError = true;
            }
        }

        // An alert appears only when every ID failed. For example, with 3 IDs and 2 failures the
        // sizes are 2 and 3, so the queue starts and no alert is sent.
        if (errorCodeList.size() == contentsList.size()) {

            if (isError) {
                // "142" is passed in place of a real code so that showRegAllAlert chooses message
                // "862".
                showRegAllAlert("02", "142");
            } else {
                // Only the first failure's code is reported. A "687" gives "862" and anything else
                // gives "860".
                String errorCode = errorCodeList.get(0);
                showRegAllAlert("02", errorCode);
            }

        } else {

            // ダウンロード実行
            startDownload();

            //バッジリロード
            reloadBadge(this);

            //  WIFIの情報を出す
            showWifiWarning();

        }

    }

    /**
      * Wi-Fi　警告メッセージを出す <br>
      *
     */
    private void showWifiWarning() {
        // ユーザーサービス
        UserService user = new UserService();
        // The row stays queued even on this warning path. startDownload's isNetwork check will
        // leave it in the wait state until Wi-Fi returns.
        if (user.isWifiOnly() && !NetworkUtil.isWifi(ExtendedApplication.getContext())) {

            // Alert "6" has no opeCode and no error code.
            showAlert("6", null, null);

        }
    }


    /**
     * startDownload<br>
     *  順次ダウンロードを実行する。
     *  ダウンロード　実行可能の場合、ダウンロード実行するが、実行不可能の場合、処理を終了する。<br>
     */
    public void startDownload() {

        // With no current user, or a user ID of 0, nothing runs and no broadcast is sent.
        if (CurrentUserHelper.getInstance() != null && CurrentUserHelper.getInstance().getAppUserId() != 0) {
            // ユーザーID
            final int appUserId = CurrentUserHelper.getInstance().getAppUserId();

            // 順次ダウンロードを実行する処理
            final DBDownloadModel download = getExecuteDownload(appUserId);

            // An empty queue hides the download bar through sendCloseBarBroadCast, which also
            // stops the progress timer.
            if (download == null) {

                //　処理を終了する
                Log.i(TAG, "No more download data");

                // 処理を閉じる
                sendCloseBarBroadCast();

            } else {

                // 再チェック
                if (!isNetwork()) {

                    // 警告の文を出す
                    Log.i(TAG, "ダウンロードできるネットワーク状況、設定ではありません。");

                    // 状態を待ちに変更
                    download.setExecStatus(DownloadStatus.WAIT.toInt());

                    // The row is saved as WAIT and startDownload does not call itself again, so
                    // the queue stays idle until the network handler calls startDownload. A failed
                    // save is ignored.
                    DownloadDao dao = new DownloadDao();
                    try {
                        dao.update(download);

                    } catch (DPException e) {

                    }

                } else if (getFileByteSize(download) - download.getTmpFileSize() > DeviceUtil.getAvailableSpaceLong()) {

                    // 容量が足りません
                    Log.d(TAG, "容量が足りません");
                    // The pre-check compares the estimate from getFileByteSize, minus the bytes
                    // already held in the tmp file, with the device's free space. For example, a
                    // needed 83,886,080 bytes with 50,000,000 free fails here.
                    DownloadDao dao = new DownloadDao();
                    // "328" is reported unless saving the FAILURE status itself throws, in which
                    // case that DPException's code is shown instead.
                    String err = "328";

                    // Marking the row FAILURE before the recursive startDownload call below moves
                    // the queue on to other rows instead of stopping.
                    download.setExecStatus(DownloadStatus.FAILURE.toInt());
                    try {
                        // statusを変更
                        dao.update(download);

                    } catch (DPException e) {
                        err = e.errorCode;
                    }

                    // reloadDLBroadCast
                    sendReloadBroadCast(download.getId());

                    //Broadcast
                    String messageCode = "907";

                    // Message "907" is sent with opeCode "02" for the space failure.
                    showAlert(messageCode, "02", err);

                    // 他のダウンロードのチェック
                    startDownload();

                } else if (!downloadInstance.isDownloading()) {

                    // Only runs when no download is active; otherwise the call ends quietly and
                    // the running chain's own recursion reaches this row later. init stores the
                    // row ID, and every later step reads the ID back from the singleton.
                    downloadInstance.init(download.getId());
                    // Copied into a final local so the login callback can use it after this method
                    // returns.
                    final int contentId = download.getContentId();

                    // loginCall
                    LoginCallbacks loginCall = new LoginCallbacks() {

                        // Runs after a successful login and does the real transfer for the claimed
                        // row. Every exit from the try, including the early returns, passes
                        // through the finally block, which releases the singleton.
                        @Override
                        public void loginCompleted(APILoginEntity dto) {

                            // Declared outside the try so the WAIT branch can still change the row
                            // after the try body has reassigned it.
                            DBDownloadModel update = null;
                            try {

                                // DLサービス
                                DownloadDao downloadDao = new DownloadDao();

                                //ファイルサイズ比較用
                                Map<String, String> map = new HashMap<String, String>();
                                // コンテンツIDをセット
                                map.put("contentid", String.valueOf(contentId));

                                // ダウンロードパス　取得
                                String downloadPath = DownloadHelper.getDownloadPath(map);

                                // ダウロードパスリスト
                                List<String> pathList = new ArrayList<String>();
                                // The server reports the size for this single content path, and
                                // the free-space check is repeated with that real number instead
                                // of the estimate.
                                pathList.add(downloadPath);
                                long size =  DownloadHelper.downloadSize(pathList);

                                if (size - download.getTmpFileSize() > DeviceUtil.getAvailableSpaceLong()) {

                                    // 容量が足りません
                                    Log.d(TAG, "容量が足りません");
                                    // Thrown code "329" reaches the catch below, which marks the
                                    // row FAILURE and shows message "907".
                                    throw new DPException("329");
                                }

                                // The row is read again because it may have been deleted while
                                // login was running. A null result returns, so finally still runs
                                // but the queue does not advance.
                                update = getPrimaryOneDownload(appUserId, downloadInstance.getDownloadId());
                                if (update == null) {
                                    return;
                                }

                                // ダウンロードファイルのサイズを更新
                                if (!ContentType.MOVIE.equals(update.getType())) {
                                    // Only non-movie rows with no stored size take the server
                                    // size. Movie rows keep the size they already have.
                                    if (update.getFileSize() == 0) {
                                        update.setFileSize(size);
                                    }
                                }


                                // ダウンロード状態を変更
                                update.setExecStatus(DownloadStatus.START.toInt());
                                // START is saved before the broadcasts so that the UI reload
                                // triggered next reads the started state.
                                downloadDao.updateStatus(update);

                                // reloadDLBroadCast
                                sendReloadBroadCast(downloadInstance.getDownloadId());
                                //　ダウロードバーの状況を刷新する
                                sendProgressBroadCast();

                                // The network policy is checked again because connectivity may
                                // have changed during login.
                                if (isNetwork()) {

                                    // ダウンロード処理実行
                                    String errorCode = downloadInstance.execute();
                                    // execute returns null on success. A non-null code is rethrown
                                    // so that the catch block marks the row FAILURE.
                                    if (errorCode != null) {

                                        Log.d(TAG, "ダウンロード処理に失敗しました:errorCode=" + errorCode);

                                        throw new DPException(errorCode);
                                    }

                                    // A row that is gone after execute, with neither the cancel
                                    // nor the delete flag set, is treated as finished and triggers
                                    // the completion broadcast or notification.
                                    update = getPrimaryOneDownload(appUserId, downloadInstance.getDownloadId());
                                    if (update == null && !downloadInstance.isCancel() && !downloadInstance.isDeleted()) {

                                        sendCompleteBroadCast(downloadInstance.getDownloadId(), contentId);
                                    }

                                } else {

                                    // 警告の文を出す
                                    Log.i(TAG, "ダウンロードできるネットワーク状況、設定ではありません。");

                                    // 状態を待ちに変更
                                    update.setExecStatus(DownloadStatus.WAIT.toInt());
                                    // Saving WAIT and returning leaves this row for the next
                                    // connectivity change. The finally block still resets the file
                                    // manager and the singleton.
                                    downloadDao = new DownloadDao();

                                    try {

                                        downloadDao.update(update);

                                    } catch (DPException e) {

                                    }

                                    // 待ち状態のため次のダウンロードは実行しない
                                    return;

                                }

                            } catch (DPException e) {

                                // If the row has disappeared, the failure is dropped without a
                                // status update or an alert.
                                DBDownloadModel error = getPrimaryOneDownload(appUserId, downloadInstance.getDownloadId());
                                if (error != null) {

                                    // ステータスを失敗に設定
                                    error.setExecStatus(DownloadStatus.FAILURE.toInt());

                                    // update対象モデルをupdateする
                                    DownloadDao dao2 = new DownloadDao();
                                    // The alert shows the original error unless saving the FAILURE
                                    // status throws, in which case that code replaces it.
                                    String err = e.errorCode;

                                    try {

                                        dao2.update(error);

                                    } catch (DPException ex) {
                                        err = ex.errorCode;
                                    }

                                    // download レロード
                                    sendReloadBroadCast(downloadInstance.getDownloadId());

                                    String messageCode = "905";

                                    // SIZE_OVER
                                    if ("329".equals(err) || "324".equals(err)) {
                                        // Codes "329" and "324" give message "907"; all other
                                        // failures give "905".
                                        messageCode = "907";
                                    }

                                    //Broadcast
                                    showAlert(messageCode, "02", err);

                                }

                            } finally {

                                // ファイルをリセットする
                                DownloadFileManager downloadManager = DownloadFileManager.getInstance();
                                // The file manager and the DownloadFile singleton are reset on
                                // every path, success or failure, so a later startDownload can
                                // claim a new row.
                                downloadManager.init();

                                if (downloadInstance != null) {

                                    // 当ダウンロードのインスタンスを終了させる
                                    downloadInstance.finish();
                                }

                            }

                            // 他のダウンロードのチェック
                            if (CurrentUserHelper.getInstance().isLogin()) {
                                // Recursion drives the queue. Each finished row triggers the next
                                // lookup, and the chain stops on logout, an empty queue or the
                                // WAIT branch.
                                startDownload();
                            }

                        }

                        @Override
                        public void loginFailed(String msgCd, String errcode) {

                            // A failed login only releases the singleton. The row's status is not
                            // changed, no alert is sent and the queue does not advance.
                            downloadInstance.finish();

                        }

                    };

                    // ユーザーサービス
                    UserService service = new UserService();
                    // ログイン処理を実行します
                    service.login(loginCall);

                }

            }
        }
    }

    /**
     * getFileByteSize<br>
     *  ダウンロードするコンテンツの容量をブイトに<br>
     *
     * @param model DBDownloadModel
     * @return long
     */
    private long getFileByteSize(final DBDownloadModel model) {

        // Movie rows count the stored size times 1024×1024. For example, size 100 gives
        // 104,857,600 bytes.
        if (ContentType.MOVIE.equals(model.getType())) {
            return model.getSize() * 1024L * 1024L;
        } else {
            // Other content types reserve 1.5 times that amount. For example, size 100 gives
            // 157,286,400 bytes.
            return Double.valueOf(model.getSize() * 1024L * 1024L * 1.5).longValue();
        }

    }

    /**
     * reStartDownload<br>
     * レスポンスで失敗系の場合、再開ボタンを押下して、Queue待つ状態に変更する。<br>
     * ダウンロード中の場合も考慮する<br>
     *
     * @param downloadId ダウンロードID
     */
    public void reStartDownload(final int downloadId) {

        // restartDownload needs only the row ID.
        DBDownloadModel download =  new DBDownloadModel();
        download.setId(downloadId);

        DownloadService downloadService = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());

        // Wraps restartDownload and the synchronous part of startDownload in one transaction on
        // the "discplus" database.
        DatabaseWrapper writableDb = FlowManager.
                getDatabase("discplus").getWritableDatabase();
        try {

            writableDb.beginTransaction();

            // DL再処理
            downloadService.restartDownload(download);

            // ダウンロード実行
            startDownload();

            // Reached only when restartDownload did not throw. startDownload handles its own
            // DPExceptions internally.
            writableDb.setTransactionSuccessful();

        } catch (DPException e) {

            // A DPException here comes from restartDownload, so its changes are rolled back and
            // message "905" is sent with opeCode "03".
            e.printStackTrace();

            // ログ出力
            Log.d(TAG, "ダウンロード再開処理に失敗しました:errorCode=" + e.errorCode + " error=" + Arrays.toString(e.getStackTrace()));

            //Broadcast
            showAlert("905", "03", e.errorCode);

        } finally {

            // Without setTransactionSuccessful, ending the transaction discards the writes made
            // inside it.
            writableDb.endTransaction();

        }

        //バッジチェック
        reloadBadge(this);

    }

    /**
     * cancelDownload<br>
     *  ダウンロードを一時停止する<br>
     *  1つの場合<br>
     *  1　ダウンロード処理中の場合、ダウンタスク　をキャンセルして、ステータスが待つに設定する<br>
     *  2. 処理中ではない場合、ステータスが待つに設定する<br>
     *  全部の場合：<br>
     * 　1. ダウンロード処理中タスク　あるばあい、キャンセルする<br>
     *  ２．ステータスがキュー待、待つ対象のステータスを待つに設定する<br>
     *  <br>
     * @param downloadId ダウンロードID
     */
    public void cancelDownload(final int downloadId) {

        // ユーザーID
        final int appUserId = CurrentUserHelper.getInstance().getAppUserId();

        // DLサービス
        DownloadService download = new DownloadService(appUserId);
        // suspendDownload needs only the row ID.
        DBDownloadModel model = new DBDownloadModel();
        model.setId(downloadId);

        DatabaseWrapper writableDb = FlowManager.
                getDatabase("discplus").getWritableDatabase();
        try {

            writableDb.beginTransaction();

            // ダウンロード待つ処理
            download.suspendDownload(model);

            // The running transfer is cancelled only when the row being paused is the active one.
            // Other rows change status in the database only.
            if (downloadInstance.getDownloadId() == downloadId && isDownloadFileProcess()) {

                // ダウンロード中の場合

                // タイマーを停止する
                stopTimer();
                // ダウンロード中のバイト数
                DownloadFileProgressBytes.getInstance().getSizeByte();

                // Setting the cancel flag stops loginCompleted from treating the vanished or
                // stopped row as completed.
                downloadInstance.cancel();

            }

            // Marks the transaction for commit. The earlier return in the catch still runs the
            // finally block, so the transaction is always ended.
            writableDb.setTransactionSuccessful();

        } catch (DPException e) {

            e.printStackTrace();

            // ログ出力
            Log.d(TAG, "ダウンロード一時停止処理に失敗しました:errorCode=" + e.errorCode + " error=" + Arrays.toString(e.getStackTrace()));

            //Broadcast
            showAlert("905", "04", e.errorCode);

            // Opens a failure path that sends message "905" with opeCode "04" and commits nothing.
            return;

        } finally {

            writableDb.endTransaction();

        }

    }


    /**
     * Targets the active download. When nothing is running the ID is 0, and the overload below
     * returns at once.
     */
    public void waitDownload() {

        final int downloadId = getDownloadId();
        waitDownload(downloadId);

    }
    /**
     * waitDownload<br>
     *  ダウンロードを待ち状態に設定する<br>
     *  ダウンロード処理中の場合、ダウンロードタスクをキャンセルする<br>
     *  <br>
     * @param downloadId ダウンロードID
     */
    public void waitDownload(final int downloadId) {

        // An ID of 0 means there is no active download, so nothing is changed.
        if (downloadId == 0) {
            return;
        }

        // ユーザーID
        final int appUserId = CurrentUserHelper.getInstance().getAppUserId();

        // DLサービス
        DownloadService download = new DownloadService(appUserId);
        DBDownloadModel model = new DBDownloadModel();
        model.setId(downloadId);

        DatabaseWrapper writableDb = FlowManager.
                getDatabase("discplus").getWritableDatabase();
        try {

            writableDb.beginTransaction();

            // ダウンロード待つ処理
            download.waitDownload(model);

            // As in cancelDownload, only the active row's transfer is cancelled. Other rows just
            // get the wait status.
            if (downloadInstance.getDownloadId() == downloadId && isDownloadFileProcess()) {
                // ダウンロード中の場合
                downloadInstance.cancel();

            }

            writableDb.setTransactionSuccessful();

        } catch (DPException e) {

            e.printStackTrace();

            // ログ出力
            Log.d(TAG, "ダウンロード待ち処理に失敗しました:errorCode=" + e.errorCode + " error=" + Arrays.toString(e.getStackTrace()));

            //Broadcast
            showAlert("905", "04", e.errorCode);

            return;

        } finally {

            writableDb.endTransaction();

        }

    }

    /**
     *  処理中のダウンロードを停止する<br>
     *  <br>
     */
    public void stopDownload() {

        // Does the same steps as waitDownload(int) for the active download and returns when
        // nothing is running.
        final int downloadId = getDownloadId();
        if (downloadId == 0) {
            return;
        }

        // ユーザーID
        final int appUserId = CurrentUserHelper.getInstance().getAppUserId();

        // DLサービス
        DownloadService download = new DownloadService(appUserId);
        DBDownloadModel model = new DBDownloadModel();
        model.setId(downloadId);

        DatabaseWrapper writableDb = FlowManager.
                getDatabase("discplus").getWritableDatabase();
        try {

            writableDb.beginTransaction();

            // ダウンロード待つ処理
            download.waitDownload(model);

            // The active transfer is cancelled only if the ID still matches inside the
            // transaction.
            if (downloadInstance.getDownloadId() == downloadId && isDownloadFileProcess()) {
                // ダウンロード中の場合
                downloadInstance.cancel();

            }

            // The status change and the cancel become permanent together when this commit
            // completes.
            writableDb.setTransactionSuccessful();

        } catch (DPException e) {

            e.printStackTrace();

            // ログ出力
            Log.d(TAG, "ダウンロード待ち処理に失敗しました:errorCode=" + e.errorCode + " error=" + Arrays.toString(e.getStackTrace()));

            //Broadcast
            showAlert("905", "04", e.errorCode);

            return;

        } finally {

            writableDb.endTransaction();

        }

    }
    /**
     * deleteDownload<br>
     * ダウンロードを削除します。
     * ダウンロードテーブル、ファイルを削除する。<br>
     *
     * @param downloadId ダウンロードID
     */
    public void deleteDownload(final int downloadId) {

        // ダウンロードバーを閉じる
        sendCloseBarBroadCast();

        // Closing the download bar happens before the lookup, so it applies even when the ID does
        // not match a row.
        DownloadDao downloadDao = new DownloadDao();
        DBDownloadModel download = new DBDownloadModel();
        download.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        download.setId(downloadId);
        // The row is read before it is deleted so that its content ID and type are still available
        // for removing tmp files.
        download = downloadDao.findPrimaryOne(download);



        // An unknown ID, or a row owned by another user, changes nothing.
        if (download != null) {

            DatabaseWrapper writableDb = FlowManager.
                    getDatabase("discplus").getWritableDatabase();
            try {
                writableDb.beginTransaction();

                // ユーザーID
                int appUserId = CurrentUserHelper.getInstance().getAppUserId();
                // DLサービス
                DownloadService download2 = new DownloadService(appUserId);

                // ダウンロードテーブル、ファイルを削除する。
                download2.deleteOneWithDownloadId(downloadId);

                // The active download is flagged as deleted and released. Any other row only has
                // its temporary download files removed.
                if (downloadInstance.getDownloadId() == downloadId && isDownloadFileProcess()) {

                    // ダウンロード中の場合
                    downloadInstance.delete();
                    // ファイルをリセットする
                    downloadInstance.finish();

                } else {

                    // DL待ってのファイルを削除
                    String userNo = CurrentUserHelper.getInstance().getUserNo();
                    // These values come from the row read at the start of the method, because the
                    // row may already be gone from the table at this point.
                    int contentId = download.getContentId();
                    String type = download.getType();

                    DirectoryManager.getInstance().deleteDownloadTmp(userNo, contentId, type);

                }

                // ダウンロード済みバイト数を初期化
                DownloadFileProgressBytes.getInstance().init();
                // The progress byte counter is reset before the commit so the download bar shows
                // no leftover bytes.
                writableDb.setTransactionSuccessful();

            } catch (DPException e) {

                // Failure sends message "905" with opeCode "05". The transaction is ended without
                // commit, so the row deletion is rolled back.
                e.printStackTrace();
                // ログ出力

                Log.d(TAG, e.errorCode);
                Log.d(TAG, "ダウンロード削除処理に失敗しました:errorCode=" + e.errorCode + " error=" + Arrays.toString(e.getStackTrace()));

                //Broadcast
                showAlert("905", "05", e.errorCode);

            } finally {

                // The badge is reloaded only when the row existed, whether or not the deletion
                // succeeded.
                writableDb.endTransaction();
            }

            // バッジレロード
            reloadBadge(this);
        }

    }

    /**********************************************
     * 以下ダウンロードの共通処理部分
     **********************************************/

    /**
     * onUnbind <br>
     *
     * @param intent
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        Log.i("ServiceLifecycle", "onUnbind");

        super.onUnbind(intent);
        // Returning true makes the system call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    /**
     * onRebind <br>
     *
     * @param intent
     */
    @Override
    public void onRebind(final Intent intent) {
        Log.i("ServiceLifecycle", "onRebind");

        super.onRebind(intent);
    }

    /**
     * onDestroy <br>
     */
    @Override
    public void onDestroy() {
        // Stops the progress timer and unregisters the connectivity receiver. onTaskRemoved calls
        // this method directly and then stopSelf.
        Log.i("ServiceLifecycle", "onDestroy");

        // タイマーを停止する
        stopTimer();



        try{
            // A receiver that is already unregistered makes this call throw. The exception is
            // swallowed, so a second onDestroy does not crash.
            unregisterReceiver(networkReceiver);
        }catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * onTaskRemoved<br>
     *  タスクが削除された場合 Serviceを終了する<br>
     *
     * @param rootIntent
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {

        // Closing the app task releases the timer and the receiver, then stops the service.
        onDestroy();
        stopSelf();

        Log.w(TAG, "onTaskRemoved");
    }


    /**
     * updateHandler ネットワーク再接後のハンドラー<br>
     */
    private Handler updateNetworkHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "接続状態変更");

            // Status 1 resumes the queue and status 0 puts the active download in the wait state.
            // Any other value only sends the reload.
            int status = msg.getData().getInt("status");

            // startDownload checks the network policy again, so a connection that is not Wi-Fi
            // under a Wi-Fi-only setting still leaves rows waiting.
            if (status == 1) {

                // ダウンロード実行
                startDownload();

            } else if (status == 0) {

                // ステータスを待つに変更する
                waitDownload(downloadInstance.getDownloadId());

            }

            // ダウンロードレロードBroadCast
            sendReloadBroadCast(downloadInstance.getDownloadId());

        }
    };


    /******************************************
     * 以下共通処理
     ******************************************/

    /**
     * showRegAllAlert<br>
     *
     * @param opeCode 事業区分
     * @param errorCode エラーコード
     */
    private void showRegAllAlert(final String opeCode, final String errorCode) {

        // メッセージコード。
        String messageCode = null;

        // Batch failures use their own messages: "687" or "142" give "862", and anything else
        // gives "860".
        if ("687".equals(errorCode)
                || "142".equals(errorCode)) {

            messageCode = "862";
        } else {

            messageCode = "860";
        }

        showAlert(messageCode, opeCode, errorCode);

    }

    /**
     * showAlert<br>
     *
     * @param messageCode メッセージコード
     * @param opeCode 事業区分
     * @param errorCode エラーコード
     */
    private void showAlert(final String messageCode, final String opeCode, final String errorCode) {

        // Every alert goes out as a local "DLAlert" broadcast with activityCode "26". opeCode and
        // errorCode may be null.
        Intent intent = new Intent("DLAlert");
        intent.putExtra("messageCode", messageCode);
        intent.putExtra("activityCode", "26");
        intent.putExtra("opeCode", opeCode);
        intent.putExtra("errorCode", errorCode);
        // アラートするためのブロードキャストを送信
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * sendProgressBroadCast<br>
     *  ダウンロードバーBroadCast<br>
     *
     */
    protected void sendProgressBroadCast() {

        // Starts a fresh 500 ms timer only for a logged-in user. The ticks run on the Timer's
        // background thread.
        if (CurrentUserHelper.getInstance().isLogin()) {

            timer = new Timer();

            // Inside the TimerTask, `this` would be the task, so the service is captured to serve
            // as the broadcast context.
            final DownloadFileService service = this;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent("DLProgress");

                    if (downloadInstance.isDownloading()) {
                        // ダウンロード中のバイト数

                        long total = DownloadFileProgressBytes.getInstance().getSizeByte();

                        int size = (int) total;

                        // A byte count of 0 means nothing has arrived yet, so that tick sends no
                        // broadcast.
                        if (size == 0) return;

                        // ダウンロードバー表示
                        intent.putExtra("DOWNLOAD_BAR_VISIBLE", true);
                        // ダウンロード中のダウンロードID
                        intent.putExtra("downloadId", downloadInstance.getDownloadId());
                        // The byte count travels as an int under the extra "size".
                        intent.putExtra("size", size);

                    } else {

                        // ダウンロードバー表示
                        intent.putExtra("DOWNLOAD_BAR_VISIBLE", false);
                    }

                    // When no download is active, each tick tells the UI to hide the bar, until
                    // stopTimer is called.
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

                }
            }, 0, 500);  // 0.5秒周期で処理を動作

        }

    }

    /**
     * sendReloadBroadCast<br>
     *
     * @param downloadId ダウンロードID
     */
    protected void sendReloadBroadCast(final int downloadId) {

        // Stops the progress timer first. For this reason loginCompleted calls the reload before
        // sendProgressBroadCast; in the other order the new timer would be cancelled at once.
        if (CurrentUserHelper.getInstance().isLogin()) {

            // タイマーを停止する
            stopTimer();
            Intent intent = new Intent("DLReload");
            // The download ID is attached only while a transfer is running. Otherwise the intent
            // just hides the bar.
            if (downloadInstance.isDownloading()) {

                // ダウンロード中のダウンロードID
                intent.putExtra("downloadId", downloadId);
                // ダウンロードバー表示
                intent.putExtra("DOWNLOAD_BAR_VISIBLE", true);

            } else {
                // ダウンロードバー表示
                intent.putExtra("DOWNLOAD_BAR_VISIBLE", false);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }

    }

    /**
     * sendCloseBarBroadCast<br>
     * ダウンロードバーが閉じる<br>
     */
    protected void sendCloseBarBroadCast() {

        // Unlike the other broadcasts, this one does not check for login, so the bar can be closed
        // after logout too.
        stopTimer();

        Intent intent = new Intent("DLReload");
        // ダウンロードバー表示
        intent.putExtra("DOWNLOAD_BAR_VISIBLE", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * sendCompleteBroadCast<br>
     *
     * @param downloadId ダウンロードID
     * @param contentId コンテンツID
     */
    protected void sendCompleteBroadCast(final int downloadId, final int contentId) {

        // Completion is reported only for a logged-in user, and the progress timer is stopped
        // first.
        if (CurrentUserHelper.getInstance().isLogin()) {

            // タイマーを停止する
            stopTimer();

            //バック画面チェック
            boolean isForeGround = ActivityManagerUtil.isForeground(ExtendedApplication.getContext());

            // A foreground app gets a "DLComplete" broadcast and a badge refresh. A background app
            // gets a system notification instead.
            if (isForeGround) {

                Log.d(TAG, "isForeground");
                Intent intent = new Intent("DLComplete");
                intent.putExtra("downloadId", downloadId);
                intent.putExtra("contentId", contentId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                //バッジチェック
                reloadBadge(this);

            } else {

                Log.d(TAG, "isBackground");
                sendBackNortification(contentId);

            }

        }

    }

    /**
     * sendBackNortification<br>
     *  ダウンロード完了の通知を出す<br>
     *
     * @param contentId コンテンツID
     */
    protected void sendBackNortification(final int contentId) {

        ContentsDao dao = new ContentsDao();
        DBContentsModel model = new DBContentsModel();
        model.setId(contentId);
        // The content row supplies the title used in the notification text.
        model = dao.findOne(model);

        // 通知マネージャー
        NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        //message
        Formatter fm = new Formatter();
        String message = fm.format("『%s』のダウンロードが完了しました。", model.getTitle()).toString();

        try {

            Bitmap largeIcon = BitmapFactory.decodeResource(ExtendedApplication.getContext().getResources(), R.mipmap.ic_launcher);

            // The activity is loaded by name through reflection. If it cannot be found, the catch
            // block below only logs the failure.
            Class<?> clazz = Class.forName("jp.co.calnera.discplus.activity.MainActivity");
            Intent intent = new Intent(this, clazz);
            PendingIntent pi = PendingIntent.getActivity(ExtendedApplication.getContext(), 0,
                    intent, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setWhen(System.currentTimeMillis()) // 通知のeventTimeを設定する
                    .setContentTitle("ダウンロードが完了しました")
                    .setContentText(message)
                    .setDefaults(-1)
                    .setContentIntent(pi)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(largeIcon)
                    .build();
            // The notification ID is the content ID, so cancelling it first replaces any earlier
            // notice for the same content.
            manager.cancel(contentId);
            manager.notify(contentId, notification);
        }catch (Exception e) {

            Log.d(TAG, "Notification error");

        }

    }

    /**
     * reloadBadge<br>
     *  バッジリロードbroadcast <br>
     *
     * @param context
     */
    public void reloadBadge(final Context context) {

        if (CurrentUserHelper.getInstance().isLogin()) {

            // バッジチェック
            DownloadDao dao = new DownloadDao();
            DBDownloadModel model = new DBDownloadModel();
            model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
            // The badge number is the total count of download rows for this user, as DownloadDao
            // reports it.
            int count = dao.findTotalCount(model);

            Intent intent = new Intent("DLReloadBadge");
            intent.putExtra("count", count);

            // Uses the LocalBroadcastManager stored in onCreate, so this method relies on onCreate
            // having run.
            broadcastReceiver.sendBroadcast(intent);

        }

    }

    /*****************************************
     * 以下DL共通部分
     *****************************************/

    /**
     * stopTimer <br>
     *
     */
    private void stopTimer() {

        if (timer != null) {
            timer.cancel();
            // Cancelling a cancelled Timer has no effect, so repeated stopTimer calls are
            // harmless. purge drops the cancelled tasks from its queue.
            timer.purge();
        }
    }

    /**
     * isNetwork<br>
     * <br>
     *
     * @return
     * true：WIFIまたはWIFIだけオフ、　false：以外
     */
    private boolean isNetwork() {

        UserService service = new UserService();

        // ダウンロード可能のネットワーク
        if (NetworkUtil.isWifi(ExtendedApplication.getContext()) || !service.isWifiOnly()) {

            Log.d(TAG, "Start Download");

            return true;

        } else {

            Log.d(TAG, "Stop Download");

            return false;
        }

    }

    /**
     * getExecuteDownload<br>
     * 実行可能なダウンロードデータを取得します<br>
     *
     * @param appUserId アプリユーザID
     */
    private DBDownloadModel getExecuteDownload(final int appUserId) {

        DownloadDao dao = new DownloadDao();
        DBDownloadModel model = new DBDownloadModel();
        model.setAppUserId(appUserId);
        // Which row counts as runnable, and in what order, is decided by
        // DownloadDao.findExecuteOne.
        return dao.findExecuteOne(model);

    }

    /**
     * getPrimaryOneDownload<br>
     *  プラーマリーキーでダウンロードデータを取得します<br>
     *
     * @param appUserId アプリユーザID
     * @param downloadId ダウンロードID
     */
    private DBDownloadModel getPrimaryOneDownload(final int appUserId, final int downloadId) {

        DownloadDao dao = new DownloadDao();
        DBDownloadModel model = new DBDownloadModel();
        model.setAppUserId(appUserId);
        model.setId(downloadId);
        // Matching on both the user ID and the row ID keeps another user's row from being
        // returned.
        return dao.findPrimaryOne(model);

    }

    /******************************************
     * 以下フラグ用
     ******************************************/

    /**
     * isDownloadFileProcess <br>
     *  ダウンロードの処理かの条件
     * @return ダウンロード中か
     */
    public boolean isDownloadFileProcess() {

        return downloadInstance.isDownloading();

    }

    /**
     * isCanceling <br>
     *  ダウンロード　キャンセル　または　削除中のフラグ<br>
     * @return キャンセル中か
     */
    public boolean isCanceling() {

        // True while the active transfer is being cancelled or deleted, so callers can avoid
        // treating it as complete.
        return  downloadInstance.isCancel() || downloadInstance.isDeleted();

    }

    /**
     * getDownloadId <br>
     *
     * @return ダウンロード中のダウンロードID（処理中でない場合は0）
     */
    public int getDownloadId() {

        int downloadId = 0;
        // Returns 0 when idle. waitDownload and stopDownload treat 0 as "nothing to stop".
        if (isDownloadFileProcess()) {
            downloadId = downloadInstance.getDownloadId();
        }

        return downloadId;

    }

}
