/*
 * Stores package data received from the API in the local database and reads it back for the
 * current user. updatePackageContentsList saves each package in its own transaction, together with
 * its user link, contents, user-content download counts and tracks. saveImage then collects the
 * image ids referenced by the user's packages and hands them to an asynchronous downloader. The
 * other update methods refresh auditions, or one content with its tracks. The find methods
 * assemble list and detail results from the package, audition, content, user-content, download and
 * track DAOs, and most reads and writes are scoped to the user taken from CurrentUserHelper.
 */
package jp.co.calnera.discpluslib.service;

import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.support.annotation.Nullable;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.calnera.discpluslib.dao.AuditionDao;
import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.PackageDao;
import jp.co.calnera.discpluslib.dao.TrackDao;
import jp.co.calnera.discpluslib.dao.UserContentsDao;
import jp.co.calnera.discpluslib.dao.UserPackageDao;
import jp.co.calnera.discpluslib.entity.ContentsEntity;
import jp.co.calnera.discpluslib.entity.api.APIAuditionEntity;
import jp.co.calnera.discpluslib.entity.api.APIContentEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.entity.api.APITrackInfoEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.CDContentInfoEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.ContentsDetailDBEntity;
import jp.co.calnera.discpluslib.helper.AsyncImageDownloadHelper;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBAuditionModel;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBTrackModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

/**
 * パッケージ一覧に関するDBService
 *
 */
public class PackageService {

    /**
     * Database name passed to FlowManager to get the database this service writes through.
     */
    public static final String NAME = "discplus";
    public static final int VERSION = 1;

    /**
     * データ取り扱い用DatabaseWrapper
     */
    protected DatabaseWrapper database;

    /**
     * Opens the writable handle once per instance; the transaction helpers below act on this
     * handle, while the DAOs are created separately inside each method.
     */
    public PackageService() {
        super();
        database = FlowManager.getDatabase(NAME).getWritableDatabase();
    }

    // =========================================================================
    //  Public Methods
    // =========================================================================


    /**
     * 試聴ファイル情報の更新
     * パッケージごとに既存の試聴ファイルレコードを削除し、レコードを新規追加します。
     *
     * @param packageEntityList 試聴ファイル情報。
     * @throws DPException
     */
    public void updatePackageAuditionList(List<APIPackageEntity> packageEntityList) throws DPException {


        // For each package the old audition rows are deleted before the new ones are inserted, so
        // a package's auditions end up matching the API list, and an empty list leaves none. If a
        // DAO call throws, the packages processed before it stay replaced.
        for (int i=0; i<packageEntityList.size(); i++) {
            APIPackageEntity packageEntity = packageEntityList.get(i);

            // 試聴ファイルをDelete Insertする
            AuditionDao auditionDao = new AuditionDao();
            DBAuditionModel auditionSearchModel = new DBAuditionModel(packageEntity.getId()) ;
            auditionDao.deleteAll(auditionSearchModel);
            List<APIAuditionEntity> auditionEntityList = packageEntity.getAuditions();


            for (int j=0; j<auditionEntityList.size(); j++) {
                APIAuditionEntity auditionEntity = auditionEntityList.get(j);
                DBAuditionModel auditionInsertModel = new DBAuditionModel(packageEntity.getId(), auditionEntity) ;
                auditionDao.insert(auditionInsertModel);
            }
        }
    }

    /**
     * パッケージ・コンテンツ・トラックの関連オブジェクトをまとめて更新
     *
     * @param entity
     */
    public void updatePackageContentsList(APIPackageListEntity entity) {
        // When the package list is null nothing is saved and no images are fetched. Otherwise each
        // package is committed separately, so one failing package is rolled back without undoing
        // the others, and saveImage runs once after all of them.
        List<APIPackageEntity> packageEntityList = entity.getPackages();
        if (packageEntityList != null) {
            for (APIPackageEntity apiPackageEntity : packageEntityList) {
                saveRelativeEntities(apiPackageEntity);
            }

            saveImage();
        }
    }

