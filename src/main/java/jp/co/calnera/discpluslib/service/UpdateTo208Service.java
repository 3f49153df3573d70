/*
 * Migrates stored downloads to a per-type output layout. For every user and each download
 * findDispAll returns, it computes the output directory userNo/Movie, Book or Music/contentId. It
 * rewrites the stored filename of the download row and of each of its detail rows to that
 * directory plus the old file's bare name. It then creates the directory and moves the content's
 * temp and dec cache directories into it. Row updates run inside one transaction on the "discplus"
 * database, committed only when the whole loop finishes, while the file moves are not part of that
 * transaction.
 */
package jp.co.calnera.discpluslib.service;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.dao.UserDao;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBUserModel;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

public class UpdateTo208Service {

    private static final String TAG = "UpdateTp208";

    public void update() throws DPException {
        UserDao userDao = new UserDao();
        DownloadDao downloadDao = new DownloadDao();
        DownloadDetailsDao downloadDetailsDao = new DownloadDetailsDao();

        // Opened before any DAO call so that each row update below falls between beginTransaction
        // and endTransaction.
        DatabaseWrapper database = FlowManager.getDatabase("discplus").getWritableDatabase();
        try {
            database.beginTransaction();
            List<DBUserModel> users = userDao.findAll();
            for (int i = 0; i < users.size(); i++) {
                DBUserModel user = users.get(i);
                DBDownloadModel searchModel = new DBDownloadModel();
                searchModel.setAppUserId(user.getAppUserId());
                List<DBDownloadModel> downloads = downloadDao.findDispAll(searchModel);
                for (int j = 0; j < downloads.size(); j++) {
                    DBDownloadModel download = downloads.get(j);

                    // Cache source directory built from userNo, "temp" and the content ID.
                    List<String> tempPathList = new ArrayList<>();
                    tempPathList.add(user.getUserNo());
                    tempPathList.add("temp");
                    tempPathList.add(String.valueOf(download.getContentId()));
                    String tmpDir = DirectoryUtil.getCacheDirPath(tempPathList);

                    // Second cache source, the same path with "dec" in place of "temp".
                    List<String> decPathList = new ArrayList<>();
                    decPathList.add(user.getUserNo());
                    decPathList.add("dec");
                    decPathList.add(String.valueOf(download.getContentId()));
                    String decDir = DirectoryUtil.getCacheDirPath(decPathList);

                    List<String> outPathList = new ArrayList<>();
                    outPathList.add(user.getUserNo());
                    // A type other than these three adds no type segment, so outDir becomes
                    // userNo/contentId.
                    if (ContentType.MOVIE.equals(download.getType())) {
                        outPathList.add("Movie");
                    } else if (ContentType.BOOKLET.equals(download.getType())) {
                        outPathList.add("Book");
                    } else if (ContentType.MUSIC.equals(download.getType())) {
                        outPathList.add("Music");
                    }
                    outPathList.add(String.valueOf(download.getContentId()));
                    String outDir = DirectoryUtil.getDirPath(outPathList);

                    String downloadFilename = download.getFilename();
                    // A null filename leaves the download row unchanged.
                    if (downloadFilename != null) {
                        File downloadFile = new File(downloadFilename);
                        StringBuilder downloadFileBuilder = new StringBuilder();
                        downloadFileBuilder.append(outDir);
                        downloadFileBuilder.append(DirectoryUtil.SEPARATOR);
                        // Only the last path element is kept; an old "/a/b/video.mp4" becomes
                        // outDir, the separator and "video.mp4".
                        downloadFileBuilder.append(downloadFile.getName());
                        download.setFilename(downloadFileBuilder.toString());
                        downloadDao.update(download);
                    }

                    DBDownloadDetailsModel detailsSearchModel = new DBDownloadDetailsModel();
                    detailsSearchModel.setDownloadId(download.getId());
                    // Detail rows are matched by the download's ID and get the same rewrite as the
                    // download itself.
                    List<DBDownloadDetailsModel> downloadDetails = downloadDetailsDao.findAllWithId(detailsSearchModel);
                    for (int k = 0; k < downloadDetails.size(); k++) {
                        DBDownloadDetailsModel downloadDetail = downloadDetails.get(k);
                        String downloadDetailsFilename = downloadDetail.getFilename();
                        if (downloadDetailsFilename != null) {
                            File downloadDetailsFile = new File(downloadDetailsFilename);
                            downloadDetail.setFilename(outDir + DirectoryUtil.SEPARATOR + downloadDetailsFile.getName());
                            downloadDetailsDao.update(downloadDetail);
                        }
                    }

                    // Created before the moves so the target directory exists for both of them.
                    File dir = new File(outDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // temp is moved before dec, each into the same outDir.
                    DirectoryUtil.moveDir(tmpDir, outDir);
                    DirectoryUtil.moveDir(decDir, outDir);
                }
            }
            // Reached only when every user and download was processed without a DPException.
            database.setTransactionSuccessful();
        } catch (DPException e) {
            e.printStackTrace();
            // The row updates roll back while moves already done stay, so the caller is told the
            // update failed and can run it again.
            throw e;
        } finally {
            // Without the success mark, endTransaction rolls back the row updates; this also
            // covers unchecked exceptions, which are not caught above.
            database.endTransaction();
        }
    }
}
