/*
 * Builds the player entity for a downloaded movie. It reads the content row for the given ID and
 * copies its ID, title and hash. It then lists the current user's movie directory and takes the
 * base name of the first regular .xml file there as the movie name. The document path is composed
 * as movieDir, name and name.mpd joined by the separator. Any failure along the way is logged and
 * rethrown as a bare DPException.
 */
package jp.co.calnera.discpluslib.service;

import android.util.Log;

import java.io.File;
import java.util.Formatter;

import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.entity.UlizaMoviePlayerEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

public class UlizaPlayerService {

    private static final String TAG = "UlizaPlayerService";

    /**
     * Suffix of the file whose base name the loop below takes as the movie name.
     */
    private static final String EXCLUDER_MOVIE_FILE_EXT = ".xml";
    /**
     * Format pattern for the manifest file name; a movie name "abc" gives "abc.mpd".
     */
    private static final String FILE_EXT = "%s.mpd";

    /**
     * 動画プレイヤー用のエンティティを取得する.
     *
     * @param contentId
     *            コンテンツID
     * @return エンティティ
     * @throws DPException
     */
    public UlizaMoviePlayerEntity getUlizaMoviePlayerEntity(int contentId) throws DPException {
        try {
            ContentsDao cntentsDao = new ContentsDao();
            DBContentsModel resultContentsModel;
            DBContentsModel contentsModel = new DBContentsModel();
            contentsModel.setId(contentId);
            // If findOne returns null, the next line throws and the catch below turns that into
            // DPException.
            resultContentsModel = cntentsDao.findOne(contentsModel);
            UlizaMoviePlayerEntity resultEntity = new UlizaMoviePlayerEntity(resultContentsModel.getId());
            resultEntity.setDocumentTitle(resultContentsModel.getTitle());
            resultEntity.setHash(resultContentsModel.getHash());
            String appUserId = CurrentUserHelper.getInstance().getUserNo();
            String movieDir = DirectoryManager.getInstance().getMoviePath(appUserId, contentId);
            Log.d(TAG, "movieDir : [ " + movieDir + " ]");

            // listFiles returns null when movieDir is not a readable directory; the loop then
            // throws and ends in DPException.
            File[] files = new File(movieDir).listFiles();
            // Stays empty when no .xml file is found, so the path gets an empty name segment
            // followed by ".mpd".
            String movieFileName = "";

            // listFiles gives no guaranteed order, so with several .xml files the one picked
            // depends on the listing.
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(EXCLUDER_MOVIE_FILE_EXT)) {
                    movieFileName = DirectoryUtil.getNameWithoutExtension(file.getName());
                    break;
                }
            }

            resultEntity.setFileName(movieFileName);

            // 動画のパスを作成
            StringBuffer path = new StringBuffer();
            path.append(movieDir);
            path.append(DirectoryUtil.SEPARATOR);
            path.append(resultEntity.getFileName());
            path.append(DirectoryUtil.SEPARATOR);
            Formatter fm = new Formatter();
            // With SEPARATOR "/", movieDir "/m/5" and name "abc", the path becomes
            // "/m/5/abc/abc.mpd".
            path.append(fm.format(FILE_EXT, resultEntity.getFileName()));

            Log.d(TAG, "moviePath : [ " + path.toString() + " ]");

            resultEntity.setDocumentPath(path.toString());

            return resultEntity;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            // The original exception is only logged; the thrown DPException carries no message or
            // cause.
            throw new DPException();
        }
    }
}
