/*
 * Holds one user's download logic on top of the DAO layer. createNewDownload checks the user's
 * content row, the download deadline and the allowed download count, then adds a download row
 * through insertNewDownload. The restart, suspend, wait and retry methods load a download row,
 * then rewrite its exec status and, for some of them, its update time. The delete methods remove
 * download rows, their detail rows and content files, mostly inside transactions. The list methods
 * join download or history rows with contents and user-contents rows into DownloadEntity objects
 * for the screens, and reloadBadge broadcasts the user's download count.
 */
package jp.co.calnera.discpluslib.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.dao.DownloadHistoryDao;
import jp.co.calnera.discpluslib.dao.PackageDao;
import jp.co.calnera.discpluslib.dao.TrackDao;
import jp.co.calnera.discpluslib.dao.UserContentsDao;
import jp.co.calnera.discpluslib.entity.views.download.DownloadEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBExecutionCallback;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBTrackModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.MyDatabase;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

/**
 * ダウンロードに関するビジネスロジックを集約したサービスクラスです.
 */
public class DownloadService {
    /** デバッグタグ. */
    private static final String TAG = "DownloadService";

    /**
     * Fixed at construction and copied into search models, so most lookups only see this user's
     * rows; selectOne, retryDownload, findTracks, findContents and findPackage do not use it.
     */
    private int appUserId;

    /**
     * コンストラクタ.
     *
     * @param appUserId ユーザID
     */
    public DownloadService(int appUserId) {
        this.appUserId = appUserId;
    }

