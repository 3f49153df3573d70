/*
 * Hosts a companion-ad strip above the inherited browser content and acts as the slot that
 * receives companion ads. The ad side calls canPlay and preferResource, then passes image bytes to
 * play, which decodes them and sends the bitmap through postShowCompanion. If the strip's previous
 * show or hide animation is still running, the request is re-posted through mHandler every 300 ms
 * until that animation ends. showCompanion adds a CompanionImageView and grows mCompanionAdFrame
 * from zero height, and clear shrinks it back. A frame height of 0 marks the collapsed state, and
 * CompanionAnimation moves that height between 0 and the image's layout height.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import jp.co.welnono.ulizaplayer.BrowserFragment;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Companion;

public class MoviePlayerExternalViewFragment extends BrowserFragment implements CompanionAdSlotInterface {

	private static final String TAG = MoviePlayerExternalViewFragment.class.getSimpleName();

	private static final String TAG_COMPANION_AD_FRAME = "tag_companion_ad_frame";
	/**
	 * Message code for a deferred show; since postShowCompanion removes queued copies first, at
	 * most one waits, and only the newest companion is shown.
	 */
	private static final int WHAT_START_COMPANION_ANIMATION = 1000;
	/**
	 * 前回のコンパニオン広告表示アニメーションの終了を待つ時間（前回のアニメーションは強制終了しない）
	 */
	private static final long DURATION_COMPANION_SHOW_HIDE_ANIMATION = 300;

	private AdControllerManagerInterface mAdControllerManager;

	private FrameLayout mCompanionAdFrame;
	/**
	 * A draw counts as an ad start only while the view is on screen; a click is reported to the
	 * tracker before the click-through opens, and with no URL nothing is opened.
	 */
	private final CompanionImageView.CompanionListener mCompanionListener = new CompanionImageView.CompanionListener() {

		@Override
		public void onCompanionDraw(CompanionImageView companionImageView, Companion companionAd) {
			Log.enter(TAG, "onCompanionDraw", "");
			if(companionImageView.isShown()) {
				mCompanionTracker.onStart();
			}
		}

		@Override
		public void onCompanionClicked(CompanionImageView companionImageView, Companion companionAd) {
			Log.enter(TAG, "onCompanionClicked", "");
			mCompanionTracker.onOpenClickThroughUrl();
			if(companionAd != null && !TextUtils.isEmpty(companionAd.getClickThroughUrl())) {
				mClickThroughHandler.openClickThrough(companionAd.getClickThroughUrl());
			}
		}

	};

	/**
	 * Replaced by a new tracker for every shown companion, so listener events are reported against
	 * the most recently shown ad.
	 */
	private CompanionAdTrackerAdapter mCompanionTracker;

	private Animation.AnimationListener mCompanionAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			Log.enter(TAG, "onAnimationStart", "");
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			Log.enter(TAG, "onAnimationRepeat", "");
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.enter(TAG, "onAnimationEnd", "");
			// Only a finished collapse discards the image; a finished expansion keeps it.
			if(animation instanceof CompanionAnimation && !((CompanionAnimation) animation).mIsExpanding) {
				// 縮小完了したら、Viewを破棄
				mCompanionAdFrame.removeAllViews();
			}
		}
	};

	private Handler mHandler = new MyHandler(this);

	private Context mContext;
	private ClickThroughHandler mClickThroughHandler;

	@Override
	public boolean canPlay() {
		Log.enter(TAG, "canPlay", "");
		// True only once onCreateView has created the frame.
		return mCompanionAdFrame != null;
	}

	@Override
	public Companion.Resource preferResource(List<Companion.Resource> resources) {
		Log.enter(TAG, "preferResource", "");
		// Takes the first GIF, JPG or PNG resource in list order; an empty list or one with no
		// such type gives null.
		Companion.Resource preferResource = null;
		for(Companion.Resource resource : resources) {
			if(resource.getType() == Companion.ResourceType.GIF || resource.getType() == Companion.ResourceType.JPG || resource.getType() == Companion.ResourceType.PNG) {
				preferResource = resource;
				break;
			}
		}
		return preferResource;
	}

	@Override
	public int play(Companion companion, byte[] data) {
		Log.enter(TAG, "play", "");

		// 0 on success, 1 when BitmapFactory cannot decode the bytes; null or empty data throws
		// instead.
		int ret = 0;

		if(data == null || data.length == 0) {
			throw new IllegalArgumentException("invalid arguments");
		}

        Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (bitmap == null) {
			ret = 1;
		} else {
			postShowCompanion(companion, bitmap);
		}

		return ret;
	}

	protected void postShowCompanion(Companion companion, Bitmap bitmap) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("_companion", companion);
		bundle.putParcelable("_bitmap", bitmap);
		postShowCompanion(bundle);
	}

	protected synchronized void postShowCompanion(Bundle bundle) {
		Log.enter(TAG, "postShowCompanion", "");
		// Any show still waiting is dropped so the newest request replaces it.
		mHandler.removeMessages(WHAT_START_COMPANION_ANIMATION);
		Animation currentAnimation = mCompanionAdFrame.getAnimation();
		if(currentAnimation != null && !currentAnimation.hasEnded()) {
			// 前のコンパニオン広告表示アニメーション終了を待つ
			Log.d(TAG, "WHAT_START_COMPANION_ANIMATION");
			// The bundle rides as the message object; handleMessage calls this method again, which
			// re-checks the animation, so a show waits in 300 ms steps until no unfinished
			// animation remains.
			Message msg = mHandler.obtainMessage(WHAT_START_COMPANION_ANIMATION, bundle);
			mHandler.sendMessageDelayed(msg, DURATION_COMPANION_SHOW_HIDE_ANIMATION);
		} else {
			Companion companion = bundle.getParcelable("_companion");
			Bitmap bitmap = bundle.getParcelable("_bitmap");
			showCompanion(companion, bitmap);
		}
	}

	private void showCompanion(Companion companion, Bitmap bitmap) {
		Log.enter(TAG, "showCompanion", "");

        CompanionImageView companionView = new CompanionImageView(mContext);
		companionView.setAdjustViewBounds(true);
		companionView.setCompanion(companion);
        // Without a click-through URL the image is disabled and not clickable, so no click
        // callback fires.
        boolean canClickable = !TextUtils.isEmpty(companion.getClickThroughUrl());
        companionView.setEnabled(canClickable);
		companionView.setClickable(canClickable);
		companionView.setImageBitmap(bitmap);
		companionView.setCompanionListener(mCompanionListener);
		mCompanionTracker = new CompanionAdTrackerAdapter(mContext, companion, mAdControllerManager.getAdvertisingInfo());

		FrameLayout.LayoutParams companionImageLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		companionImageLayoutParams.gravity = Gravity.CENTER;
		// Sizes the image from the bitmap's pixels; expansion later copies this child height to
		// the frame, so it sets the strip's final height.
		scaleCompanionImageSize(bitmap, companionImageLayoutParams);

		mCompanionAdFrame.addView(companionView, companionImageLayoutParams);
		// Black replaces the white background set in onCreateView while an ad is shown.
		mCompanionAdFrame.setBackgroundColor(Color.BLACK);

		// アニメーションでコンパニオン広告の表示を行う
		boolean collapsed = isCompanionFrameCollapsed();
		// Only a collapsed frame is expanded; an open one gets the new view added with no size
		// change. The size animates only while the fragment view is on screen, otherwise it is set
		// at once.
		if(collapsed) {
			if(getView().isShown()) {
				startCompanionFrameAnimation(true);
			} else {
				setCompanionSizeWithoutAnimation(true);
			}
		}
	}

	/**
	 * Re-lays out the already shown first child for a new width and height and, if the frame is
	 * collapsed, animates it open; with no frame or no child nothing happens.
	 */
	public void showCompanion(int width, int height) {
		if (mCompanionAdFrame != null) {
			View view = mCompanionAdFrame.getChildAt(0);
			if (view != null) {
				FrameLayout.LayoutParams companionImageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				companionImageLayoutParams.gravity = Gravity.CENTER;
				scaleCompanionImageSize(width, height, companionImageLayoutParams);
				view.setLayoutParams(companionImageLayoutParams);
				mCompanionAdFrame.setBackgroundColor(Color.BLACK);

				// アニメーションでコンパニオン広告の表示を行う
				boolean collapsed = isCompanionFrameCollapsed();
				if (collapsed) {
					startCompanionFrameAnimation(true);
				}
			}
		}
	}

	private void scaleCompanionImageSize(Bitmap bitmap, ViewGroup.LayoutParams outParams) {
		scaleCompanionImageSize(bitmap.getWidth(), bitmap.getHeight(), outParams);
	}

	private void scaleCompanionImageSize(int frameWidth, int frameHeight, ViewGroup.LayoutParams outParams) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Only the display's pixel size is used.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int availableSpaceHeight = ResourceUtils.getDimensionPixelSize(mContext, "companion_overlay_upper_height");
		int screenWidth;
		/*
		  コンパニオン表示スペースは幅を画面横幅（縦向き基準）、高さを固定サイズとして拡大縮小する。
		 */
		final int orientation = getResources().getConfiguration().orientation;
		// Uses the portrait-orientation width, so both orientations scale to the same width: a
		// 1080x1920 portrait display and the same display turned to 1920x1080 both give 1080.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = displayMetrics.widthPixels;
		} else {
			screenWidth = displayMetrics.heightPixels;
		}

		CompanionImageView.scaleSize(frameWidth, frameHeight, screenWidth, availableSpaceHeight, outParams);

	}

	@Override
	public void clear() {
		Log.enter(TAG, "clear", "");
		// アニメーションをキャンセル
		cancelCompanionAnimation();

		// アニメーションでコンパニオン広告の非表示を行う
		boolean collapsed = isCompanionFrameCollapsed();
		// Any running animation has already been snapped to its end size; an open frame then
		// shrinks, animated if visible, whose end removes the image, or at once with height 0 and
		// views removed.
		if(!collapsed) {
            if(getView().isShown()) {
                startCompanionFrameAnimation(false);
            } else {
				setCompanionSizeWithoutAnimation(false);
			}
		}
	}

	private boolean isCompanionFrameCollapsed() {
		boolean ret;
		// A missing frame counts as collapsed, so show and clear treat it as nothing open.
		if(mCompanionAdFrame == null) {
			ret = true;
		} else {
			int currentCompanionHeight = mCompanionAdFrame.getLayoutParams().height;
			ret = currentCompanionHeight == 0;
			Log.d(TAG, "CompanionFrame isCompanionFrameCollapsed: " + ret);
		}
		return ret;
	}

	private void startCompanionFrameAnimation(boolean isExpanding) {
		Log.enter(TAG, "startCompanionFrameAnimation", "expanding=" + isExpanding);

		// Runs over 300 ms with a decelerating pace; the shared listener removes the views after a
		// collapse.
		Animation anim = new CompanionAnimation(isExpanding);
		anim.setDuration(DURATION_COMPANION_SHOW_HIDE_ANIMATION);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setAnimationListener(mCompanionAnimationListener);
		mCompanionAdFrame.startAnimation(anim);
	}

	private void cancelCompanionAnimation() {
		Log.enter(TAG, "cancelCompanionAnimation", "");

		// Snaps the frame to where the running animation was heading, full child height for an
		// expansion or 0 with views removed for a collapse, then stops it. Called from clear,
		// onStop and onConfigurationChanged.
		if (mCompanionAdFrame != null && mCompanionAdFrame.getAnimation() != null) {
			if(mCompanionAdFrame.getAnimation() instanceof CompanionAnimation) {
				boolean expanding = ((CompanionAnimation) mCompanionAdFrame.getAnimation()).mIsExpanding;
				setCompanionSizeWithoutAnimation(expanding);
			}
			mCompanionAdFrame.getAnimation().cancel();
			mCompanionAdFrame.getAnimation().reset();
			mCompanionAdFrame.clearAnimation();
		}
	}

	private void setCompanionSizeWithoutAnimation(boolean expanding) {
		Log.enter(TAG, "setCompanionSizeWithoutAnimation", "expanding=" + expanding);
		// アニメーションせずにコンパニオンのサイズを直接設定
		if(mCompanionAdFrame != null) {
			// Expansion copies the first child's layout height; with no child the height stays as
			// it was.
			if(expanding) {
				View childFirst = mCompanionAdFrame.getChildAt(0);
				if(childFirst != null) {
					mCompanionAdFrame.getLayoutParams().height = childFirst.getLayoutParams().height;
				}
			} else {
				mCompanionAdFrame.getLayoutParams().height = 0;
			}
			mCompanionAdFrame.requestLayout();

			// 縮小時はコンパニオン広告View破棄
			if (!expanding) {
				mCompanionAdFrame.removeAllViews();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.enter(TAG, "onCreateView", "");
		// The strip is added first, so it sits above the content.
		LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.VERTICAL);

		// コンパニオン広告表示領域
		mCompanionAdFrame = new FrameLayout(mContext);
		mCompanionAdFrame.setBackgroundColor(getResources().getColor(android.R.color.white));
		mCompanionAdFrame.setTag(TAG_COMPANION_AD_FRAME);
		// Height 0 makes the strip start collapsed.
		ViewGroup.LayoutParams companionAdFrameLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		root.addView(mCompanionAdFrame, companionAdFrameLp);

		// コンテンツ表示領域
		View view = super.onCreateView(inflater, container, savedInstanceState);
		LinearLayout.LayoutParams externalViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		// Height 0 with weight 1 gives the content all vertical space the strip leaves.
		externalViewLp.weight = 1;
		root.addView(view, externalViewLp);

		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.enter(TAG, "onAttach", "");
		super.onAttach(activity);

		mContext = activity;

		// Activityで外部ページを開く処理を行う。
		if(!(activity instanceof ClickThroughHandler)) {
			throw new IllegalStateException("Activity should implement " + ClickThroughHandler.class.getSimpleName());
		}
		mClickThroughHandler = (ClickThroughHandler) activity;
		if(activity instanceof AdControllerManagerInterface) {
			mAdControllerManager = (AdControllerManagerInterface) activity;
		}
	}

	@Override
	public void onStop() {
		Log.enter(TAG, "onStop", "");
		super.onStop();
		cancelCompanionAnimation();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.enter(TAG, "onConfigurationChanged", "");
		super.onConfigurationChanged(newConfig);
		// コンパニオン広告のアニメーションを即座にキャンセルする。
		cancelCompanionAnimation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.enter(TAG, "onCreate", "");
		super.onCreate(savedInstanceState);
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_START_COMPANION_ANIMATION:
			Log.enter(TAG, "handleMessage", "WHAT_START_COMPANION_ANIMATION");
			// Messages without a Bundle are ignored.
			if(msg.obj != null && msg.obj instanceof Bundle) {
				postShowCompanion((Bundle) msg.obj);
			}
			break;
		}
	}

	/**
	 * Forwards each message to the fragment's handleMessage.
	 */
	private static class MyHandler extends WeakReferenceHandler<MoviePlayerExternalViewFragment> {
		public MyHandler(MoviePlayerExternalViewFragment ref) {
			super(ref);
		}

		@Override
		protected void handleMessage(Message msg, MoviePlayerExternalViewFragment ref) {
			ref.handleMessage(msg);
		}
	}

	/**
	 * Null before onCreateView has run.
	 */
	public ViewGroup getCompanionAdView() {
		return mCompanionAdFrame;
	}

	private final class CompanionAnimation extends Animation {
		private final boolean mIsExpanding;

		private CompanionAnimation(boolean isExpanding) {
			this.mIsExpanding = isExpanding;
		}

        @Override
        public boolean willChangeBounds() {
            Log.enter(TAG, "willChangeBounds", "");
            return true;
        }

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			Log.enter(TAG, "applyTransformation", "");
			if(mCompanionAdFrame == null) {
				// アニメーション途中でViewが破棄された場合には、キャンセルする
				cancelCompanionAnimation();
			} else {
				View child = mCompanionAdFrame.getChildAt(0);
				// Example: with child height 400 and interpolated time 0.25, the frame is 100
				// while expanding and 300 while collapsing. No child, or a height that is not a
				// positive pixel value such as MATCH_PARENT (-1), cancels the animation instead.
				if (child != null && child.getLayoutParams().height > 0) {
					int currentHeight;
					if(mIsExpanding) {
						currentHeight = (int) (child.getLayoutParams().height * interpolatedTime);
					} else {
						currentHeight = (int) (child.getLayoutParams().height - (float) child.getLayoutParams().height * interpolatedTime);
					}
					mCompanionAdFrame.getLayoutParams().height = currentHeight;
					mCompanionAdFrame.requestLayout();
				} else {
					cancelCompanionAnimation();
				}
			}
		}
	}
}
