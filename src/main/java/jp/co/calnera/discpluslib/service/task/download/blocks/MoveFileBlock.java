/*
 * Renames the downloaded files inside a content directory to fixed names: every booklet file
 * becomes the content id plus ".pdf", music files become 1.m4a, 2.m4a and so on in name order, and
 * movie files are left untouched. The directory is chosen by content type in the same way as in
 * the download stage. before() runs the stage only when isExecute allows MOVE, and after() records
 * MOVE as reached. A failed rename stops the loop with error 307, and an IOException while
 * resolving a path gives 308.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

/**
 * ファイル移動クラス
 */
public class MoveFileBlock extends BaseBlock
{
    /**
     * Tag名
     */
    private static final String TAG = "MoveFileBlock";

    /**
     * コンストラクタ
     *
     * @param downloadId ダウンロードID
     */
    public MoveFileBlock(int downloadId)
    {
        super(downloadId);
    }

    @Override
    public BlockResult before()
    {
        Log.d(TAG, "Start");
        BlockResult result = new BlockResult();

        if (!isExecute(DownloadRetryStatus.MOVE.toInt()))
        {
            Log.d(TAG, "Skipp");
            result.skipp();
            return result;
        }

        result.ok();
        return result;
    }


    @Override
    public BlockResult run()
    {
        Log.d(TAG, "run Start");
        BlockResult result = new BlockResult();

        //ディレクトリ取得
        //リソースの保存先ディレクトリを作成。
        int contentId = this.downloadModel.getContentId();
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        String dest = null;
        // Only booklet, movie and music set dest; any other type leaves it null.
        if (ContentType.BOOKLET.equals(this.downloadModel.getType()))
        {
            dest = DirectoryManager.getInstance().createBookletContentDir(userNo, contentId);
        }
        else if (ContentType.MOVIE.equals(this.downloadModel.getType()))
        {
            dest = DirectoryManager.getInstance().createMovieContentDir(userNo, contentId);
        }
        else if (ContentType.MUSIC.equals(this.downloadModel.getType()))
        {
            dest = DirectoryManager.getInstance().createMusicContentDir(userNo, contentId);
        }

        try
        {
            // listFiles returns null when dest is not a readable directory; the stage then moves
            // nothing and still ends ok.
            File[] files = new File(dest).listFiles();
            if (files != null)
            {
                // Sorting by name fixes the order in which music files receive their numbers,
                // since listFiles gives no order. Example: b.m4a and a.m4a become 1.m4a from a.m4a
                // and 2.m4a from b.m4a.
                Arrays.sort(files, new Comparator<File>()
                {

                    @Override
                    public int compare(File file, File file2)
                    {
                        return file.getName().compareTo(file2.getName());
                    }

                });
                int num = 1;

                for (File f : files)
                {
                    String fileName = null;
                    if (f.isFile())
                    {
                        String origFileName = f.getName();

                        // The extension is the text after the last dot, or the whole name when
                        // there is none; only the movie branch reads it.
                        String[] ret = origFileName.split("\\.");
                        String ext = ret[ret.length - 1];

                        if (ContentType.BOOKLET.equals(this.downloadModel.getType()))
                        {
                            // Every booklet file gets the same target name, so with several files
                            // each rename replaces the one before and only the last in name order
                            // remains.
                            fileName = contentId + ".pdf";
                        }
                        else if (ContentType.MOVIE.equals(this.downloadModel.getType()))
                        {
                            //映像の場合xmlはスキップ
                            if ("xml".equals(ext))
                            {
                                continue;
                            }
                        }
                        else if (ContentType.MUSIC.equals(this.downloadModel.getType()))
                        {
                            fileName = num + ".m4a";
                        }

                        // Movie files get no new name: they stay as they are for
                        // DetailMoveFileBlock, which moves them under their own names.
                        if (fileName == null)
                        {
                            continue;
                        }

                        // num also counts booklet files, but not the movie files skipped above.
                        num++;

                        // The target path is built by plain string concatenation, so dest must end
                        // with a separator for the file to land inside the directory.
                        File moveFile = new File(dest + fileName);

                        //既に保存先ファイルがあれば削除。
                        if (moveFile.exists())
                        {
                            // An existing target is deleted first so the rename replaces it.
                            DirectoryUtil.delete(moveFile.getCanonicalPath());
                        }
                        // ファイルをリネームして移動
                        if (!f.renameTo(moveFile))
                        {
                            Log.d(TAG, "ファイルリネーム移動に失敗しました。");
                            // Files renamed earlier in the loop stay renamed when a later rename
                            // fails.
                            result.ng();
                            result.setErrorCode("307");
                            return result;
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // The IOException can only come from getCanonicalPath on the target file.
            e.printStackTrace();
            Log.d(TAG, "ファイル移動に失敗しました。");
            result.ng();
            result.setErrorCode("308");
            return result;
        }
        result.ok();
        Log.d(TAG, "run End");
        return result;
    }

    @Override
    public BlockResult after()
    {
        BlockResult result = new BlockResult();
        try //データベースのダウンロードモデルのステータスを更新。
        {
            // Records MOVE for this download; before() checks the same value through isExecute.
            this.saveDownloadStatus(downloadId, DownloadRetryStatus.MOVE);
        }
        catch (DPException e)
        {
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
