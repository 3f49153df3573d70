/*
 * Downloads an HLS playlist from mSrcUrl on a background thread and writes it to mDestUrl when it
 * is a media playlist. When the server returns a master playlist instead, mSrcUrl is replaced with
 * the URL of the first variant and one more download is attempted. The listener gets the outcome
 * on the UI thread together with mSrcUrl. After a master playlist, that URL is the variant's URL
 * rather than the one passed in.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

//ダウンロード処理はUiスレッドで処理することが許されないため独立したスレッドで処理する
public class AsyncDownloadPlaylist extends AsyncTask<Void, Void, Boolean> {

    private final String TAG = AsyncDownloadPlaylist.class.getSimpleName();
    /**
     * Return codes of downloadInternal; RETRY_DOWNLOAD means mSrcUrl now points at a media
     * playlist taken from a master playlist.
     */
    private final int DOWNLOAD_STATUS_SUCCESS = 1;
    private final int DOWNLOAD_STATUS_FAILED = -1;
    private final int DOWNLOAD_STATUS_RETRY_DOWNLOAD = 2;
    private String COOKIES_HEADER = "Set-Cookie";
    private int DEFAULT_COOKIE_POSITION = 0;

    /**
     * Not final: downloadInternal rewrites it when it meets a master playlist, and onPostExecute
     * reports the rewritten value.
     */
    private String mSrcUrl;
    private String mDestUrl;
    private DownloadService.IDownloadListener mDownloadListener;

    //ターゲットURLなど、タスクに必要な情報は引数によって受け取る
    AsyncDownloadPlaylist(String srcUrl, String destUrl, DownloadService.IDownloadListener downloadListener) {
        mSrcUrl = srcUrl;
        mDestUrl = destUrl;
        mDownloadListener = downloadListener;
    }

    //初期処理
    @Override
    protected void onPreExecute() { super.onPreExecute(); }

    //非同期で行う処理
    @Override
    protected Boolean doInBackground(Void... params) {

        boolean isDownloadDone = false;
        switch (downloadInternal()) {
            case DOWNLOAD_STATUS_SUCCESS:
                Log.d(TAG, "download playlist success");
                isDownloadDone = true;
                break;
            // Only one retry is made, so a master playlist that leads to another master playlist
            // ends as failure.
            case DOWNLOAD_STATUS_RETRY_DOWNLOAD:
                Log.d(TAG, "retry download playlist");
                if (downloadInternal() == DOWNLOAD_STATUS_SUCCESS) {
                    isDownloadDone = true;
                }
                break;
            case DOWNLOAD_STATUS_FAILED:
                Log.d(TAG, "download playlist failed");
            default:
                break;
        }
        return isDownloadDone;
    }

    //UIスレッドで実行される
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(null);
        if (mDownloadListener != null) {
            mDownloadListener.onDone(result.booleanValue(), mSrcUrl);
        }
    }

    //どこまでダウンロードできたかを返す
    public int downloadInternal() {
        Log.enter(TAG, "downloadInternal", "");
        try {
            int downloadStatus = DOWNLOAD_STATUS_FAILED;

            HttpTraffic traffic = new HttpTraffic();
            traffic.url = mSrcUrl;
            traffic.sendRequestSync();

            byte[] playlistData = traffic.getResponseData();

            // A transport error or missing body leaves the status FAILED without parsing anything.
            if (traffic.e != null || playlistData == null) {
                //noop
            }
            //映像再生用プレイリストがダウンロードされた場合
            else if (isMediaPlaylist(playlistData)) {
                HlsPlaylistParser parser = new HlsPlaylistParser();
                // The data is parsed a second time here; isMediaPlaylist only decides the type.
                // The segment loop below only logs and does not download segments.
                HlsMediaPlaylist hlsMediaPlaylist = (HlsMediaPlaylist) parser.parse(Uri.parse(mSrcUrl), new ByteArrayInputStream(playlistData));
                for (HlsMediaPlaylist.Segment segment : hlsMediaPlaylist.segments) {
                    Log.d(TAG, "segment url is " + segment.url);
                }

                // The raw bytes are saved unchanged, so the stored playlist keeps its original
                // URLs.
                boolean result = Util.saveFile(new File(mDestUrl), playlistData);
                if (result){
                    Log.d(TAG, "Download done: ");
                    downloadStatus = DOWNLOAD_STATUS_SUCCESS;
                }
            }
            //映像選択用プレイリストがダウンロードされた場合
            else {
                HlsPlaylistParser parserMaster = new HlsPlaylistParser();
                HlsMasterPlaylist hlsMasterPlaylist = (HlsMasterPlaylist) parserMaster.parse(Uri.parse(mSrcUrl), new ByteArrayInputStream(playlistData));
                //マスタープレイリストから映像再生用プレイリストを解析する
                Uri uri = Uri.parse(hlsMasterPlaylist.variants.get(0).url);
                if(uri.isRelative()) {
                    String tmpUrl = hlsMasterPlaylist.variants.get(0).url;
                    Uri tmpUri = UriUtil.resolveToUri(mSrcUrl, tmpUrl);
                    mSrcUrl = tmpUri.toString();
                }else {
                    // 取得したコンテンツURLをセットしなおす
                    mSrcUrl = hlsMasterPlaylist.variants.get(0).url;
                }
                Log.d(TAG, "download url :" + mSrcUrl);
                downloadStatus = DOWNLOAD_STATUS_RETRY_DOWNLOAD;
            }
            return downloadStatus;
        } catch (Exception exception) {
            Log.d(TAG, "Exception :" + exception);
        }
        return DOWNLOAD_STATUS_FAILED;
    }


    /**
     * Returns false both for master playlists and for data that cannot be parsed. In the second
     * case, the master branch of downloadInternal parses the same bytes again, fails, and ends in
     * FAILED.
     */
    private boolean isMediaPlaylist(byte[] DownloadData) {
        HlsPlaylistParser parser = new HlsPlaylistParser();
        InputStream stream = null;
        boolean isMediaPlaylist = false;

        try {
            // ダウンロードしたプレイリストがMedia ポインタかMaster ポインタか判断する
            stream = new ByteArrayInputStream(DownloadData);
            HlsPlaylist hlsPlaylist = (HlsPlaylist) parser.parse(Uri.parse(mSrcUrl), stream);
            if (hlsPlaylist instanceof HlsMediaPlaylist) {
                isMediaPlaylist = true;
            } else {
                Log.d(TAG, "The playlist type is master. Retry and download media playlist");
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception " + e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return isMediaPlaylist;
    }

}
