/*
 * A player controller overlay that inflates its layout into itself and, in initView, finds its
 * child views once and wires their clicks, and the seek bar, to a single
 * MovieControllerViewListener. The player then drives it through toggle and set methods that show,
 * hide, label or restyle each part. System UI flags are set by setNavVisibility and tracked in
 * onSystemUiVisibilityChange, which tells the listener when the navigation bar comes back. Hiding
 * the overlay and bottom widget uses a short fade that ends in GONE, and showing them cancels a
 * fade still running. The seek bar runs on a fixed 0..1000 scale, and the thumbnail card is placed
 * above the seek bar from a 0..1 progress fraction.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;

public class MovieControllerView extends FrameLayout implements
        View.OnSystemUiVisibilityChangeListener {
    /**
     * Length of the fade-out that toggleOverlayVisibility and toggleBottomBarVisibility start
     * before the view becomes GONE: 300 ms.
     */
    private static final int HIDING_CONTROLLER_DURATION_MILLIS = 300;
    private static final String TAG = MovieControllerView.class.getSimpleName();
    private ImageButton mPlayLargeButton; // プレイ中に表示されるメイン再生ボタン
    private ImageButton mForfardButton; // プレイ中に表示される早送り再生ボタン
    private ImageButton mBackwardButton; // プレイ中に表示される早戻り再生ボタン
    /**
     * Shown or hidden by toggleReplayButtonVisibility; a click forwards to onReplayClicked.
     */
    private ImageButton mReplayButton;
    private View mBottomWidget; // プレイ中に表示されるシークバーやボタン類
    private View mOverlay; // プレイ中の背景
    private ProgressBar mProgress; // プレイ中の読み込みインジケータ
    private ImageButton mCloseButton; // プレイ中のクローズボタン
    private TextView mTitleView; // プレイ中のタイトルテキスト
    /**
     * Ad skip control: setSkipViewLabel sets its text and style, enableSkipButton shows or clears
     * it, and focusSkipButton and clearAllFocus handle its focus and focus colour.
     */
    private TextView mSkipView;
    private TextView mRemainingTimeView;    // 残り再生時間

    private LinearLayout mTopBar; // プレイ中上部バー
    private FrameLayout mCompanionAdFrame; // companion ad frame
    private TextView mSeekBarLeftLabel; // プレイ中のシークバー左のテキスト
    private TextView mSeekBarRightLabel; // プレイ中のシークバー右のテキスト
    private ImageButton mFullscreenButton; // フルスクリーンボタン
    private ImageButton mCardBoardViewButton; // カードボード遷移ボタン
    private FrameLayout mThumbnailFrame; // thumbnail display frame
    private ImageView mThumbnailView; // view of thumbnail
    private MediaRouteButton mCastButton;   // Chromecast Button
    private MovieControllerViewListener mViewListener;

    /**
     * Last flags passed to onSystemUiVisibilityChange, kept to find the bits that changed. It
     * starts at 0, so isShowNavigation reports true until the first callback arrives.
     */
    private int mLastSystemUiVis;

    /**
     * Wrappers holding each skip image and its seconds text; toggleSkipButtonVisibility shows or
     * hides these layouts, not the inner buttons.
     */
    private FrameLayout mSkipBackwardButtonLayout;
    private FrameLayout mSkipForwardButtonLayout;
    private TextView mSkipForwardButtonText;
    private TextView mSkipBackwardButtonText;
    private Button mLiveButton;
    /**
     * Set by isAllowSkipButton; while false, a request to show the skip buttons still leaves them
     * invisible.
     */
    private boolean mSkipButtonFlag;
    /**
     * Makes initView run only once, even when it is reached both from onFinishInflate and from a
     * direct call.
     */
    protected boolean mIsInitialized;
    private boolean mIsAllowHideSystemUi = true; // システムUIを隠し表示するかのフラグ
    /**
     * Chooses sticky immersive mode over plain immersive mode in setNavVisibility.
     */
    private boolean mIsPanorama = false;

    private TextView mJumpOwnerPageButton;      // Displaying ad owner's page
    private Button mSpeedButton;
    private Button mSubtitleButton;

    private SeekBar mSeekBar;

    /**
     * Read once when the view is built and shown as the numbers on the skip buttons;
     * toggleSkipButtonVisibility reads RemoteEnv again to hide a button whose value is 0.
     */
    private final long seekOffsetSecondsRewind = RemoteEnv.getSkipBackwardSeconds();    // 1 == 1sec
    private final long seekOffsetSecondsForward = RemoteEnv.getSkipForwardSeconds();    // 1 == 1sec

    /**
     * Set by setControllerVisibility; while false, toggleBottomBarVisibility keeps the seek bar
     * and bottom widget invisible whatever it is asked.
     */
    private Boolean mControllerFlag = true;

    /**
     * Receives the button clicks and, through the inherited SeekBar.OnSeekBarChangeListener
     * methods, every seek bar event that mSeekListener passes on. Progress values arrive on the
     * 0..1000 scale.
     */
    public interface MovieControllerViewListener extends
            SeekBar.OnSeekBarChangeListener {
        void onFullscreenClicked();

        void onCardBoardViewClicked();

        void onLiveButtonClicked();

        void onCloseClicked();

        void onPlayPauseClicked();

        void onSkipForwardButtonClicked();

        void onSkipBackwardButtonClicked();

        void onSkipClicked();

        void onReplayClicked();

        void onOpenWebPageClicked();

        /**
         * Fired only when the hide-navigation flag goes from set to cleared, such as after a swipe
         * in plain immersive mode.
         */
        void onShownNavigation();

        void onChangeContentSpeed();

        void onChangeSubtitle();
    }

    /**
     * Chains to the three-argument constructor with no attributes.
     */
    public MovieControllerView(Context context) {
        this(context, null);
    }

    /**
     * Chains to the three-argument constructor with default style 0.
     */
    public MovieControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers itself for system UI changes, then inflates the controller layout with
     * attachToRoot true, so the layout's views become children of this view. Child lookup waits
     * for initView; mIsInitialized is cleared so that call does the work.
     */
    public MovieControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnSystemUiVisibilityChangeListener(this);
        Log.d(TAG, "MovieControllerView created");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.movie_controller, this, true);

        mIsInitialized = false;
    }

    public void setListener(MovieControllerViewListener l) {
        mViewListener = l;
    }

    /**
     * The overlay belongs to another part of the hierarchy; while it is null,
     * toggleOverlayVisibility does nothing.
     */
    public void setOverlay(View overlay) {
        mOverlay = overlay;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.enter(TAG, "onSystemUiVisibilityChange", "visibility=" + visibility);
        // XOR keeps only the bits that changed. For example, last flags HIDE_NAVIGATION and new
        // flags 0 give a diff with HIDE_NAVIGATION set, so the listener is told. Repeating the
        // same flags gives a diff of 0 and no callback.
        final int diff = mLastSystemUiVis ^ visibility;
        mLastSystemUiVis = visibility;
        // Only a transition to navigation shown notifies. The listener is called without a null
        // check, so setListener must come before any system UI change.
        if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            mViewListener.onShownNavigation();
        }
    }

    /**
     * Reads the stored flags instead of asking the view, so it reflects the latest callback.
     */
    public boolean isShowNavigation() {
        return (mLastSystemUiVis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Log.enter(TAG, "onWindowVisibilityChanged", "visibility=" + visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Outside landscape all flags are cleared, so the system bars show normally. In landscape the
     * layout flags are always set so content stays laid out behind the bars, and the hide flags
     * are added only when visible is false.
     */
    public void setNavVisibility(boolean visible) {
        Log.enter(TAG, "setNavVisibility", "visible=" + visible);
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setSystemUiVisibility(0);
        } else {
            int newVis = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            newVis |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (!visible) {
                newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                // In sticky immersive mode a swipe shows the bars only for a moment, without
                // clearing the flags. In plain immersive mode a swipe clears them, which reaches
                // onSystemUiVisibilityChange and onShownNavigation.
                if (mIsPanorama) {
                    newVis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    newVis |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
            }
            setSystemUiVisibility(newVis);
        }
    }

    /**
     * Runs initView before calling super, so the child fields exist once inflation is reported
     * finished.
     */
    @Override
    public void onFinishInflate() {
        Log.enter(TAG, "onFinishInflate", "");
        initView();
        super.onFinishInflate();
    }

    /**
     * Finds and wires every child view. Most lookups go through getRootView(), so an id can be
     * found anywhere in the window's hierarchy; a few go through this view only. Lookups used
     * without a null check expect the layout to provide those ids.
     */
    public void initView() {
        Log.enter(TAG, "initView", "");
        if (mIsInitialized) {
            return;
        }
        // Before this view is attached, getRootView() returns the topmost parent in its current
        // tree.
        View v = getRootView();
        mCompanionAdFrame = (FrameLayout) v.findViewById(R.id.companion_ad_frame);

        mBottomWidget = v.findViewById(R.id.mc_bottom_widget);
        mTopBar = (LinearLayout) v.findViewById(R.id.mc_top_bar);
        mProgress = (ProgressBar) v.findViewById(R.id.mc_progress);

        mCloseButton = (ImageButton) v.findViewById(R.id.videoClose);
        if (mCloseButton != null) {
            // Calls the listener without a null check, so setListener must come before the user
            // can click.
            mCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    mViewListener.onCloseClicked();
                }
            });
        }
        mPlayLargeButton = (ImageButton) v.findViewById(R.id.mc_play_large);
        if (mPlayLargeButton != null) {
            mPlayLargeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onPlayPauseClicked();
                    }
                }
            });
        }
        mReplayButton = (ImageButton) v.findViewById(R.id.mc_replay);
        mReplayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick", "");
                mViewListener.onReplayClicked();
            }
        });
        mForfardButton = (ImageButton) v.findViewById(R.id.mc_fw_image);
        mSkipForwardButtonText = (TextView) v.findViewById(R.id.mc_fw_text);
        // Shows the configured seconds as plain digits, for example 10 becomes "10".
        mSkipForwardButtonText.setText(String.valueOf(seekOffsetSecondsForward));
        mSkipForwardButtonLayout = (FrameLayout) v.findViewById(R.id.mc_fw);
        if (mForfardButton != null) {
            mForfardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    mViewListener.onSkipForwardButtonClicked();
                }
            });
        }

        mBackwardButton = (ImageButton) v.findViewById(R.id.mc_bw_image);
        mSkipBackwardButtonText = (TextView) v.findViewById(R.id.mc_bw_text);
        mSkipBackwardButtonText.setText(String.valueOf(seekOffsetSecondsRewind));
        mSkipBackwardButtonLayout = (FrameLayout) v.findViewById(R.id.mc_bw);
        if (mBackwardButton != null) {
            mBackwardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    mViewListener.onSkipBackwardButtonClicked();
                }
            });
        }

        mTitleView = (TextView) v.findViewById(R.id.videoTitle);
        // Default title colour; setTitleStyle may switch it later for ads in landscape.
        mTitleView.setTextColor(ColorUtil.getPlayerTitleColor(getContext()));
        mSkipView = (TextView) findViewById(R.id.skip_view);
        mSkipView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick", "");
                if (mViewListener != null) {
                    mViewListener.onSkipClicked();
                }
            }
        });
        mRemainingTimeView = (TextView) findViewById(R.id.remaining_time_view);
        // Gives the remaining-time text the same black drop shadow that setTextShadow(true)
        // applies elsewhere.
        setTextShadow(mRemainingTimeView, true);
        mJumpOwnerPageButton = (TextView) findViewById(R.id.jump_ad_owner);
        if (mJumpOwnerPageButton != null) {
            // Single line with an end ellipsis, so when layoutWebPageButton narrows the button,
            // long owner text is cut with "…".
            mJumpOwnerPageButton
                    .setEllipsize(TextUtils.TruncateAt.END);
            mJumpOwnerPageButton.setSingleLine();
            mJumpOwnerPageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onOpenWebPageClicked();
                    }
                }
            });
        }
        mSpeedButton = (Button) findViewById(R.id.speed_button);
        mSpeedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick", "");
                if (mViewListener != null) {
                    mViewListener.onChangeContentSpeed();
                }
            }
        });

        mSubtitleButton = (Button) findViewById(R.id.subtitle_button);
        mSubtitleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.enter(TAG, "onClick", "");
                if (mViewListener != null) {
                    mViewListener.onChangeSubtitle();
                }
            }
        });

        mFullscreenButton = (ImageButton) v.findViewById(R.id.mediacontroller_fullscreen);
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onFullscreenClicked();
                    }
                }
            });
        }

        mCardBoardViewButton = (ImageButton) v.findViewById(R.id.mediacontroller_cardboard);
        if (mCardBoardViewButton != null) {
            mCardBoardViewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onCardBoardViewClicked();
                    }
                }
            });
        }

        mCastButton = (MediaRouteButton) v.findViewById(R.id.media_route_menu_button);
        mSeekBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        // Forwards seek events through mSeekListener. The maximum is fixed at 1000, which
        // setSeekBarProgress scales into and the thumbnail math reads back as a fraction.
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        mSeekBar.setMax(1000);
        mSeekBarLeftLabel = (TextView) v.findViewById(R.id.mediacontroller_seekbar_left_label);
        mSeekBarRightLabel = (TextView) v.findViewById(R.id.mediacontroller_seekbar_right_label);

        mThumbnailFrame = (FrameLayout) v.findViewById(R.id.mc_thumbnail_frame);
        mThumbnailView = (ImageView) v.findViewById(R.id.mc_thumbnail_image_view);
        mLiveButton = (Button) v.findViewById(R.id.live_button);
        if (mLiveButton != null) {
            // Starts hidden; toggleLiveButton shows it.
            mLiveButton.setVisibility(GONE);
            mLiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onLiveButtonClicked();
                    }
                }
            });
        }
        // Runs after all listeners are set, so on television the removed buttons are dropped
        // together with their handlers.
        disabledButtonsAndView();
        mIsInitialized = true;
    }

    /**
     * On a television UI mode, removes the close and owner-page buttons from their parents and
     * nulls the fields, so later null-checked methods skip them. Both go together, so
     * layoutWebPageButton, which needs both, is never reached without the close button.
     */
    private void disabledButtonsAndView() {
        if (UiManagerHelper.getUiMode(getContext()) == UiManagerHelper.UiMode.TELEVISION) {
            if (mCloseButton != null) {
                ((ViewGroup) mCloseButton.getParent()).removeView(mCloseButton);
                mCloseButton = null;
            }
            if (mJumpOwnerPageButton != null) {
                ((ViewGroup) mJumpOwnerPageButton.getParent()).removeView(mJumpOwnerPageButton);
                mJumpOwnerPageButton.setVisibility(GONE);
                mJumpOwnerPageButton = null;
            }
        }
    }

    /**
     * A true argument disables play, forward and backward and dims them. 0x80ffffff is white at
     * about half alpha, and SRC_IN replaces the icon colour with it. False re-enables them,
     * removes the filter and restores opaque white text.
     */
    public void setDisableSkipButton(boolean visible) {
        if (visible) {
            mPlayLargeButton.setEnabled(false);
            mPlayLargeButton.setColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN);
            mForfardButton.setEnabled(false);
            mBackwardButton.setEnabled(false);
            mForfardButton.setColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN);
            mBackwardButton.setColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN);
            mSkipForwardButtonText.setTextColor(0x80ffffff);
            mSkipBackwardButtonText.setTextColor(0x80ffffff);
        } else {
            mPlayLargeButton.setEnabled(true);
            mPlayLargeButton.setColorFilter(null);
            mForfardButton.setEnabled(true);
            mBackwardButton.setEnabled(true);
            mForfardButton.setColorFilter(null);
            mBackwardButton.setColorFilter(null);
            mSkipForwardButtonText.setTextColor(0xffffffff);
            mSkipBackwardButtonText.setTextColor(0xffffffff);
        }
    }

    /**
     * Applies the system UI first, and only if allowHideSystemUi allowed it; then the overlay, top
     * bar and bottom bar.
     */
    public void toggleControllerVisibility(boolean visible) {
        Log.enter(TAG, "toggleControllerVisibility", "visible=" + visible);
        if (mIsAllowHideSystemUi) {
            setNavVisibility(visible);
        }
        toggleOverlayVisibility(visible);
        toggleTopBarVisibility(visible);
        toggleBottomBarVisibility(visible);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setSystemUiVisibility(0);
        }
        toggleCompanionAdFrameVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Two looks. When skipping is possible now, the view is wider, centred and gets the ad
     * background. Otherwise it is narrower, aligned right-bottom, with no background and a shadow.
     */
    public void setSkipViewLabel(String label, boolean isAvailableSkipNow) {
        if (mSkipView != null) {
            mSkipView.setText(label);
            if (isAvailableSkipNow) {
                mSkipView.setWidth(this.getResources().getDimensionPixelSize(R.dimen.ad_movie_controller_width));
                mSkipView.setGravity(Gravity.CENTER);

                // While focused, its background and shadow stay as they are, so the focus colour
                // set by focusSkipButton is not painted over by a label update.
                if (!mSkipView.hasFocus()) {
                    setTextBackground(mSkipView, true);
                    setTextShadow(mSkipView, false);
                }
            } else {
                mSkipView.setWidth(this.getResources().getDimensionPixelSize(R.dimen.ad_remaining_skip_width));
                mSkipView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                setTextBackground(mSkipView, false);
                setTextShadow(mSkipView, true);
            }
        }
    }

    /**
     * A null or empty label is ignored, so the last text stays shown.
     */
    public void setRemainingTimeViewLabel(String label) {
        Log.enter(TAG, "setRemainingTimeViewLabel");

        if (mRemainingTimeView != null && !TextUtils.isEmpty(label)) {
            mRemainingTimeView.setText(label);
        }
    }

    /**
     * A null or empty label hides its side with GONE, and a non-empty one makes it visible again;
     * reset passes null for both.
     */
    public void updateTimeLabel(String positionLabel, String durationLabel) {
        if (mSeekBarLeftLabel != null) {
            if (TextUtils.isEmpty(positionLabel)) {
                mSeekBarLeftLabel.setVisibility(View.GONE);
            } else {
                if (mSeekBarLeftLabel.getVisibility() != View.VISIBLE) {
                    mSeekBarLeftLabel.setVisibility(View.VISIBLE);
                }
                mSeekBarLeftLabel.setText(positionLabel);
            }
        }
        if (mSeekBarRightLabel != null) {
            if (TextUtils.isEmpty(durationLabel)) {
                mSeekBarRightLabel.setVisibility(View.GONE);
            } else {
                if (mSeekBarRightLabel.getVisibility() != View.VISIBLE) {
                    mSeekBarRightLabel.setVisibility(View.VISIBLE);
                }
                mSeekBarRightLabel.setText(durationLabel);
            }
        }
    }

    /**
     * Scales position into 0..1000 in long arithmetic, since max*position in int would overflow
     * once position passes about 2.1 million. For example, position 90000 of duration 180000 gives
     * 1000*90000/180000 = 500. A duration of 0 or less, or a position past the duration, leaves
     * the bar unchanged.
     */
    public void setSeekBarProgress(int position, int duration) {
        if (duration > 0 && position <= duration) {
            final long pos = (long) mSeekBar.getMax() * position / duration;
            mSeekBar.setProgress((int) pos);
        }
    }

    /**
     * Reflects setControllerVisibility; the default is true.
     */
    private boolean isAllowShowingController() {
        return mControllerFlag;
    }

    /**
     * Null or empty titles are shown as an empty string.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            mTitleView.setText("");
        } else {
            mTitleView.setText(title);
        }
    }

    /**
     * Only an ad in landscape gets the ad text colour and a shadow; every other case gets the
     * default colour and no shadow.
     */
    public void setTitleStyle(boolean landscape, boolean isPlayingAd) {
        Log.enter(TAG, "setTitleStyle landscape:" + landscape + " isPlayingAd:" + isPlayingAd);
        if (isPlayingAd && landscape) {
            setTitleTextColor(mTitleView, false);
            setTextShadow(mTitleView, true);
        } else {
            setTitleTextColor(mTitleView, true);
            setTextShadow(mTitleView, false);
        }
    }

    private void setTitleTextColor(TextView view, boolean isDefault) {
        Log.enter(TAG, "setTitleTextColor isDefault:" + isDefault);
        if (isDefault) {
            int color = ColorUtil.getPlayerTitleColor(getContext());
            mTitleView.setTextColor(color);
        } else {
            int color = this.getResources()
                    .getColor(R.color.text_color_movie_controller_ad_view);
            view.setTextColor(color);
        }
    }

    /**
     * The ad background colour from resources when visible is true, otherwise transparent.
     */
    private void setTextBackground(TextView view, boolean visible) {
        Log.enter(TAG, "setTextBackground visible:" + visible);
        if (visible) {
            int color = this.getResources()
                    .getColor(R.color.bg_color_movie_controller_ad_view);
            view.setBackgroundColor(color);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Shadow with radius 2, offset 3 px right and 3 px down, in black; radius 0 with a transparent
     * colour turns it off.
     */
    private void setTextShadow(TextView view, boolean visible) {
        Log.enter(TAG, "setTextShadow visible:" + visible);
        if (visible) {
            view.setShadowLayer(2, 3, 3, Color.BLACK);
        } else {
            view.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }

    /**
     * Swaps the progress drawable between the ad style and the normal style; the maximum of 1000
     * is unchanged.
     */
    public void setSeekBarColor(boolean isPlayingAd) {
        Log.enter(TAG, "setSeekBarColor isPlayingAd:" + isPlayingAd);
        if (isPlayingAd) {
            mSeekBar.setProgressDrawable(this
                    .getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_ad));
        } else {
            mSeekBar.setProgressDrawable(this
                    .getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
        }
    }

    public void toggleSpeedButtonVisibility(boolean visible) {
        if (mSpeedButton != null) {
            mSpeedButton.setVisibility(visible ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Text comes from the string resource named "format_speed_value", looked up by name and
     * formatted with speedValue, for example 1.5.
     */
    public void setSpeedButtonValue(double speedValue) {
        if (mSpeedButton != null) {
            mSpeedButton.setText(ResourceUtils.getString(getContext(),
                    "format_speed_value", speedValue));
        }
    }

    public void toggleSubtitleButtonVisibility(boolean visible) {
        if (mSubtitleButton != null) {
            mSubtitleButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * No null check, so initView must have run before this is called.
     */
    public void setSubtitle(String value) {
        mSubtitleButton.setText(value);
    }

    public void toggleWebPageButtonVisibility(boolean visible) {
        if (mJumpOwnerPageButton != null) {
            mJumpOwnerPageButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Null text is ignored. Otherwise the background is applied and the width is worked out again,
     * since new text can change whether the title still fits.
     */
    public void setWebPageButtonText(String text) {
        if (mJumpOwnerPageButton != null && text != null) {
            mJumpOwnerPageButton.setText(text);
            setTextBackground(mJumpOwnerPageButton, true);
            layoutWebPageButton();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.enter(TAG, "onMeasure");
        // Re-layout mJumpOwnerPageButton on every measure (e.g. portrait<->landscape).
        // If its text doesn't fit into the top bar, mTitleView will be hidden
        if (mJumpOwnerPageButton != null && mJumpOwnerPageButton.getVisibility() == View.VISIBLE) {
            // Runs before super.onMeasure, so the layout parameters changed here take effect in
            // this same measure pass. When the button is not visible, the else branch brings back
            // a title that an earlier pass hid.
            layoutWebPageButton();
        } else if (mTitleView != null && mTitleView.getVisibility() != View.VISIBLE) {
            mTitleView.setVisibility(View.VISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Space left for the button is the top bar width minus the close button and the bar's left and
     * right padding, minus the cast button when visible. For example, 1080 − 144 − 24 − 24 − 144 =
     * 744. A natural width of 900 is clipped to 744 and the title is hidden. A natural width of
     * 300 gets max(default ad width, 300) and the title is shown.
     */
    private void layoutWebPageButton() {
        Log.enter(TAG, "layoutWebPageButton", "");
        // top bar width
        int maxJumpOwnerPageButtonWidth = mTopBar.getWidth()
                - mCloseButton.getWidth() - mTopBar.getPaddingLeft()
                - mTopBar.getPaddingRight();
        if (mCastButton != null && mCastButton.getVisibility() == VISIBLE) {
            maxJumpOwnerPageButtonWidth -= mCastButton.getWidth();
        }

        // A negative result, which can happen before the views have been laid out, leaves the
        // button and title as they are.
        if (maxJumpOwnerPageButtonWidth >= 0) {
            // Measured without limits to get the width the full text needs.
            mJumpOwnerPageButton.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int jumpOwnerPageButtonWidth = mJumpOwnerPageButton
                    .getMeasuredWidth();

            // The cast expects the button to sit in a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mJumpOwnerPageButton
                    .getLayoutParams();
            if (maxJumpOwnerPageButtonWidth < jumpOwnerPageButtonWidth) {
                lp.width = maxJumpOwnerPageButtonWidth;
                mJumpOwnerPageButton.setLayoutParams(lp);
                mTitleView.setVisibility(View.GONE);
            } else {
                int defaultSize = getResources()
                        .getDimensionPixelSize(R.dimen.ad_movie_controller_width);
                if (defaultSize > jumpOwnerPageButtonWidth) {
                    lp.width = defaultSize;
                } else {
                    lp.width = jumpOwnerPageButtonWidth;
                }
                mJumpOwnerPageButton.setLayoutParams(lp);
                mTitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Alpha animation that, when fading to 0, sets targetView to GONE once it ends. The caller
     * sets targetView before starting it.
     */
    private class ControllerHidingAnimation extends AlphaAnimation implements
            Animation.AnimationListener {
        final float fromAlpha;
        final float toAlpha;
        View targetView = null;

        public ControllerHidingAnimation(float fromAlpha, float toAlpha) {
            super(fromAlpha, toAlpha);
            this.fromAlpha = fromAlpha;
            this.toAlpha = toAlpha;
            setAnimationListener(this);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Removes itself as listener, so the end runs only once.
            setAnimationListener(null);
            // A fade whose end alpha is not 0, or that has no target, leaves visibility alone.
            if (targetView != null && toAlpha == 0f) {
                targetView.setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Acts only when the label is empty or when disabling, so enable(true) while a label is
     * already shown changes nothing. Disabling hides the view with GONE, clears its text and
     * removes its background, which leaves it empty for the next enable(true).
     */
    public void enableSkipButton(boolean enable) {
        if (mSkipView != null
                && (TextUtils.isEmpty(mSkipView.getText()) == true || enable == false)) {
            mSkipView.setEnabled(enable);
            mSkipView.setClickable(enable);
            mSkipView.setVisibility(enable ? VISIBLE : GONE);

            if (enable == false) {
                mSkipView.setText(null);
                setTextBackground(mSkipView, false);
            }
        }
    }

    /**
     * GONE when disabled, so it takes no layout space.
     */
    public void enableRemainingTimeView(boolean enable) {
        if (mRemainingTimeView != null) {
            mRemainingTimeView.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    /**
     * Only stores the flag; the next toggleBottomBarVisibility applies it.
     */
    public void setControllerVisibility(Boolean visible) {
        mControllerFlag = visible;
    }

    /**
     * Focus is cleared first, so the skip view's focus background is removed before the view is
     * disabled. Then the thumbnail, owner-page button, title, skip view, remaining time, seek bar
     * and time labels are cleared or hidden.
     */
    public void reset() {
        clearAllFocus();

        hideThumbnail();
        toggleWebPageButtonVisibility(false);
        setTitle(null);
        enableSkipButton(false);
        enableRemainingTimeView(false);
        enableSeekBar(false);
        updateTimeLabel(null, null);
    }

    /**
     * Disabling also resets progress to 0 and makes the thumb fully transparent on API 16 and
     * above, where getThumb exists. INVISIBLE rather than GONE keeps the seek bar's space, so the
     * rest of the bottom row does not move.
     */
    public void enableSeekBar(boolean enabled) {
        if (mSeekBar != null) {
            if (!enabled) {
                mSeekBar.setProgress(0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mSeekBar.getThumb().setAlpha(enabled ? 255 : 0);
            }
            mSeekBar.setEnabled(enabled);
            mSeekBar.setClickable(enabled);
            mSeekBar.setVisibility(enabled ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Only stores the flag read by toggleSkipButtonVisibility.
     */
    public void isAllowSkipButton(boolean visible) {
        mSkipButtonFlag = visible;
    }

    public void toggleFullscreenButtonVisibility(boolean visible) {
        if (mFullscreenButton != null) {
            mFullscreenButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void toggleCardBoardViewButtonVisibility(boolean visible) {
        if (mCardBoardViewButton != null) {
            mCardBoardViewButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void toggleReplayButtonVisibility(boolean visible) {
        if (mReplayButton != null) {
            mReplayButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Checked in order. If seeking with buttons is not allowed, both are invisible. If showing is
     * asked while mSkipButtonFlag is false, both are invisible. Otherwise each follows the request
     * unless its seconds value is 0. For example, forward 10 and backward 0 with visible true show
     * only forward. INVISIBLE keeps the space around the play button.
     */
    public void toggleSkipButtonVisibility(boolean visible) {
        if (!RemoteEnv.allowSeekWithButton(getContext())) {
            mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
            mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);

        } else if (visible && !mSkipButtonFlag) {
            mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
            mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);
        } else {
            if (mSkipBackwardButtonLayout != null) {
                if (RemoteEnv.getSkipBackwardSeconds() == 0) {
                    mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);
                } else {
                    mSkipBackwardButtonLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
                }
            } else {
                mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);
            }

            if (mSkipForwardButtonLayout != null) {
                if (RemoteEnv.getSkipForwardSeconds() == 0) {
                    mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
                } else {
                    mSkipForwardButtonLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
                }
            } else {
                mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, so the icon names the action
     * a tap will take.
     */
    public void togglePlayPauseButtonImage(boolean playing) {
        if (mPlayLargeButton != null) {
            if (playing) {
                mPlayLargeButton.setImageResource(R.drawable.uliza_ic_pause_white_48dp);
            } else {
                mPlayLargeButton.setImageResource(R.drawable.uliza_ic_play_arrow_white_48dp);
            }
        }
    }

    /**
     * Shows the exit-fullscreen icon while expanded and the enter-fullscreen icon otherwise.
     */
    public void toggleFullscreenButtonImage(boolean isExpanding) {
        if (isExpanding) {
            mFullscreenButton.setImageResource(R.drawable.uliza_ic_fullscreen_exit_white_24dp);
        } else {
            mFullscreenButton.setImageResource(R.drawable.uliza_ic_fullscreen_white_24dp);
        }
    }

    /**
     * When false, toggleControllerVisibility leaves the system bars as they are.
     */
    public void allowHideSystemUi(boolean allow) {
        mIsAllowHideSystemUi = allow;
    }

    /**
     * Read at the next setNavVisibility call to choose between sticky and plain immersive mode.
     */
    public void setIsPanorama(boolean isPanorama) {
        mIsPanorama = isPanorama;
    }

    /**
     * In portrait the overlay is always hidden at once. In landscape, showing cancels a running
     * fade and sets alpha to 1, and hiding starts a 300 ms fade that ends in GONE.
     */
    private void toggleOverlayVisibility(boolean visible) {
        if (mOverlay != null) {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait) {
                mOverlay.setAlpha(0f);
                mOverlay.setVisibility(GONE);
            } else if (visible) {
                // Without this, a fade started just before would end and set GONE, hiding the
                // overlay that was just shown.
                cancelHidingAnimation(mOverlay);
                mOverlay.setAlpha(1f);
                mOverlay.setVisibility(VISIBLE);
            } else {
                ControllerHidingAnimation hidingAnimation = new ControllerHidingAnimation(
                        1f, 0f);
                hidingAnimation.targetView = mOverlay;
                hidingAnimation.setDuration(HIDING_CONTROLLER_DURATION_MILLIS);
                mOverlay.startAnimation(hidingAnimation);
            }
        }
    }

    /**
     * Stops a fade still running. Its end may already be posted, so its listener is removed
     * first; otherwise that end would hide the view again.
     */
    private static void cancelHidingAnimation(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
        }
        view.clearAnimation();
    }

    /**
     * GONE when hidden, so the play button takes no layout space.
     */
    public void togglePlayPauseButtonVisibility(boolean visible) {
        if (mPlayLargeButton != null) {
            mPlayLargeButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * While showing is disallowed, the seek bar and widget are INVISIBLE at once, without
     * animation. Showing cancels a running fade, sets alpha to 1 and shows the seek bar too.
     * Hiding fades only the widget and leaves the seek bar's own visibility unchanged.
     */
    public void toggleBottomBarVisibility(boolean visible) {
        if (mBottomWidget != null) {
            if (!isAllowShowingController()) {
                mSeekBar.setVisibility(View.INVISIBLE);
                mBottomWidget.setVisibility(View.INVISIBLE);
            } else if (visible) {
                mSeekBar.setVisibility(View.VISIBLE);
                cancelHidingAnimation(mBottomWidget);
                mBottomWidget.setAlpha(1f);
                mBottomWidget.setVisibility(VISIBLE);
            } else {
                ControllerHidingAnimation hidingAnimation = new ControllerHidingAnimation(
                        1f, 0f);
                hidingAnimation.targetView = mBottomWidget;
                hidingAnimation.setDuration(HIDING_CONTROLLER_DURATION_MILLIS);
                mBottomWidget.startAnimation(hidingAnimation);
            }
        }
    }

    /**
     * Switches at once without animation, unlike the overlay and bottom widget.
     */
    public void toggleTopBarVisibility(boolean visible) {
        if (mTopBar != null) {
            mTopBar.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void toggleProgressVisibility(boolean visible) {
        if (mProgress != null) {
            mProgress.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * False while the progress view is missing or not VISIBLE.
     */
    public boolean isProgressVisible() {
        return mProgress != null && mProgress.getVisibility() == VISIBLE;
    }

    /**
     * Also called from onConfigurationChanged, which shows the frame only in portrait.
     */
    public void toggleCompanionAdFrameVisibility(boolean visible) {
        if (mCompanionAdFrame != null) {
            mCompanionAdFrame.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Replaces any earlier companion view. The box width is the visible display width in portrait
     * and its height in landscape, which is the portrait width. The box height is the frame's
     * layout height. CompanionImageView.scaleSize receives the bitmap size, the box and lp, and lp
     * is then used to add the view.
     */
    public void setCompanionAd(View view, final int bitmapWidth, final int bitmapHeight) {
        if (mCompanionAdFrame != null) {
            removeViewsFromCompanionAdFrame();

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // lp starts as MATCH_PARENT on both sides with top, centre-horizontal gravity;
            // scaleSize may change it.
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            final int originWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? rect.width() : rect.height();
            final int originHeight = mCompanionAdFrame.getLayoutParams().height;
            CompanionImageView.scaleSize(bitmapWidth, bitmapHeight
                    , originWidth, originHeight, lp);

            mCompanionAdFrame.addView(view, lp);
        }
    }

    /**
     * Null-safe; setCompanionAd also calls this before adding a new view.
     */
    public void removeViewsFromCompanionAdFrame() {
        if (mCompanionAdFrame != null) {
            mCompanionAdFrame.removeAllViews();
        }
    }

    /**
     * Null when the layout has no companion ad frame.
     */
    public ViewGroup getCompanionAdFrame() {
        return mCompanionAdFrame;
    }

    /**
     * Null when the layout has no large play button.
     */
    public ImageButton getPlayPauseButton() {
        return mPlayLargeButton;
    }

    /**
     * Null when the layout has no cast button.
     */
    public MediaRouteButton getCastButton() {
        return mCastButton;
    }

    /**
     * サムネイルを更新する メソッドの順不順を防ぐためここでカード上のサイズを0以上のものにならなかったらサムネを非表示とする
     *
     * @param b        表示するサムネイル
     * @param progress シークバーのマーカーの位置 左端を0.0 中央を0.5 右端を1.0
     */
    public void updateThumbnail(Bitmap b, float progress) {
        // Card size is looked up by resource name with -1 as the default, so a missing or
        // non-positive size hides the thumbnail.
        final int thumbFrameWidth = ResourceUtils.getDimensionPixelSize(getContext(), "movie_controller_thumbnail_frame_width", -1);
        final int thumbFrameHeight = ResourceUtils.getDimensionPixelSize(getContext(), "movie_controller_thumbnail_frame_height", -1);
        if (thumbFrameWidth > 0 && thumbFrameHeight > 0) {
            if (b == null || b.isRecycled() || progress < 0.0f || progress > 1.0f) {
                hideThumbnail();
                return;
            }
            // A left margin can only be set on FrameLayout.LayoutParams, so any other type hides
            // the thumbnail.
            if (!(mThumbnailFrame.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                hideThumbnail();
                return;
            }
            // シークバー上のプログレス位置からサムネイルの左マージンを計算する
            int thumbLeftMargin = (int) (getValidSeekBarWidth() * progress) + getValidSeekBarMarginLeft() - thumbFrameWidth / 2;
            // Example: seek bar left 40, padding 16, track width 1000, progress 0.25 and card
            // width 160 give 250 + 56 − 80 = 226. At progress 0 the result is −24, which is
            // clamped to 0 so the card does not start left of the frame.
            if (thumbLeftMargin < 0) {
                thumbLeftMargin = 0;
            }
            // サムネイルのカードのレイアウトパラメータをセットする
            FrameLayout.LayoutParams thumbFrameLp = (FrameLayout.LayoutParams) mThumbnailFrame.getLayoutParams();
            thumbFrameLp.width = thumbFrameWidth;
            thumbFrameLp.height = thumbFrameHeight;
            thumbFrameLp.leftMargin = thumbLeftMargin;
            mThumbnailFrame.setLayoutParams(thumbFrameLp);
            // サムネイルのセット
            mThumbnailView.setImageBitmap(b);
            if (mThumbnailFrame.getVisibility() != View.VISIBLE) {
                mThumbnailFrame.setVisibility(View.VISIBLE);
            }
        } else {
            hideThumbnail();
        }
    }

    /**
     * X where the track starts, in the seek bar's parent coordinates: the bar's left edge plus its
     * left padding; 0 before layout.
     */
    private int getValidSeekBarMarginLeft() {
        return mSeekBar.getLeft() + mSeekBar.getPaddingLeft();
    }

    /**
     * Track length without padding, so a progress of 1.0 lands on the right end of the track.
     */
    private int getValidSeekBarWidth() {
        return mSeekBar.getRight() - mSeekBar.getLeft() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight();
    }

    /**
     * Drops the bitmap reference as well as hiding the card.
     */
    public void hideThumbnail() {
        mThumbnailView.setImageBitmap(null);
        mThumbnailFrame.setVisibility(View.GONE);
    }

    /**
     * Passes all three seek bar events to the listener when one is set, with progress on the
     * 0..1000 scale.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (mViewListener != null) {
                mViewListener.onStartTrackingTouch(bar);
            }
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (mViewListener != null) {
                mViewListener.onProgressChanged(bar, progress, fromUser);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (mViewListener != null) {
                mViewListener.onStopTrackingTouch(bar);
            }
        }
    };

    /**
     * Acts only on an enabled, visible skip view. It makes the view focusable, paints the focus
     * colour, and asks for focus only when the view does not already have it. setSkipViewLabel
     * leaves this colour alone while the view is focused.
     */
    public void focusSkipButton() {
        if (mSkipView != null && mSkipView.isEnabled()
                && mSkipView.getVisibility() == VISIBLE) {
            mSkipView.setFocusable(true);

            int focuseColor = getResources().getColor(
                    R.color.bg_color_movie_controller_skip_view_focused);
            mSkipView.setBackgroundColor(focuseColor);

            if (!mSkipView.hasFocus()) {
                mSkipView.requestFocus();
            }
        }
    }

    /**
     * False when the skip view is missing.
     */
    public boolean isSkipButtonFocused() {
        return mSkipView != null && mSkipView.hasFocus();
    }

    /**
     * Does nothing unless the skip view has focus. It then drops focus, makes the view unfocusable
     * so it cannot take focus again by itself, and removes its background.
     */
    public void clearAllFocus() {
        if (mSkipView.hasFocus()) {
            mSkipView.clearFocus();
            mSkipView.setFocusable(false);

            setTextBackground(mSkipView, false);
        }
    }

    /**
     * Uses GONE when hidden, so the button takes no layout space.
     */
    public void toggleLiveButton(boolean visible) {
        if (visible) {
            mLiveButton.setVisibility(VISIBLE);
        } else {
            mLiveButton.setVisibility(GONE);
        }
    }

    /**
     * Builds a radial oval halo for the live button. It is applied or removed only when the button
     * has been laid out with a non-zero size and the API level is 16 or above, so a call made
     * earlier does nothing, even a call to remove it.
     */
    public void toggleHaloTolivebutton(boolean visible) {
        final GradientDrawable gradated_live_button = new GradientDrawable();
        gradated_live_button.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradated_live_button.setShape(GradientDrawable.OVAL);

        if (mLiveButton != null) {
            final int mLiveButtonHeight = mLiveButton.getHeight();
            final int mLiveButtonWidth = mLiveButton.getWidth();

            if (mLiveButtonHeight != 0 && mLiveButtonWidth != 0) {

                int color;

                // If the configured halo colour cannot be parsed and throws
                // IllegalArgumentException, the default halo colour is used.
                try {
                    color = ColorUtil.parseColor(RemoteEnv.getHaloColor());
                } catch (IllegalArgumentException e) {
                    color = ColorUtil.parseColor(RemoteEnv.getDefaultHaloColor());
                }

                // Three colours are spread evenly over the radius, so the colour is at the centre
                // and fades to transparent by about half the radius.
                final int[] haloColors = new int[]{color, Color.TRANSPARENT, Color.TRANSPARENT};

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gradated_live_button.mutate();
                    gradated_live_button.setColors(haloColors);
                    // Radius is the shorter side; for example, a 120×48 button gets a radius of
                    // 48.
                    gradated_live_button.setGradientRadius(Math.min(mLiveButtonHeight, mLiveButtonWidth));
                    if (visible) {
                        mLiveButton.setBackgroundDrawable(gradated_live_button);
                    } else {
                        mLiveButton.setBackgroundDrawable(null);
                    }
                }
            }
        }
    }
}
