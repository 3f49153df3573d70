/*
 * Moves downloaded files out of the content work directory into the movie directory. before() runs
 * the block only when isExecute accepts the MOVE retry status. run() walks the plain files
 * directly inside the directory from createMovieContentDir, skips any ending in ".xml", and
 * renames each one into the directory named by getMovieDirName, replacing a same-named file there.
 * A failed rename stops with "314" and an IOException gives "315". after() records MOVE as the
 * reached status.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

/**
 * 詳細ブロック
 */
public class DetailMoveFileBlock extends DetailBaseBlock {

  /** ログ出力用タグ */
  private static final String TAG = "DetailMoveFileBlock";

  /**
   * コンストラクタ
   * @param detailId 詳細ID
   */
  public DetailMoveFileBlock(int detailId) {
    super(detailId);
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
    if (!isExecute(DownloadRetryStatus.MOVE.toInt())) {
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

    //ファイルの移動を行う

    int contentId = detailModel.getContentId();
    // The target directory name is computed once and used for every file moved in the loop below.
    String dirName = getMovieDirName(contentId);

    try {
      String userNo = CurrentUserHelper.getInstance().getUserNo();
      String dest = DirectoryManager.getInstance().createMovieContentDir(userNo, contentId);

      //フォルダ配下のファイル数分ループ
      File[] files = new File(dest).listFiles();
      // listFiles returns null when the path is not a directory or cannot be read. In that case
      // nothing is moved and the block still reports ok.
      if (files != null) {
        for (File file : files) {
          if (file.isFile()) {
            String fileName = file.getName();
            if(fileName != null) {
              //xmlファイルは無視する
              int index = fileName.lastIndexOf(".");
              // The extension is the text after the last dot, so "a.b.xml" is skipped. A name with
              // no dot is always moved. The check is case-sensitive, so "A.XML" is moved.
              if (index != -1) {
                String ext = fileName.substring(index + 1);
                if (ext.equals("xml")) {
                  continue;
                }
              }

              //移動先のフォルダにファイルパスを生成する。
              File outPutFile = new File(dirName + DirectoryUtil.SEPARATOR + fileName);
              //既にファイルが存在する場合は削除
              if (outPutFile.exists()) {
                //削除の結果は確認せず処理を継続する
                DirectoryUtil.delete(outPutFile.getCanonicalPath());
              }
              //リネームで、フォルダ移動
              //失敗したらエラーとする
              if (!file.renameTo(outPutFile)) {
                // Files renamed before the failure stay in the target directory. The rest stay
                // where they were.
                Log.d(TAG, "ファイルリネーム移動に失敗しました。");
                result.ng();
                result.setErrorCode("314");
                return result;
              }

            }
          }
        }
      }

    } catch (IOException e) {
      // getCanonicalPath, used when deleting an existing target, is the step here that throws
      // IOException.
      e.printStackTrace();
      Log.d(TAG, "ファイル移動に失敗しました。");
      result.ng();
      result.setErrorCode("315");
      return result;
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
    //ステータスをアップデート
    try {
      saveDownloadStatus(DownloadRetryStatus.MOVE);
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

  /**
   * ダウンロード先のコンテンツディレクトリ名を取得する。
   * @param contentId コンテンツID
   * @return コンテンツディレクトリ名
   */
  private String getMovieDirName(int contentId) {
    // Removes every ".xml" occurrence from the name returned by DownloadFileManager. For example,
    // "movie.xml" becomes "movie".
    return DownloadFileManager.getInstance().getMovieDirName(contentId)
        .replace(".xml", "");
  }
}
