/*
 * Registers one detail row per file entry parsed from the movie XML, then adds the entries' total
 * size to the download's file size. before() runs only when isExecute accepts DETAIL_REG. run()
 * does all inserts and the download update in one transaction on the "discplus" database. after()
 * records DETAIL_REG for downloadId. Unlike the detail blocks, this block is built from a download
 * id.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.List;
import java.util.Map;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.MovieXmlHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;

/**
 * 詳細ブロック
 */
public class DetailRegBlock extends BaseBlock {

  /** ログ出力用タグ */
  private static final String TAG = "DetailRegBlock";

  /**
   * コンストラクタ
   * @param downloadId ダウンロードID
   */
  public DetailRegBlock(int downloadId) {
    super(downloadId);
  }

  /**
   * 前処理
   *
   * @return ブロック結果
   */
  @Override
  public BlockResult before() {
    Log.d(TAG, "Start");
    BlockResult result = new BlockResult();
    //そのフラグ一致しなければSkip
    if (!isExecute(DownloadRetryStatus.DETAIL_REG.toInt())) {
      Log.d(TAG, "Skipp");
      result.skipp();
    } else {
      result.ok();
    }
    return result;
  }

  /**
   * 処理
   *
   * @return ブロック結果
   */
  @Override
  public BlockResult run() {
    Log.d(TAG, "run Start");
    BlockResult result = new BlockResult();
    // The transaction starts inside the try and ends in finally. As with Android SQLite, ending it
    // without setTransactionSuccessful rolls back every insert, including when a non-DPException
    // escapes.
    DatabaseWrapper unWrappedDatabase = FlowManager.getDatabase("discplus")
        .getWritableDatabase();
    try {
      //トランザクションの開始
      unWrappedDatabase.beginTransaction();
      //動画詳細情報の登録を行う
      int contentId = downloadModel.getContentId();

      String urlPath = downloadModel.getUrlPath();
      // The file name is the last "/" segment of the URL path. For "a/b/movie.xml", fileName is
      // "movie.xml", the detail directory is "movie", and the base becomes "a/b/". The replace
      // removes every occurrence of the file name in the path.
      String[] pathElements = urlPath.split("/");
      String fileName = pathElements[pathElements.length - 1];
      String movieDetailDir = fileName.replace(".xml", "");
      urlPath = urlPath.replace(fileName, "");
      String movieXMLFilePath = DownloadFileManager.getInstance().getMovieDirName(contentId);
      String userNo = CurrentUserHelper.getInstance().getUserNo();
      DirectoryManager.getInstance().createMovieDetailContentDir(userNo, contentId, movieDetailDir);

      // Each map holds the entry attributes read below: "hash", "path", "type" and "size".
      List<Map<String, String>> files = MovieXmlHelper.parseXml(movieXMLFilePath);

      DownloadDetailsDao downloadDetailsDao = new DownloadDetailsDao();
      long size = 0;
      for (Map<String, String> file: files) {
          DBDownloadDetailsModel dbDownloadDetailsModel = new DBDownloadDetailsModel();
          dbDownloadDetailsModel.setHash(file.get("hash"));
          dbDownloadDetailsModel.setContentId(downloadModel.getContentId());
          dbDownloadDetailsModel.setRetryStatus(DownloadRetryStatus.WAIT.toInt());
          dbDownloadDetailsModel.setDownloadId(downloadModel.getId());
          // Each detail URL is the base path of the XML plus the entry's relative "path".
          dbDownloadDetailsModel.setUrlPath(urlPath + file.get("path"));
          dbDownloadDetailsModel.setType(file.get("type"));
          // parseLong throws NumberFormatException for a missing or non-numeric size. That
          // exception is not caught below, but finally still ends the transaction.
          size += Long.parseLong(file.get("size"));
          dbDownloadDetailsModel.setSize(Long.parseLong(file.get("size")));
          dbDownloadDetailsModel.setTmpFileSize(0);
          downloadDetailsDao.insert(dbDownloadDetailsModel);
      }

      // This local variable shadows the downloadModel field. The row is re-read by id and the
      // current app user id.
      DBDownloadModel downloadModel = new DBDownloadModel();
      downloadModel.setId(downloadId);
      downloadModel.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
      DownloadDao downloadDao = new DownloadDao();
      downloadModel = downloadDao.findPrimaryOne(downloadModel);

      // Adds the detail sizes to the size already stored. For example, a stored size of 1000 and
      // entries of 200 and 300 give a file size of 1500.
      long totalSize = downloadModel.getSize() + size;
      downloadModel.setFileSize(totalSize);
      downloadDao.update(downloadModel, null);

      unWrappedDatabase.setTransactionSuccessful();

    } catch (DPException e) {
      Log.d(TAG, "動画詳細情報登録に失敗しました。");
      result.ng();
      // Every DPException inside the transaction is reported as "309", whatever its own code was.
      result.setErrorCode("309");
      return result;
    } finally {
      //トランザクションの終了
      unWrappedDatabase.endTransaction();
    }
    result.ok();
    Log.d(TAG, "run End");
    return result;
  }

  /**
   * 後処理
   *
   * @return ブロック結果
   */
  @Override
  public BlockResult after() {
    BlockResult result = new BlockResult();
    try {
      // Uses the BaseBlock overload that takes the download id explicitly.
      saveDownloadStatus(downloadId, DownloadRetryStatus.DETAIL_REG);
    } catch (DPException e) {
      Log.d(TAG, "ダウンロード情報のステータス更新に失敗しました。");
      result.ng();
      result.setErrorCode(e.getErrorCode());
      return result;
    }
    result.ok();
    Log.d(TAG, "End");
    return result;
  }



}
