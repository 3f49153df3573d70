/*
 * Holds one video's playback settings together with the state it carries between player sessions.
 * Builder writes the configured fields into a single instance. While a player runs,
 * updateStateFromPlayer copies position, state, live and DVR flags, and duration from a
 * MoviePlayerInterface into this object. The resulting mStartPosition is what
 * HlsMoviePlayer.prepare() reads as its resume point, and canSkip and isPlaybackFinished read the
 * stored state.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.graphics.Point;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.PanoramaParam;

/**
 * {@link MoviePlayer}へ引数として渡す動画のアセットです。
 * {@link Builder}で生成し、再生中は updateStateFromPlayer() で状態が更新されます。
 */
public class MoviePlayerAsset {

  protected double mPlaybackRate = 1.0;
  protected String mTitle;
  protected String mPath;
  protected String mWebPageUrl;
  protected int mSkippablePosition;
  protected boolean mAllowPause;
  protected boolean mAllowSeekForward;
  protected boolean mAllowSeekRewind;
  protected boolean mAllowSkip;
  protected MediaType.MediaContentType mContentType = MediaType.MediaContentType.UNKNOWN;
  protected int mRewindPeriodIfSeekEnd;
  protected boolean isPlayListContents;
  /**
   * Stays -1 until updateStateFromPlayer sees a PLAYING or PAUSED state and copies the player's
   * duration.
   */
  protected int mDuration = -1;  // 再生開始後にセットされる可能性有り
  /**
   * Both flags start true and are overwritten only when the player's state first crosses from
   * below STATE_PLAYING to STATE_PLAYING or above.
   */
  protected boolean mIsLive = true; // 再生開始後に変化する可能性有り
  protected boolean mIsDVR = true; // 再生開始後に変化する可能性有り
  protected boolean mIsDownloadContent = false; // ローカルからのコンテンツか否か
  protected Point videoSize = null;  // setVideoSize()で設定

  // PanoramaParamが存在する場合 個別のパノラマ設定を適用する.
  protected PanoramaParam mPanoramaParam = null;

  protected int mLastPlaybackState = MoviePlayerInterface.STATE_IDLE;
  /**
   * Written only by updateLastPlaybackPosition, or by updateStateFromPlayer when the player
   * reports a position above zero.
   */
  protected int mLastPlaybackPosition = 0;
  /**
   * Starts as the Builder value. It is replaced by the last position after playing a non-live
   * stream, and reset to 0 when playback completes.
   */
  protected int mStartPosition;
  protected boolean mPlayedOnce = false;

  protected MoviePlayerAsset() {
  }

