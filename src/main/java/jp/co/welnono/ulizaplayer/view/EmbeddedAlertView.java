/*
 * Shows an alert panel inside the view tree, with a title, a description and positive and negative
 * buttons, and animates it in and out. show(Param, ...) fills the texts, replacing URLs in the
 * detail message with a marker, then starts the show animation; the showing flag turns true at
 * once, but turns false only when the hide animation ends. Button taps are posted as messages to a
 * handler and come back to onClickButton, which starts hiding and then calls the Listener.
 * mIsAnimating, set by the animation listener, makes show and hide calls during any animation do
 * nothing.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * アラートビューの実装 レイアウトは表示部分のみ
 * 
 */
public class EmbeddedAlertView extends FrameLayout {

    /** log tag */
    private static final String TAG = EmbeddedAlertView.class.getSimpleName();

    /** url 検出 正規表現 */
    public static final String DETAL_ERROR_URL_PATTERN =
            /* scheme */"[\\-.0-9A-Z_a-z~]+://[!\"#$%&'()*+,\\-./0-9:;<=>?@A-Z\\[\\]_a-z~]+";

    /** url置換文字 状態詳細欄にURLは表示させないようにする */
    public static final String DETAL_ERROR_URL_HIDDEN_LETTER = "<URL>";

    /**
     * Both animations are either loaded or null together, as the constructor's finally block
     * ensures.
     */
    private Animation mAnimShowing;
    private Animation mAnimHiding;

    private TextView mTitle;
    private TextView mDesc;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private Listener mListener;

    /**
     * mIsAnimating is true from animation start to animation end and blocks show and hide;
     * mIsShowing turns true as soon as show starts and false only after the hide animation ends.
     */
    private boolean mIsAnimating;
    private boolean mIsShowing;



    /**
     * Static and holding the view weakly, so queued messages do not keep a detached view alive;
     * messages arriving after the view is collected are dropped.
     */
    private static class MyHandler extends WeakReferenceHandler<EmbeddedAlertView> {
        public MyHandler(EmbeddedAlertView ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, EmbeddedAlertView ref) {
            ref.handleMessage(msg);
        }
    }

    /**
     * arg1 of this message carries the id of the clicked button.
     */
    protected static final int WHAT_BUTTON_CLICK = 1;

    /**
     * メッセージハンドラ
     * 
     * @param msg
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_BUTTON_CLICK:
                Log.enter(TAG, "handleMessage", "WHAT_BUTTON_CLICK");
                onClickButton(msg.arg1);
                break;
            default:
                Log.enter(TAG, "handleMessage", "");
                break;
        }
    }

    private Handler mHandler;

    /**
     * A field initializer, so the listener exists before inflateView attaches it to both buttons
     * during construction.
     */
    private OnClickListener mButtonClickListen = new OnClickListener() {

        public void onClick(View v) {
            Log.enter(TAG, "onClick", "");
            if (mHandler != null) {
                Log.d(TAG, "WHAT_BUTTON_CLICK");
                // The click is deferred to the handler's looper instead of being handled inline;
                // the view id goes in arg1 and arg2 is unused.
                mHandler.obtainMessage(WHAT_BUTTON_CLICK, v.getId(), 0).sendToTarget();
            }
        }
    };

    private void onClickButton(int id) {
        Log.enter(TAG, "onClickButton", "");
        // Clicks while the alert is hidden are ignored. hide only starts the animation, so the
        // listener callback runs while isShowing is still true, and it runs even if hide was
        // skipped because another animation was in progress.
        if (isShowing()) {
            hide();

            if (mListener != null) {
                if (id == R.id.alert_button_positive)
                    mListener.onClickPositive();
                else if (id == R.id.alert_button_negative)
                    mListener.onClickNegative();
            }
        }
    }

    /**
     * 正常用ボタン押下
     */
    public void selectPositive() {
        // Acts as the positive button synchronously, without the handler round trip; nothing
        // happens unless the alert is showing.
        onClickButton(R.id.alert_button_positive);
    }

    /**
     * 異常用ボタン押下
     */
    public void selectNegative() {
        // Same as selectPositive, for the negative button.
        onClickButton(R.id.alert_button_negative);
    }

    /**
     * {@inheritDoc}
     */
    public EmbeddedAlertView(Context context) {
        this(context, null);
    }

    /**
     * {@inheritDoc}
     */
    public EmbeddedAlertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    public EmbeddedAlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateView(context);

