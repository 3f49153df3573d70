/*
 * Checks a downloaded detail file by computing its SHA-1 digest and comparing it with the hash
 * stored on the detail record. before() lets the block run only when isExecute accepts the HASH
 * retry status. run() hashes the file. On a mismatch it returns error "310" and also resets the
 * detail record to FILE_START, recomputes the download's temporary size and deletes the file.
 * after() records HASH through saveDownloadStatus. Errors while hashing become codes "311" to
 * "313".
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

/**
 * 詳細ブロック
 */
public class DetailCheckHashBlock extends DetailBaseBlock {

  /** ログ出力用タグ */
  private static final String TAG = "DetailCheckHashBlock";

  /**
   * コンストラクタ
   * @param detailId 詳細ID
   */
  public DetailCheckHashBlock(int detailId) {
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
    if (!isExecute(DownloadRetryStatus.HASH.toInt())) {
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
    try {
      // getHash returns lowercase hex, and the comparison uses String.equals, so the stored hash
      // must be that exact lowercase form to count as a match.
      String fileHash = getHash();
      //ハッシュ値が一致しなければ処理終了
      if (!detailModel.getHash().equals(fileHash)) {
        Log.d(TAG, "ハッシュが一致しません。");
        result.ng();
        // If saveRetrySetting throws, the catch below replaces this code with the exception's own
        // code, though the result stays ng.
        result.setErrorCode("310");
        //不一致だった為、リトライ設定を行う
        saveRetrySetting();
        return result;
      }
    } catch (DPException e) {
      result.ng();
      result.setErrorCode(e.getErrorCode());
      return result;
    }
    result.ok();
    Log.d(TAG, "run End");
    return result;
  }

  /**
   * リトライ設定を行う
   *
   * @throws DPException ライブラリ内部の例外
   */
  private void saveRetrySetting() throws DPException {
    //  ファイルのリトライ設定を行う
    DownloadDetailsDao detailsDao = new DownloadDetailsDao();
    DBDownloadDetailsModel detailsModel = getDownloadDetailData();

    if (detailsModel != null) {

        //  総ダウンロードサイズの再計算
        int tmpFileSize = 0;
        // The new temporary size for the download is the sum of getSize over every detail row
        // findAllWithId returns for this record.
        List<DBDownloadDetailsModel> list = detailsDao.findAllWithId(detailsModel);
        for (DBDownloadDetailsModel dbDownloadDetailsModel : list) {
            tmpFileSize += dbDownloadDetailsModel.getSize();
        }

        //  <詳細ファイル>の初期化
        detailsModel.setTmpFileSize(0);
        // FILE_STARTの状態に戻す
        detailsModel.setRetryStatus(DownloadRetryStatus.FILE_START.toInt());
        // Saves the zeroed temporary size and the FILE_START status before the file is deleted, so
        // later blocks see the detail as not yet downloaded.
        detailsDao.update(detailsModel);

        //  <動画ダウンロード履歴テーブル>の再計算
        DownloadDao downloadDao = new DownloadDao();
        DBDownloadModel downloadLocalModel = new DBDownloadModel();
        downloadLocalModel.setId(downloadId);
        downloadLocalModel.setAppUserId(downloadModel.getAppUserId());
        // Re-reads the download row by id and the current app user id, so only the recomputed
        // temporary size changes on it.
        downloadLocalModel = downloadDao.findPrimaryOne(downloadLocalModel);
        //  再計算したサイズを設定する
        downloadLocalModel.setTmpFileSize(tmpFileSize);
        downloadDao.update(downloadLocalModel);

        //  ファイルの削除
        DirectoryUtil.delete(detailsModel.getFilename());

    }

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
      saveDownloadStatus(DownloadRetryStatus.HASH);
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

  private String getHash() throws DPException {
    StringBuilder hexString;
    try {
      // The algorithm name "SHA1" is resolved by the platform's security providers. If it is not
      // found, the caller gets "311".
      MessageDigest md = MessageDigest.getInstance("SHA1");
      String file = detailModel.getFilename();
      // The file is opened outside the inner try, so a missing file raises FileNotFoundException
      // ("312") with no stream to close. Read failures give "313".
      BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
      byte[] dataBytes = new byte[1024];
      int nread;
      try {
        // Reads in chunks of up to 1024 bytes. Only the first nread bytes of the buffer are fed to
        // the digest, because the last chunk may be shorter.
        while ((nread = fis.read(dataBytes)) != -1) {
          md.update(dataBytes, 0, nread);
        }
      } finally {
        fis.close();
      }
      byte[] mdbytes = md.digest();

      //convert the byte to hex format
      hexString = new StringBuilder();
      for (byte mdbyte : mdbytes) {
        // Adding 0x100 forces three hex digits, and dropping the first one keeps a leading zero.
        // For example, byte 0x0A gives 10+256=266, which is "10a" and becomes "0a". Byte -1 gives
        // 255+256=511, which is "1ff" and becomes "ff".
        hexString.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
      }
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new DPException("311");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      throw new DPException("312");
    } catch (IOException e) {
      e.printStackTrace();
      throw new DPException("313");
    }
    return hexString.toString();
  }

}