    /**
     * ダウンロード情報の登録.
     * @throws DPException リソース例外
     */
    public void createNewDownload(int packageId, int contentId, Integer downloadCount) throws DPException {
        UserContentsDao userContentsDao = new UserContentsDao();
        DBUserContentsModel userContentsModel = new DBUserContentsModel();
        userContentsModel.setContentId(contentId);
        userContentsModel.setPackageId(packageId);
        userContentsModel.setAppUserId(appUserId);
        // The lookup result replaces the probe and is used without a null check, so a row for this
        // user, package and content must already exist; the same object is later updated with the
        // download count.
        userContentsModel = userContentsDao.findOne(userContentsModel);

        // ダウンロード済みチェック
        if (1 == userContentsModel.getDownloaded()) {
            // A downloaded flag of 1 rejects the request before the deadline or count is looked
            // at, and nothing is written.
            throw new DPException("331");
        }

        ContentsDao contentDao = new ContentsDao();
        DBContentsModel contentModel = new DBContentsModel();
        contentModel.setId(contentId);
        contentModel = contentDao.findOne(contentModel);

        // コンテンツ ダウンロード期限チェック
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        // The deadline string must match "yyyy/MM/dd HH:mm" and is read as Tokyo local time,
        // whatever the device's default zone is.
        df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));;
        try {
            Date endDate = df.parse(contentModel.getDownloadEndDate());
            Date currentTime = new Date();
            // compareTo returns 0 or more when the current time is at or past the deadline, so a
            // request made exactly at the deadline minute is rejected too.
            int diff = currentTime.compareTo(endDate);
            //　現在日時 >= ダウンロード期限
            if(diff >= 0) {
                throw new DPException("334");
            }
        } catch (ParseException e) {
            // Only a deadline string the format cannot parse ends up here; the "334" exception
            // thrown inside the try is not a ParseException, so it passes through unchanged.
            throw new DPException("335");
        }

        // ダウンロード許容回数チェック
        // ダウンロード許容回数nullの場合
        if (downloadCount == null) {
            // A null allowed count means unlimited: the stored count is cleared, the unlimited
            // flag is set to 1 and the row is saved before the download row is added.
            userContentsModel.setDownloadCount(null);
            userContentsModel.setIsUnlimited(1);
            userContentsDao.update(userContentsModel);

        } else {
            // ダウンロード許容回数0回の場合
            if (downloadCount == 0) {
                // A count of zero is still saved as the string "0" before the exception, so the
                // user-contents row changes even though no download row is added.
                userContentsModel.setDownloadCount(downloadCount.toString());
                userContentsDao.update(userContentsModel);
                throw new DPException("333");
            } else if (downloadCount > 0){
                // A positive count is stored as its decimal string, so 3 becomes "3"; a negative
                // count matches neither branch, leaves the row unchanged and still goes on to the
                // insert.
                userContentsModel.setDownloadCount(downloadCount.toString());
                userContentsDao.update(userContentsModel);
            }
        }

        // ダウンロードテーブル
        insertNewDownload(appUserId, contentId, contentModel.getType(), contentModel.getTitle(), contentModel.getSize());
    }


    /**
     ******************* 以下はDW画面表示用 *********************
     */

    /**
     * ダウンロードリストの削除.
     *
     DB{@code DownloadModel}
     @param downloadId
     */
    public void deleteOneWithDownloadId(int downloadId) throws DPException {
        // The row is looked up by download id and this user; when none matches, the method returns
        // without touching the database.
        DBDownloadModel model = new DBDownloadModel();
        model.setId(downloadId);
        model.setAppUserId(appUserId);
        DownloadDao dao = new DownloadDao();
        model = dao.findPrimaryOne(model);
        if (model != null) {
            // If a DPException is raised, setTransactionSuccessful is skipped and endTransaction
            // rolls back the details deletion. The error is logged and then passed on to the
            // caller.
            DatabaseWrapper database = FlowManager.getDatabase("discplus").getWritableDatabase();
            try {
                database.beginTransaction();

                // ダウンロード詳細情報の削除
                if (ContentType.MOVIE.equals(model.getType())) {
                    // Detail rows are only removed for movie downloads; for other types only the
                    // download row is deleted.
                    DownloadDetailsDao detailsDao =  new DownloadDetailsDao();
                    DBDownloadDetailsModel detailsModel = new DBDownloadDetailsModel();
                    detailsModel.setDownloadId(downloadId);
                    detailsDao.delete(detailsModel);
                }

                // ダウンロードリストの削除
                this.deleteDownload(model);

                // コミット
                database.setTransactionSuccessful();
            } catch (DPException e) {
                e.printStackTrace();
                Log.d("DownloadService", "ダウンロード情報削除に失敗しました。");
                throw e;
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * 途中ファイルの削除
     */
    public void deleteTempDirs(int contentId) {
        // The user number comes from the current-user singleton, not from appUserId, so the paths
        // follow whichever user that helper reports.
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        // Each content has a temporary download folder and a decrypted working folder, and both
        // are removed.
        String tmpPath = DirectoryManager.getInstance().getDownloadTemp(userNo, contentId);
        String tmpDecPath = DirectoryManager.getInstance().getDownloadDecrypted(userNo, contentId);

        // 途中フォルダの削除処理
        DirectoryUtil.delete(tmpPath);
        DirectoryUtil.delete(tmpDecPath);
    }

    /**
     * コンテンツの削除.
     *
     DB{@code UserContentsModel}
     @param contentId
     */
    public void deleteOneWithContentId(int contentId) throws DPException {
        // Both the user-contents row and the contents row must exist; if either lookup returns
        // null, nothing is changed and no file is deleted.
        UserContentsDao userContentsDao = new UserContentsDao();
        DBUserContentsModel userContentsModel = new DBUserContentsModel();
        userContentsModel.setAppUserId(appUserId);
        userContentsModel.setContentId(contentId);
        userContentsModel = userContentsDao.findOne(userContentsModel);
        if (userContentsModel != null) {
            ContentsDao contentsDao = new ContentsDao();
            DBContentsModel contentsModel = new DBContentsModel();
            contentsModel.setId(contentId);
            contentsModel = contentsDao.findOne(contentsModel);
            if (contentsModel != null) {
                DatabaseWrapper database = FlowManager.getDatabase("discplus").getWritableDatabase();
                try {
                    database.beginTransaction();
                    String userNo = CurrentUserHelper.getInstance().getUserNo();
                    // The path stays null for any type other than movie, music or booklet, and is
                    // passed to DirectoryUtil.delete unchanged.
                    String path = null;
                    if (ContentType.MOVIE.equals(contentsModel.getType())) {
                        path = DirectoryManager.getInstance().getMoviePath(userNo, contentId);
                    } else if (ContentType.MUSIC.equals(contentsModel.getType())) {
                        path = DirectoryManager.getInstance().getMusicPath(userNo, contentId);
                    } else if (ContentType.BOOKLET.equals(contentsModel.getType())) {
                        path = DirectoryManager.getInstance().getBookletPath(userNo, contentId);
                    }

                    // ユーザーコンテンツの更新
                    userContentsModel.setDownloaded(0);
                    // Resetting the downloaded flag to 0 means createNewDownload's
                    // already-downloaded check no longer rejects this content.
                    userContentsDao.update(userContentsModel);

                    // ファイルの削除
                    DirectoryUtil.delete(path);

                    // コミット
                    database.setTransactionSuccessful();
                } catch (DPException e) {
                    // On a rethrow, endTransaction runs without setTransactionSuccessful and rolls
                    // back the flag update, but files that DirectoryUtil.delete has already
                    // removed are not restored.
                    throw e;
                } finally {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * 一括削除.
     */
    public void deleteAll() {
    }

    /**
     * 新規ダウンロードの登録.
     *
     DB{@code DownloadModel}
     @param appUserId ユーザーID
     @param contentId コンテンツID
     @param type コンテンツ種類
     @param title コンテンツタイトル
     @param size ファイルサイズ
     */
    private void insertNewDownload(int appUserId, int contentId, String type, String title, long size) throws DPException {
        // The model is built from the content's type, title and size; a row is written only when
        // downloadDao.findSame returns true for it, and otherwise the call does nothing.
        DBDownloadModel insertModel = new DBDownloadModel(appUserId, contentId, type, title, size);
        DownloadDao downloadDao = new DownloadDao();
        if (downloadDao.findSame(insertModel)) {
            downloadDao.insert(insertModel);
        }
    }

    /**
     * 任意のuserIdに対するダウンロード情報を1件取得.
     DB{@code DownloadModel}
     @param appUserId ユーザーID

     @return DownloadModel（ダウンロードテーブルから1件取得）
     */
    public DBDownloadModel selectOne(int appUserId) throws DPException {
        // Uses the appUserId parameter rather than the field, and returns whichever row
        // DownloadDao.findOne picks among that user's downloads.
        DownloadDao downloadDao = new DownloadDao();
        DBDownloadModel searchModel = new DBDownloadModel();
        searchModel.setAppUserId(appUserId);

        return downloadDao.findOne(searchModel);
    }

    /**
     * ダウンロードの再開.
     *
     DB{@code DownloadModel}
     @param model ダウンロードモデル
     */
    public void restartDownload(DBDownloadModel model) throws DPException {
        DownloadDao downloadDao = new DownloadDao();
        // Writes this service's user id into the caller's model, so the primary-key lookup is
        // limited to this user and the caller's object is changed.
        model.setAppUserId(appUserId);

        // The result is used without a null check, so a matching row must exist.
        DBDownloadModel model1 = downloadDao.findPrimaryOne(model);
        // The new update time is the current time in "yyyy-MM-dd HH:mm:ss", formatted in the
        // device's default time zone because no zone is set.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        Date date = new Date(System.currentTimeMillis());

        model1.setExecStatus(DownloadStatus.WAIT.toInt());
        model1.setUpdateTime(df.format(date));
        downloadDao.updateTime(model1);
    }

    /**
     * ダウンロードの一時停止.
     *
     DB{@code DownloadModel}
     @param model ダウンロードモデル
     */
    public void suspendDownload(DBDownloadModel model) throws DPException {
        DownloadDao downloadDao = new DownloadDao();
        model.setAppUserId(appUserId);

        // Unlike restartDownload and waitDownload, a missing row is skipped here, so pausing an
        // already deleted download does nothing.
        DBDownloadModel model1 = downloadDao.findPrimaryOne(model);
        if (model1 != null) {
            model1.setExecStatus(DownloadStatus.PAUSE.toInt());
            // A fixed far-future timestamp is written instead of the current time; in this string
            // format it compares after any timestamp that restart or retry stamp from the clock.
            model1.setUpdateTime("9999-01-01 00:00:00");
            downloadDao.updateTime(model1);
        }
    }

    /**
     * ダウンロードの待ち状態.
     *
     DB{@code DownloadModel}
     @param model ダウンロードモデル
     */
    public void waitDownload(DBDownloadModel model) throws DPException {
        DownloadDao downloadDao = new DownloadDao();
        model.setAppUserId(appUserId);

        DBDownloadModel model1 = downloadDao.findPrimaryOne(model);
        // Only the status changes, and update is called instead of updateTime, so no new update
        // time is set; the row must exist, since the result is not null-checked.
        model1.setExecStatus(DownloadStatus.WAIT.toInt());
        downloadDao.update(model1);
    }

    /**
     * ダウンロードリストの削除.
     *
     DB{@code DownloadModel}
     @param model ダウンロードモデル
     */
    public void deleteDownload(final DBDownloadModel model) throws DPException {
        final DownloadDao downloadDao = new DownloadDao();

        // The model and DAO are final so the anonymous callback can use them; detail rows are not
        // deleted here, and deleteOneWithDownloadId handles them separately.
        MyDatabase.execTransaction(new DBExecutionCallback() {
            @Override
            public void execute() throws DPException {
                downloadDao.delete(model);
            }
        });

    }

    /**
     * 全ダウンロードリストの削除.
     *
     DB{@code DownloadModel},{@code DownloadDetailsEntity},{@code DownloadDetailsModel}
     */
    public void deleteAllDownload() throws DPException {
        final DownloadDao downloadDao = new DownloadDao();
        final DownloadDetailsDao downloadDetailsDao = new DownloadDetailsDao();
        DBDownloadModel searchEntity = new DBDownloadModel();
        searchEntity.setAppUserId(appUserId);

        // The user's rows are read before the transaction starts, and only the deletes run inside
        // it; an empty list runs a transaction that changes nothing.
        final List<DBDownloadModel> downloadEntities = downloadDao.findAll(searchEntity);

        MyDatabase.execTransaction(new DBExecutionCallback() {
            @Override
            public void execute() throws DPException {
                DBDownloadModel readEntity = null;
                // One detail probe is reused, and only its download id changes on each pass.
                DBDownloadDetailsModel searchDetailsEntity = new DBDownloadDetailsModel();
                for (int i = 0; i < downloadEntities.size(); i++) {
                    readEntity = downloadEntities.get(i);
                    downloadDao.delete(readEntity);
                    searchDetailsEntity.setDownloadId(readEntity.getId());
                    // Detail rows are deleted for every content type here, unlike
                    // deleteOneWithDownloadId, which only deletes them for movies.
                    downloadDetailsDao.delete(searchDetailsEntity);
                }
            }
        });
    }

    /**
     * ダウンロードのリトライ.
     *
     DB{@code DownloadModel}
     @param id ダウンロードモデルID
     */
    public void retryDownload(int id) throws DPException {
        DownloadDao downloadDao = new DownloadDao();
        DBDownloadModel searchModel = new DBDownloadModel();
        searchModel.setId(id);
        // The lookup uses only the id, not appUserId, and the result must be non-null; progress is
        // then reset to 0 so the retried download shows as not started.
        DBDownloadModel updateModel = downloadDao.findOneWithId(searchModel);
        updateModel.setProgressRate(0);
        updateModel.setExecStatus(DownloadStatus.WAIT.toInt());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        updateModel.setUpdateTime(df.format(new Date()));
        downloadDao.updateTime(updateModel);
    }

    /**
     * コンテンツIDから同じコンテンツの各トラックの情報を取得.
     *
     DB{@code TrackModel}
     @param contentId コンテンツID
     @return トラックエンティティ
     */
    public List<DBTrackModel> findTracks(int contentId) throws DPException {
        TrackDao trackDao = new TrackDao();
        DBTrackModel searchModel = new DBTrackModel();
        searchModel.setContentId(contentId);

        // Returns every track row for the content; this lookup is not limited to the user.
        return trackDao.findListByContentId(searchModel);
    }

    /**
     * Finds this user's download row for one content by combining appUserId and contentId in the
     * probe model.
     */
    public DBDownloadModel findOneByContentId(int contentId) throws DPException {
        DBDownloadModel model = new DBDownloadModel();
        model.setAppUserId(appUserId);
        model.setContentId(contentId);
        DownloadDao dao = new DownloadDao();
        return dao.findOneWithContentId(model);
    }

    /**
     * コンテンツIDに対応するコンテンツ情報を取得.
     *
     DB{@code ContentsModel}
     @param contentId コンテンツID
     @return コンテンツエンティティ
     */
    public DBContentsModel findContents(int contentId) throws DPException {
        ContentsDao contentsDao = new ContentsDao();
        DBContentsModel searchModel = new DBContentsModel();
        searchModel.setId(contentId);

        // A plain lookup by content id; it is not limited to the user.
        return contentsDao.findOne(searchModel);
    }

    /**
     * パッケージIDに対応するパッケージ情報を取得.
     *
     DB{@code PackageModel}
     @param packageId パッケージID
     @return パッケージエンティティ
     */
    public DBPackageModel findPackage(int packageId) throws DPException {
        PackageDao packageDao = new PackageDao();
        DBPackageModel searchModel = new DBPackageModel();
        searchModel.setId(packageId);

        // A plain lookup by package id; it is not limited to the user.
        return packageDao.findOne(searchModel);
    }

    /**
     ************ 一覧画面データの取得用
     ********************
     */

    /**
     * ダウンロード画面の一覧表示用リスト.
     *
     * @return 各一覧用のエンティティリスト
     *
     DB{@code DownloadModel},{@code UserContentsEntity},{@code ContentsEntity}
     */
    public List<DownloadEntity> findDownloadList() throws DPException {
        List<DownloadEntity> resultEntities = new ArrayList<DownloadEntity>();
        DownloadDao downloadDao = new DownloadDao();
        UserContentsDao userContentsDao = new UserContentsDao();
        ContentsDao contentsDao = new ContentsDao();

        DBDownloadModel searchModel = new DBDownloadModel();
        searchModel.setAppUserId(appUserId);
        // Only rows that findDispAll returns for this user are turned into screen entries.
        List<DBDownloadModel> entities = downloadDao.findDispAll(searchModel);

        DBDownloadModel readEntity = null;
        DownloadEntity entity = null;
        // These search probes are reused across the loop, and their fields are overwritten on
        // every pass before each lookup.
        DBContentsModel searchContentsModel = new DBContentsModel();
        DBContentsModel contentsEntity = null;
        DBUserContentsModel searchUCEntity = new DBUserContentsModel();
        DBUserContentsModel userContentsEntity = null;
        for (int i = 0; i < entities.size(); i++) {
            readEntity = entities.get(i);
            entity = new DownloadEntity();
            entity.setId(readEntity.getId());
            entity.setContentId(readEntity.getContentId());
            entity.setProgressRate(readEntity.getProgressRate());
            entity.setLoadSize(readEntity.getTmpFileSize());
            // The load size and file total size come from the download row, while the total size
            // set later comes from the contents row.
            entity.setFileTotalSize(readEntity.getFileSize());

            // Each exec status is mapped to one view state; any other status leaves the entity's
            // state at whatever DownloadEntity starts with.
            if (DownloadStatus.START.toInt() == readEntity.getExecStatus()) {
                entity.setState(DownloadViewState.DOWNLOADING); // ダウンロード中
            } else if (DownloadStatus.WAIT.toInt() == readEntity.getExecStatus()) {
                entity.setState(DownloadViewState.WAITING); // 待ち中
            } else if (DownloadStatus.FAILURE.toInt() == readEntity.getExecStatus()) {
                entity.setState(DownloadViewState.FAILED); // 失敗
            } else if (DownloadStatus.PAUSE.toInt() == readEntity.getExecStatus()) {
                entity.setState(DownloadViewState.PAUSING); // 一時停止
            }

            // コンテンツ情報を取得
            searchContentsModel.setId(readEntity.getContentId());
            // A download whose contents row or user-contents row is missing is left out, so the
            // result can be shorter than the number of download rows.
            contentsEntity = contentsDao.findOne(searchContentsModel);
            if (contentsEntity != null) {
                // ユーザ情報を取得
                searchUCEntity.setAppUserId(appUserId);
                searchUCEntity.setContentId(readEntity.getContentId());
                searchUCEntity.setPackageId(contentsEntity.getPackageId());
                userContentsEntity = userContentsDao.findOne(searchUCEntity);

                if (userContentsEntity != null && contentsEntity != null) {
                    entity.setTitle(contentsEntity.getTitle());
                    entity.setTotalSize(contentsEntity.getSize());
                    // The remaining count is the stored string, which is null for unlimited
                    // content; in that case the unlimited flag is set instead.
                    entity.setRestCount(userContentsEntity.getDownloadCount());
                    // The unlimited flag is only ever set to true here; for limited content it
                    // keeps the entity's initial value.
                    if (userContentsEntity.getIsUnlimited() == 1) {
                        entity.setUnlimited(true);
                    }
                    entity.setType(contentsEntity.getContentType());
                    entity.setPackageId(contentsEntity.getPackageId());
                    resultEntities.add(entity);
                }
            }
        }

        return resultEntities;
    }

    /**
     * ダウンロード完了画面用リスト.
     *
     DB{@code DownloadHistoryModel}
     */
    public List<DownloadEntity> findHistoryList() throws DPException {
        List<DownloadEntity> resultEntities = new ArrayList<DownloadEntity>();
        DownloadHistoryDao downloadHistoryDao = new DownloadHistoryDao();
        UserContentsDao userContentsDao = new UserContentsDao();
        ContentsDao contentsDao = new ContentsDao();

        DBDownloadHistoryModel searchModel = new DBDownloadHistoryModel();
        searchModel.setAppUserId(appUserId);
        // The same join is built from completed-download history rows instead of the active
        // download list.
        List<DBDownloadHistoryModel> entities = downloadHistoryDao.findAll(searchModel);

        DBDownloadHistoryModel readEntity = null;
        DownloadEntity entity = null;
        DBContentsModel searchContentsModel = new DBContentsModel();
        DBContentsModel contentsEntity = null;
        DBUserContentsModel searchUCEntity = new DBUserContentsModel();
        DBUserContentsModel userContentsEntity = null;
        for (int i = 0; i < entities.size(); i++) {
            readEntity = entities.get(i);
            entity = new DownloadEntity();
            entity.setId(readEntity.getId());
            entity.setContentId(readEntity.getContentId());
            //　完了日取得
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            Date date = null;
            try {
                // A finish time that fails to parse is logged and leaves the completion date null,
                // but the entry is still added.
                date = df.parse(readEntity.getFinishTime());
            } catch (ParseException e) {
                e.printStackTrace();
                Log.d("DownloadService", "日付変換エラー");
            }
            entity.setCompleteDate(date);

            // コンテンツ情報を取得
            searchContentsModel.setId(readEntity.getContentId());
            contentsEntity = contentsDao.findOne(searchContentsModel);

            // ユーザ情報を取得
            if (contentsEntity != null) {
                searchUCEntity.setAppUserId(appUserId);
                searchUCEntity.setContentId(readEntity.getContentId());
                searchUCEntity.setPackageId(contentsEntity.getPackageId());
                userContentsEntity = userContentsDao.findOne(searchUCEntity);
            }

            // Entries are added only when both lookups found a row; since the user-contents lookup
            // only runs for a found contents row, a value left over from an earlier pass is never
            // used.
            if (contentsEntity != null && userContentsEntity != null) {
                entity.setTitle(contentsEntity.getTitle());
                entity.setTotalSize(contentsEntity.getSize());
                entity.setRestCount(userContentsEntity.getDownloadCount());
                if (userContentsEntity.getIsUnlimited() == 1) {
                    entity.setUnlimited(true);
                }
                entity.setType(contentsEntity.getContentType());
                entity.setPackageId(contentsEntity.getPackageId());
                resultEntities.add(entity);
            }
        }

        return resultEntities;
    }

    /**
     * リスト更新時のバッジの再描画
     */
    public void reloadBadge(Context context) {
        // ダウンロードDaoからリスト数を取得
        DownloadDao downloadDao = new DownloadDao();
        DBDownloadModel downloadModel = new DBDownloadModel();
        downloadModel.setAppUserId(appUserId);
        // The count covers all of this user's download rows and is sent as a local broadcast with
        // the action "DLReloadBadge" and the extra "count", so only receivers registered with
        // LocalBroadcastManager for that action get it.
        int downloadCount = downloadDao.findTotalCount(downloadModel);
        Intent messageDLIntent = new Intent("DLReloadBadge");
        messageDLIntent.putExtra("count", downloadCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(messageDLIntent);
    }
}