        mHandler = new MyHandler(this);

        // A missing animation resource clears both fields; the finally block keeps the pair
        // consistent so that one is never set without the other.
        try {
            mAnimShowing = AnimationUtils.loadAnimation(context, R.anim.alertview_show);
            mAnimHiding = AnimationUtils.loadAnimation(context, R.anim.alertview_hide);
            mAnimShowing.setAnimationListener(mShowHideAnimationListener);
            mAnimHiding.setAnimationListener(mShowHideAnimationListener);
        } catch (Resources.NotFoundException e) {
            // resource not found
            mAnimShowing = null;
            mAnimHiding = null;
        } finally {
            if (mAnimShowing == null || mAnimHiding == null) {
                mAnimShowing = null;
                mAnimHiding = null;
            }
        }
    }

    /**
     * レイアウトを展開して各ビューを初期化する
     * 
     * @param context
     */
    protected void inflateView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and v is
        // this view itself.
        View v = layoutInflater.inflate(R.layout.view_embedded_alert, this, true);
        mTitle = (TextView) v.findViewById(R.id.alert_text_title);
        mDesc = (TextView) v.findViewById(R.id.alert_text_description);
        mPositiveButton = (Button) v.findViewById(R.id.alert_button_positive);
        mNegativeButton = (Button) v.findViewById(R.id.alert_button_negative);

        mPositiveButton.setOnClickListener(mButtonClickListen);
        mNegativeButton.setOnClickListener(mButtonClickListen);

        // The alert starts GONE and not showing; it appears only after show is called.
        setVisibility(GONE);
        mIsShowing = false;
    }

    protected void setText(TextView v, String text) {
        // Null or empty text hides the view entirely, so passing null as a button text removes
        // that button from the alert.
        if (TextUtils.isEmpty(text)) {
            v.setVisibility(GONE);
        } else {
            v.setVisibility(VISIBLE);
            v.setText(text);
        }
    }

    /**
     * タイトルのセット
     * 
     * @param title アラートのタイトル
     */
    public void setTitle(String title) {
        // mTitle is null if the inflated layout has no alert_text_title view.
        if (mTitle != null)
            setText(mTitle, title);
    }

    /**
     * 詳細のセット
     * 
     * @param desc アラートの詳細部分
     */
    public void setDescription(String desc) {
        if (mDesc != null)
            setText(mDesc, desc);
    }

    /**
     * 正常ボタンのテキストセット
     * 
     * @param positiveButtonText 正常ボタンのテキスト
     */
    public void setPositiveButtonText(String positiveButtonText) {
        if (mPositiveButton != null)
            setText(mPositiveButton, positiveButtonText);
    }

    /**
     * 異常ボタンのテキストセット
     * 
     * @param negativeButtonText 異常ボタンのテキスト
     */
    public void setNegativeButtonText(String negativeButtonText) {
        if (mNegativeButton != null)
            setText(mNegativeButton, negativeButtonText);
    }

    /**
     * リスナーのセット
     * 
     * @param listener リスナー
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * アラートの表示形式指定
     * 
     * @param param パラメータ {@link Param}
     * @param positiveButtonText 正常ボタンのテキスト
     * @param negativeButtonText 異常ボタンのテキスト
     */
    public void show(Param param, String positiveButtonText, String negativeButtonText) {
        Resources r = getResources();

        String title = param.title;
        if (TextUtils.isEmpty(title)) {
            // An empty or null title falls back to the string resource
            // playbackerror_title_fail_playback.
            title = r.getString(R.string.playbackerror_title_fail_playback);
        }

        {
            setTitle(title);
        }

        StringBuilder descBuilder = new StringBuilder();
        // The status line is added only for a non-zero status and is formatted with status and
        // detailCode; e.g. status 0 with no detail message gives an empty description, which hides
        // the description view.
        if (param.status != 0) {
            descBuilder.append(r.getString(R.string.playbackerror_desc_status_detail, param.status, param.detailCode));
        }
        if (!TextUtils.isEmpty(param.detailMessage)) {
            // The detail message is always prefixed with a newline, so with status 0 the
            // description starts with an empty line.
            descBuilder.append(String.format("\n%s", replaceErrorUrl(param.detailMessage)));
        }
        {
            setDescription(descBuilder.toString());
        }

        // Null or empty button texts hide those buttons through setText.
        setPositiveButtonText(positiveButtonText);

        setNegativeButtonText(negativeButtonText);

        // show() does nothing if the alert is already showing or animating, yet the texts above
        // are updated anyway.
        show();
    }

    /**
     * エラーメッセージ文字列からURLを削除するメソッド
     * @param orgStr URLを含む元の文字列
     * @return URLが<URL>に置換された文字列
     */
     private String replaceErrorUrl(String orgStr){
        Log.enter(TAG, "replaceErrorUrl");
        return orgStr.replaceAll(DETAL_ERROR_URL_PATTERN, DETAL_ERROR_URL_HIDDEN_LETTER);
    }

    /**
     * アラートの表示
     */
    public void show() {
        if (!isShowing() && !mIsAnimating) {
            // The flag and the listener's onChangeVisibility(true) fire before the animation
            // starts, not after it ends.
            setIsShowing(true);
            setVisibility(VISIBLE);
            startAnimation(mAnimShowing);
        }
    }

    /**
     * Both the start of show and the end of the hide animation go through here, so the listener
     * hears of each transition; the initial false set in inflateView is not reported.
     */
    private void setIsShowing(boolean isShowing) {
        mIsShowing = isShowing;
        if (mListener != null) {
            mListener.onChangeVisibility(isShowing);
        }
    }

    /**
     * アラートの非表示
     */
    public void hide() {
        // Visibility and mIsShowing stay unchanged until the hide animation's onAnimationEnd.
        if (isShowing() && !mIsAnimating) {
            startAnimation(mAnimHiding);
        }
    }

    /**
     * アラートの表示状態取得
     * 
     * @return true 表示 / false 非表示
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    private Animation.AnimationListener mShowHideAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            Log.enter(TAG, "onAnimationStart", "");
            // The flag is set here rather than in show or hide, so it follows the animation as the
            // framework runs it.
            mIsAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            Log.enter(TAG, "onAnimationRepeat", "");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.enter(TAG, "onAnimationEnd", "");
            mIsAnimating = false;

            // Animation does not override equals, so this is an identity check against the hiding
            // animation; the end of the show animation only clears mIsAnimating.
            if (animation.equals(mAnimHiding)) {
                setVisibility(GONE);
                setIsShowing(false);
            }
        }
    };
    

    /**
     * 表示状態通知用リスナー
     * 
     */
    public interface Listener {
        /**
         * 表示状態が切り替わった通知
         * 
         * @param visible <code>true</code> アラート表示状態 / <code>false</code> アラート非表示状態
         */
        void onChangeVisibility(boolean visible);

        /**
         * Positiveボタン押下通知
         */
        void onClickPositive();

        /**
         * Negativeボタン押下通知
         */
        void onClickNegative();
    }

    /**
     * アラート表示パラメータ保持用
     */
    public static class Param {
        /** タイトル */
        public String title;
        /** 状態コード */
        public int status = 0;
        /** 詳細コード */
        public String detailCode = String.valueOf(0);
        /** 詳細メッセージ */
        public String detailMessage;

        /**
         * Fields are joined with two spaces; a null title or message prints as "null".
         */
        @Override
        public String toString() {
            return this.title + "  " + this.status + "  " + this.detailCode + "  " + this.detailMessage;
        }
    }

    /**
     * アラート表示パラメータ生成用
     */
    public static final class ParamBuilder {
        /**
         * build returns this same Param instance, so every build call gives the same object, and
         * setters called after build change the Param already handed out.
         */
        private final Param param = new Param();

        /**
         * タイトルセット
         * 
         * @param title アラートのタイトル
         * @return ParamBuilder
         */
        public ParamBuilder setTitle(String title) {
            param.title = title;
            return this;
        }

        /**
         * 状態コードセット
         * 
         * @param status 状態コード
         * @return ParamBuilder
         */
        public ParamBuilder setStatus(int status) {
            // A status of 0, the default, suppresses the status line in show.
            param.status = status;
            return this;
        }

        /**
         * 詳細コードセット
         * 
         * @param detailCode 詳細コード
         * @return ParamBuilder
         */
        public ParamBuilder setDetailCode(String detailCode) {
            param.detailCode = detailCode;
            return this;
        }

        /**
         * 詳細メッセージセット
         * 
         * @param detailMessage 詳細メッセージ
         * @return ParamBuilder
         */
        public ParamBuilder setDetailMessage(String detailMessage) {
            param.detailMessage = detailMessage;
            return this;
        }

        /**
         * パラメータの生成
         * 
         * @return Param
         */
        public Param build() {
            return param;
        }
    }
}