  public double getPlaybackRate() {
    return mPlaybackRate;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getPath() {
    return mPath;
  }

  public String getWebPageUrl() {
    return mWebPageUrl;
  }

  public int getSkippablePosition() {
    return mSkippablePosition;
  }

  public int getLastPlaybackState() {
    return mLastPlaybackState;
  }

  public int getLastPlaybackPosition() {
    return mLastPlaybackPosition;
  }

  public int getStartPosition() {
    return mStartPosition;
  }

  public boolean isAllowSeekRewind() { return mAllowSeekRewind; }

  public boolean isAllowSeekForward() {
    return mAllowSeekForward;
  }

  public boolean isAllowPause() {
    return mAllowPause;
  }

  public boolean isAllowSkip() {
    return mAllowSkip;
  }

  public boolean isPlayedOnce() {
    return mPlayedOnce;
  }

  public boolean isPlayListContents() {
    return isPlayListContents;
  }

  public int getDuration() {
    return mDuration;
  }

  public boolean isLive() {
    return mIsLive;
  }

  public boolean isDVR() {
    return mIsDVR;
  }

  public boolean isDownloadContent() {   // ローカルからのコンテンツか否か
    return mIsDownloadContent;
  }

  public int getRewindPeriodIfSeekEnd() {
    return mRewindPeriodIfSeekEnd;
  }

  public PanoramaParam getPanoramaParam() {
    return mPanoramaParam;
  }

  public Point getVideoSize() {
    return videoSize;
  }

  public void updateStateFromPlayer(MoviePlayerInterface mediaPlayer) {
    int currentPosition = mediaPlayer.getCurrentPosition();
    int currentPlaybackState = mediaPlayer.getCurrentState();

    // 再生終了状態の場合は状態1への遷移以外では状態更新しない
    if (mLastPlaybackState != MoviePlayerInterface.STATE_PLAYBACK_COMPLETED || currentPlaybackState == MoviePlayerInterface.STATE_PREPARING) {
      // 再生状態更新
      if (mLastPlaybackState < MoviePlayerInterface.STATE_PLAYING && currentPlaybackState >= MoviePlayerInterface.STATE_PLAYING) {
        // This comparison uses the previous stored state, so it relies on the numeric ordering of
        // the state constants. The flags refresh only on the first update that reaches PLAYING or
        // above.
        mIsLive = mediaPlayer.isLive();
        mIsDVR = mediaPlayer.isDVR();
      }

      // ファイルパスの場合はローカルからのコンテンツとする
      if (mPath != null && !mPath.isEmpty() && mPath.startsWith("file:")) {
        // Nothing in this class sets the flag back to false.
        mIsDownloadContent = true;
      }

      // 前回ポジション更新
      if (currentPosition > 0) {
        // A report of 0 or less keeps the last known position instead of erasing it.
        mLastPlaybackPosition = currentPosition;
      }

      // The stored state must change only after the transition test above has compared it. Writing
      // it earlier would stop the live and DVR refresh from ever firing.
      mLastPlaybackState = currentPlaybackState;

      // After completion, the outer check blocks every later update until the player reports
      // STATE_PREPARING. Until then the asset keeps start position 0 and the completed state.
      if (mLastPlaybackState == MoviePlayerInterface.STATE_PLAYBACK_COMPLETED) {
        // 再生終了後に再度再生した場合は冒頭から再生する
        mStartPosition = 0;
      }
      else if (mLastPlaybackState == MoviePlayerInterface.STATE_PLAYING || mLastPlaybackState == MoviePlayerInterface.STATE_PAUSED) {
        mPlayedOnce = true;
        mDuration = mediaPlayer.getDuration();

        // ライブ配信でなければstartPositon を上書き
        if (0 < mLastPlaybackPosition && !mediaPlayer.isLive()) {
          // For example, pausing at 42000 ms on a non-live stream sets mStartPosition to 42000, so
          // the next prepare resumes there. On a live stream the original start position is kept.
          mStartPosition = mLastPlaybackPosition;
        }
      }
    }
  }

  /**
   * Sets the position directly, skipping both the positive-only check and the completed-state
   * check in updateStateFromPlayer.
   */
  public void updateLastPlaybackPosition(int playbackposition){
    mLastPlaybackPosition = playbackposition;
  }

  public void setVideoSize(Point size) {
    videoSize = size;
  }

  /**
   * True from a PLAYBACK_COMPLETED update until a later PREPARING update replaces that state.
   */
  public boolean isPlaybackFinished() {
    return mLastPlaybackState == MoviePlayerInterface.STATE_PLAYBACK_COMPLETED;
  }

  /**
   * この状態だとスキップ可能かを返します。
   */
  public boolean canSkip(MoviePlayerInterface mediaPlayer) {
    // mSkippablePosition が負の場合はスキップ不可
    // 0 の場合は即時スキップ可能
    return mSkippablePosition >= 0 && (mSkippablePosition == 0 || mSkippablePosition <= mediaPlayer.getCurrentPosition());
  }

  /**
   * 現在のメディアコンテンツの種類を返します。
   */
  public MediaType.MediaContentType getContentType() { return mContentType; }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getSimpleName());
    sb.append("{");
    sb.append("title=\"").append(mTitle).append("\"");
    sb.append(", path=").append(mPath);
    sb.append(", lastPlaybackState=").append(MoviePlayerInterface.Util.stateToString(mLastPlaybackState));
    sb.append(", lastPlaybackPosition=").append(mLastPlaybackPosition);
    sb.append(", startPosition=").append(mStartPosition);
    sb.append(", isLive=").append(mIsLive);
    sb.append(", isDVR=").append(mIsDVR);
    sb.append(", duration=").append(mDuration);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Every setter writes into the one asset created in the constructor and returns this. build()
   * returns that same instance without copying, so setters called after build() still change it.
   * Fields with no setter keep their defaults, such as duration -1 and live and DVR true.
   */
  public static class Builder {

    private final MoviePlayerAsset newAsset;

    public Builder() {
      newAsset = new MoviePlayerAsset();
    }

    public Builder setTitle(String title) {
      newAsset.mTitle = title;
      return this;
    }

    public Builder setContentType(MediaType.MediaContentType contentType) {
      newAsset.mContentType = contentType;
      return this;
    }

    public Builder setPath(String path) {
      newAsset.mPath = path;
      return this;
    }

    public Builder setWebPageUrl(String url) {
      newAsset.mWebPageUrl = url;
      return this;
    }

    public Builder setSkippablePosition(int skippablePosition) {
      newAsset.mSkippablePosition = skippablePosition;
      return this;
    }

    public Builder setStartPosition(int startPosition) {
      newAsset.mStartPosition = startPosition;
      return this;
    }

    public Builder setAllowPause(boolean allowPause) {
      newAsset.mAllowPause = allowPause;
      return this;
    }

    public Builder setAllowSeekForward(boolean allowSeekForward) {
      newAsset.mAllowSeekForward = allowSeekForward;
      return this;
    }

    public Builder setAllowSeekRewind(boolean allowSeekRewind) {
      newAsset.mAllowSeekRewind = allowSeekRewind;
      return this;
    }

    public Builder setAllowSkip(boolean allowSkip) {
      newAsset.mAllowSkip = allowSkip;
      return this;
    }

    public Builder setPlaybackRate(double playbackRate) {
      newAsset.mPlaybackRate = playbackRate;
      return this;
    }

    public Builder setIsPlayListContents(boolean isPlayListContents) {
      newAsset.isPlayListContents = isPlayListContents;
      return this;
    }

    public Builder setRewindPeriodIfSeekEnd(int rewindPeriodIfSeekEnd) {
      newAsset.mRewindPeriodIfSeekEnd = rewindPeriodIfSeekEnd;
      return this;
    }

    public Builder setPanoramaParam(PanoramaParam param) {
      newAsset.mPanoramaParam = param;
      return this;
    }


    public MoviePlayerAsset build() {
      return newAsset;
    }
  }
}
