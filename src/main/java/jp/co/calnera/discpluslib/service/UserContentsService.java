/*
 * Manages per-user content records and their local files. Two lookups build a search model from a
 * content or package ID plus a user ID and pass it to UserContentsDao. deleteOneWithContentId
 * works for the current user only: it finds the content and user-content rows, clears the
 * downloaded flag in a transaction and deletes the content's local directory for its type.
 * updateCompleteDownloaded sets the same flag to 1 on the record matching a given model, so the
 * two methods mark the end points of a download's life.
 */
package jp.co.calnera.discpluslib.service;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.List;

import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.dao.UserContentsDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

/**
 * コンテンツ情報を管理クラス.
 *
 */
public class UserContentsService {

    /**
     * コンテンツを一件取得.
     *
     * @param contentId
     *            コンテンツID
     * @param userId
     *            ユーザーID
     * @return コンテンツ
     * @throws DPException
     */
    public DBUserContentsModel findOneByContentIdAndUserId(int contentId, int userId) throws DPException {
        // Only contentId and appUserId are set, so the match is limited to those two fields.
        UserContentsDao userContentsDao = new UserContentsDao();
        DBUserContentsModel userContentsModel = new DBUserContentsModel();
        userContentsModel.setContentId(contentId);
        userContentsModel.setAppUserId(userId);
        return userContentsDao.findOneWhereContentId(userContentsModel);
    }

    /**
     * 対象のパッケージIDとユーザーIDに該当するコンテンツを全て取得.
     *
     * @param packageId
     *            パッケージID
     * @param userId
     *            ユーザーID
     * @return 複数コンテンツ
     */
    public List<DBUserContentsModel> findAllByPackageId(int packageId, int userId) {
        // Search model with packageId and appUserId; every record the DAO finds for that pair is
        // returned.
        UserContentsDao userContentsDao = new UserContentsDao();
        DBUserContentsModel sUserContentsModel = new DBUserContentsModel();
        sUserContentsModel.setPackageId(packageId);
        sUserContentsModel.setAppUserId(userId);
        return userContentsDao.findAsList(sUserContentsModel);
    }

    /**
     * ローカルに保存したコンテンツファイルを削除する.
     *
     * @param contentId
     *            コンテンツID
     * @throws DPException
     */
    public void deleteOneWithContentId(int contentId) throws DPException {
        // ユーザーIDを取得
        int appUserId = CurrentUserHelper.getInstance().getAppUserId();

        // コンテンツデータを取得する
        ContentsDao contentsDao = new ContentsDao();
        // The user comes from CurrentUserHelper, not from a parameter, so only the signed-in
        // user's copy is affected.
        DBContentsModel sContentsModel = new DBContentsModel();
        sContentsModel.setId(contentId);
        DBContentsModel contentsModel = contentsDao.findOne(sContentsModel);

        // An unknown content ID ends the method silently, with no error and no change.
        if (contentsModel != null) {
            // ユーザーデータを取得する
            UserContentsDao userContentsDao = new UserContentsDao();
            DBUserContentsModel sUserContentsModel = new DBUserContentsModel();
            sUserContentsModel.setAppUserId(appUserId);
            sUserContentsModel.setContentId(contentId);
            // The package ID comes from the content row, so the user record must match content,
            // package and user together.
            sUserContentsModel.setPackageId(contentsModel.getPackageId());
            DBUserContentsModel userContentsModel = userContentsDao.findOne(sUserContentsModel);

            // Without a user-content record nothing is deleted.
            if (userContentsModel != null) {
                DatabaseWrapper db = FlowManager.getDatabase("discplus").getWritableDatabase();
                try {
                    db.beginTransaction();

                    // ファイルパスを取得
                    String userNo = CurrentUserHelper.getInstance().getUserNo();
                    String path = null;
                    // The content type picks the directory: movie, music or booklet path for this
                    // user number and content ID.
                    if (ContentType.MOVIE.equals(contentsModel.getType())) {
                        path = DirectoryManager.getInstance().getMoviePath(userNo, contentId);
                    } else if (ContentType.MUSIC.equals(contentsModel.getType())) {
                        path = DirectoryManager.getInstance().getMusicPath(userNo, contentId);
                    } else if (ContentType.BOOKLET.equals(contentsModel.getType())) {
                        path = DirectoryManager.getInstance().getBookletPath(userNo, contentId);
                    }

                    // The flag is cleared before the files are deleted; if delete throws
                    // DPException, the success mark is skipped and the flag update rolls back.
                    userContentsModel.setDownloaded(0);
                    userContentsDao.update(userContentsModel);

                    DirectoryUtil.delete(path);

                    db.setTransactionSuccessful();

                } catch (DPException e) {
                    // Rethrown unchanged; the finally block still ends the transaction.
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * model acts only as search criteria; the row findOne returns gets downloaded set to 1 and is
     * saved, and a match is expected to exist.
     */
    public void updateCompleteDownloaded(DBUserContentsModel model) throws DPException {
        UserContentsDao userContentsDao = new UserContentsDao();
        DBUserContentsModel userContentsModel = userContentsDao.findOne(model);
        userContentsModel.setDownloaded(1);
        userContentsDao.update(userContentsModel);
    }
}