    /**
     * コンテンツ一覧の更新
     * 即ち、api経由で取得したtrackInfo(track_list)をupdateして良い
     * そしてコンテンツを更新
     * 主にAPIレスポンスに含まれるtack_listの情報を保存する
     *
     * @param contentsEntity        API情報を含むコンテンツ単体
     */
    public void updateContentsList(int packageId, APIContentEntity contentsEntity) throws DPException {
        UserContentsDao userContentsDao = new UserContentsDao();
        ContentsDao contentsDao = new ContentsDao();
        TrackDao trackDao = new TrackDao();

        // The content row is inserted when findOne finds no match for the model built from the API
        // data, and updated otherwise.
        DBContentsModel contentsUpdateModel = new DBContentsModel(packageId, contentsEntity) ;
        if (contentsDao.findOne(contentsUpdateModel) == null) {
            contentsDao.insert(contentsUpdateModel);
        } else {
            contentsDao.update(contentsUpdateModel);
        }

        // The download count is refreshed only when a user-content row already exists and the API
        // sent a count; no user-content row is created here.
        DBUserContentsModel userContentsUpdateModel = userContentsDao.findOne(new DBUserContentsModel(packageId, contentsEntity.getId()));
        if (userContentsUpdateModel != null && contentsEntity.getDlCount() != null) {
            userContentsUpdateModel.setDownloadCount(String.valueOf(contentsEntity.getDlCount()));
            userContentsDao.update(userContentsUpdateModel);
        }

        List<APITrackInfoEntity> trackInfoEntityList = contentsEntity.getTrackInfo();
        // Tracks are upserted one by one under this content's id. A null track list leaves
        // existing tracks untouched, and tracks missing from the API list are not removed.
        if (trackInfoEntityList != null) {
            for (int k=0; k<trackInfoEntityList.size(); k++) {
                APITrackInfoEntity trackInfoEntity = trackInfoEntityList.get(k);

                DBTrackModel trackUpdateModel = new DBTrackModel(contentsEntity.getId(), trackInfoEntity);
                if (trackDao.findOne(trackUpdateModel) == null) {
                    trackDao.insert(trackUpdateModel);
                } else {
                    trackDao.update(trackUpdateModel);
                }
            }
        }
    }


    /**
     * DBに保存されている画像用idを元に画像群を非同期ですべて取得
     */
    public void saveImage(){
        UserPackageDao userPackageDao = new UserPackageDao();
        ContentsDao contentsDao = new ContentsDao();
        TrackDao trackDao = new TrackDao();

        DBUserPackageModel searchUserPackage = new DBUserPackageModel();
        searchUserPackage.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        // Reads every package linked to the current user, newest release first; the two zeros are
        // passed in the limit and offset positions.
        List<DBPackageModel> packageModels =  userPackageDao.findAllUserPackageDetail(searchUserPackage, 0, 0, PackageDBListSort.RELEASE, PackageAPIListOrder.DESC);

        // Ids come from package jackets and banners, content thumbnails and track jackets, using
        // the large variant on a sw600dp screen and the medium one otherwise. Zero ids are
        // skipped, and nothing deduplicates the list, so an id referenced by several rows appears
        // once per row.
        List<Integer> imageIds = new ArrayList<>();
        // Any exception while collecting ids or starting the download is caught and dropped, so a
        // failure here never reaches the caller and only means no images are requested.
        try {
            for(DBPackageModel packageModel : packageModels){
                if (DeviceUtil.isSw600dp(ExtendedApplication.getContext())){
                    if (packageModel.getImageJacketLId() != 0) imageIds.add(new Integer(packageModel.getImageJacketLId()));
                    if (packageModel.getImageBannerLId() != 0) imageIds.add(new Integer(packageModel.getImageBannerLId()));
                }else{
                    if (packageModel.getImageJacketMId() != 0) imageIds.add(new Integer(packageModel.getImageJacketMId()));
                    if (packageModel.getImageBannerMId() != 0) imageIds.add(new Integer(packageModel.getImageBannerMId()));
                }
                List<DBContentsModel> contentsModels = contentsDao.findWithRelativeTablesStrictly(packageModel.getId());
                for(DBContentsModel contentsModel : contentsModels){
                    if (DeviceUtil.isSw600dp(ExtendedApplication.getContext())){
                        if (contentsModel.getImageThumbnailLId() != 0) imageIds.add(new Integer(contentsModel.getImageThumbnailLId()));
                    }else{
                        if (contentsModel.getImageThumbnailMId() != 0) imageIds.add(new Integer(contentsModel.getImageThumbnailMId()));
                    }
                    DBTrackModel searchTrack = new DBTrackModel();
                    searchTrack.setContentId(contentsModel.getId());
                    List<DBTrackModel> trackModels = trackDao.findListByContentId(searchTrack);
                    for(DBTrackModel trackModel : trackModels){
                        if (DeviceUtil.isSw600dp(ExtendedApplication.getContext())){
                            if (trackModel.getImageJacketLId() != 0) imageIds.add(new Integer(trackModel.getImageJacketLId()));
                        }else{
                            if (trackModel.getImageJacketMId() != 0) imageIds.add(new Integer(trackModel.getImageJacketMId()));
                        }
                    }
                }
            }

            // With no ids collected no download is started; otherwise the ids are copied in list
            // order into an Integer array for execute.
            if(imageIds != null && imageIds.size() !=0){
                int l = imageIds.size();
                Integer[] arr = new Integer[l];
                Iterator<Integer> iter = imageIds.iterator();
                for(int i = 0; i < l; i++) {
                    arr[i] = iter.next();
                }

                AsyncImageDownloadHelper imgHelper = new AsyncImageDownloadHelper();
                imgHelper.execute(arr);
            }

        }catch (Exception ex){
        }

    }

    /**
     * オンライン／オフライン時にかかわらず、ユーザの所持パッケージを指定の並び順で取得
     */
    public List<DBPackageModel> findUserPackageAllList(int limit, int page, PackageDBListSort sort, PackageAPIListOrder order) {
        // Pages start at 1: with limit 20, page 1 begins at offset 0 and page 3 at offset 40.
        int offset = (page -1) * limit;
        DBUserPackageModel userPackageModel = new DBUserPackageModel();
        userPackageModel.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        UserPackageDao userPackageDao = new UserPackageDao();
        return userPackageDao.findAllUserPackageDetail(userPackageModel, limit, offset, sort, order);
    }



    /**
     * ユーザの所持パッケージの詳細情報取得
     */
    public ContentsDetailDBEntity findUserPkgDetail(DBUserPackageModel model, boolean tabletDevice) throws SQLiteException {
        PackageDao packageDao = new PackageDao();
        ContentsDetailDBEntity resultEntity = null;
        // Returns null when findOneWithLoggedIn finds no package for the model; otherwise the
        // result holds the package data, its auditions and one entry per content.
        DBPackageModel data = packageDao.findOneWithLoggedIn(model);

        if (data != null) {

            resultEntity = new ContentsDetailDBEntity();

            resultEntity.initData(data, tabletDevice);

            AuditionDao auditionDao = new AuditionDao();
            DBAuditionModel dbAuditionModel = new DBAuditionModel();
            dbAuditionModel.setPackageId(model.getPackageId());
            resultEntity.addAuditions(auditionDao.findByPackageId(dbAuditionModel));

            ContentsDao contentsDao = new ContentsDao();
            DBContentsModel contentsQuery = new DBContentsModel();
            contentsQuery.setPackageId(model.getPackageId());
            // Contents are loaded by package id with the same strict relative-table query that
            // saveImage uses.
            List<DBContentsModel> contents = contentsDao.findWithRelativeTablesStrictly(model.getPackageId());


            TrackDao trackDao = new TrackDao();
            UserContentsDao userContentsDao = new UserContentsDao();

            DownloadDao downloadDao = new DownloadDao();

            // Each content entry receives the user's user-content row for this package, a
            // downloading flag and the content's tracks from findBelongsTo, in that order.
            for (DBContentsModel content : contents) {
                CDContentInfoEntity dbContentInfo = new CDContentInfoEntity(content);

                DBUserContentsModel userContentsParam = new DBUserContentsModel();
                userContentsParam.setContentId(content.getId());
                userContentsParam.setPackageId(model.getPackageId());
                userContentsParam.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());

                DBUserContentsModel dbUserContent = userContentsDao.findOne(userContentsParam);

                dbContentInfo.setDownloadInfo(dbUserContent);
                //ダウンロード中かどうか
                DBDownloadModel downloadModel = new DBDownloadModel();
                downloadModel.setContentId(content.getId());
                downloadModel.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());

                // The downloading flag is set only when a download row exists for this content and
                // user; a DPException from the lookup is ignored and leaves the flag at its
                // default.
                try {
                    if (downloadDao.findOneWithContentId(downloadModel) != null) {
                        dbContentInfo.setDownloading(true);
                    }
                } catch (DPException e) {
                }

                DBTrackModel trackParam = new DBTrackModel();
                trackParam.setContentId(content.getId());
                List<DBTrackModel> dbTrackList = trackDao.findBelongsTo(trackParam);

                dbContentInfo.addTrackInfo(dbTrackList);
                resultEntity.addContent(dbContentInfo);
            }
        }
        return resultEntity;
    }

    // =========================================================================
    //  Protected Methods
    // =========================================================================

    /**
     * パッケージAPIレスポンス情報の関連オブジェクトをDBに保存
     *
     * @param packageEntity
     */
    protected void saveRelativeEntities(APIPackageEntity packageEntity) {
        // Each package gets its own transaction. setSuccessful is reached only if the save
        // completes, and endTransaction in finally always closes the transaction. An exception
        // therefore leaves the transaction unmarked so its writes are discarded, while the
        // exception itself is only printed.
        try {
            begin();
            saveMasterPackageWithRelatives(packageEntity);
            setSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction();
        }
    }

    /**
     * Updateで使用
     * パッケージAPIレスポンス情報を元に、関連するオブジェクトもまとめて保存します<br>
     *
     * @param packageEntity  Packageの単体
     */
    protected void saveMasterPackageWithRelatives(APIPackageEntity packageEntity) throws DPException {

        // ログイン中のユーザID
        int userId = CurrentUserHelper.getInstance().getAppUserId();
        // With no logged-in user, an id of 0, nothing is written.
        if (userId != 0) {

            DBPackageModel dbPackageModel = new DBPackageModel(packageEntity);

            DBUserPackageModel dbUserPackageModel = new DBUserPackageModel(packageEntity.getId());
            dbUserPackageModel.setAppUserId(userId);

            // The package row and the user's link to it are written through the models' own save
            // rather than through a DAO.
            dbPackageModel.save();
            dbUserPackageModel.save();

            List<DBContentsModel> dbContentsModelList = new ArrayList<>();

            // ユーザーコンテンツdaoの生成とIDの取得
            UserContentsDao userContentsDao = new UserContentsDao();
            ContentsDao contentsDao = new ContentsDao();

            DBUserContentsModel userContentsModel = new DBUserContentsModel();
            userContentsModel.setAppUserId(userId);
            userContentsModel.setPackageId(packageEntity.getId());

            // The content ids the user already holds under this package are collected, so that any
            // the API no longer sends can be deleted after the loop.
            List<DBUserContentsModel> userContentList = userContentsDao.findByUserIdAndPackageIdList(userContentsModel);
            List<Integer> userContentIdList = new ArrayList<>();

            for (DBUserContentsModel contentModel : userContentList) {
                userContentIdList.add(contentModel.getContentId());
            }

            for (APIContentEntity contentEntity : packageEntity.getContents()) {

                DBUserContentsModel dbUserContentsModel = new DBUserContentsModel(packageEntity.getId(), contentEntity.getId());
                dbUserContentsModel.setAppUserId(userId);

                // User-content rows are upserted with the API download count; an existing row is
                // reloaded first, so its other stored fields are kept by the update.
                if (dbUserContentsModel.exists()) {
                    dbUserContentsModel = userContentsDao.findOne(dbUserContentsModel);
                    dbUserContentsModel.setDownloadCount(String.valueOf(contentEntity.getDlCount()));
                    userContentsDao.update(dbUserContentsModel);
                } else {
                    dbUserContentsModel.setDownloadCount(String.valueOf(contentEntity.getDlCount()));
                    userContentsDao.insert(dbUserContentsModel);
                }

                // API上ではそのパッケージに含まれているユーザーコンテンツのリストになるため、リストにある場合削除しておく
                if (userContentIdList.contains(contentEntity.getId())) {
                    userContentIdList.remove(userContentIdList.indexOf(contentEntity.getId()));
                }

                DBContentsModel dbContentsModel = new DBContentsModel(packageEntity.getId(), contentEntity);
                // The content row is upserted, keyed by what exists() matches for the package id
                // and API content.
                if(dbContentsModel.exists()){
                    contentsDao.update(dbContentsModel);
                }else{
                    contentsDao.insert(dbContentsModel);
                }
                dbContentsModelList.add(new DBContentsModel(packageEntity.getId(), contentEntity));

                List<DBTrackModel> dbTrackModelList= new ArrayList<>();
                if (contentEntity.getTrackInfo() != null) {

                    for (APITrackInfoEntity apiTrackInfoEntity : contentEntity.getTrackInfo()) {
                        dbTrackModelList.add(new DBTrackModel(contentEntity.getId(), apiTrackInfoEntity));
                    }
                }
                // All tracks of the content are written in one saveAll call through the first
                // model's adapter; with no track info nothing is written and older tracks are
                // kept.
                if(dbTrackModelList.size() > 0) {
                    dbTrackModelList.get(0).getModelAdapter().saveAll(dbTrackModelList);
                }

            }

            // 一覧でそのパッケージに含まれているユーザーコンテンツのレコードと、取得ユーザーコンテンツリストを比較し、
            // ユーザーコンテンツのレコードにあるコンテンツがIDリストに存在しない場合はそのコンテンツを削除する
            for (int contentId : userContentIdList) {
                // Example: if the user had contents 10, 11 and 12 under the package and the API
                // lists 10 and 12, only 11 remains in the list and its row is deleted here.
                DBUserContentsModel userDeleteContentsModel = new DBUserContentsModel();
                userDeleteContentsModel.setAppUserId(userId);
                userDeleteContentsModel.setPackageId(packageEntity.getId());
                userDeleteContentsModel.setContentId(contentId);
                userContentsDao.delete(userDeleteContentsModel);
            }

        }

    }

    /**
     * Returns null when findMinAvailableDate finds no content for the package. Otherwise it
     * returns that content's download end date, keeping only the text before the first space; a
     * value with no space is returned whole.
     */
    @Nullable
    public String getPackageAvailableDate(int packageId) throws DPException {
        ContentsDao contentsDao = new ContentsDao();
        DBContentsModel contentsModel = contentsDao.findMinAvailableDate(packageId);
        if (contentsModel == null){
            return null;
        }
        return contentsModel.getDownloadEndDate().split(" ")[0];
    }

    public ContentsEntity.PackageDownloadState getPackageDownloadState(int packageId) throws DPException {

        UserContentsDao userContentsDao = new UserContentsDao();
        DBUserContentsModel userContentsModel = new DBUserContentsModel();
        userContentsModel.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        userContentsModel.setPackageId(packageId);
        Point point = userContentsDao.getDownloadedCount(userContentsModel);

        // x is compared with y. A y of 0 or x equal to y gives ALL, e.g. (0,0) or (4,4); an x of 0
        // with y above 0 gives NONE, e.g. (0,5); anything else, e.g. (2,5), gives PARTIAL.
        if (point.y == 0 || point.x == point.y) {
            return ContentsEntity.PackageDownloadState.ALL;
        } else if (point.x == 0) {
            return ContentsEntity.PackageDownloadState.NONE;
        } else {
            return ContentsEntity.PackageDownloadState.PARTIAL;
        }
    }

    /**
     * トランザクション開始
     */
    protected void begin() {
        database.beginTransaction();
    }

    /**
     * Rollback回避。コミット可能として設定します
     */
    protected void setSuccessful() {
        // Must run between begin and endTransaction; if endTransaction is reached without it, the
        // transaction's writes are rolled back.
        database.setTransactionSuccessful();
    }

    /**
     * トランザクション終了
     */
    protected void endTransaction() {
        database.endTransaction();
    }


}
