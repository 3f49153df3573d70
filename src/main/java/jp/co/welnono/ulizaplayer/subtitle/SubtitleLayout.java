/*
 * Shows up to six subtitle lines at the bottom centre of the screen, using a fixed pool of
 * TextViews built once by initializeView. setCues fills the first N views with cue text and hides
 * the rest, so each cue position maps to one child view. The style fields (text colour,
 * background, size in dp, typeface) are copied onto a view only by updateView, which runs when
 * setCues refreshes a view and for every view in updateAllView. The colour and font setters only
 * store the value, so they show up after the next setCues or updateAllView call.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * WebVTT形式の字幕を画面下部にTextViewで表示するレイアウト
 */
public class SubtitleLayout extends LinearLayout{

    private static final String TAG = SubtitleLayout.class.getSimpleName();

    // <consatant>
    public static final int DEFAULT_TEXT_SIZE = 14; // dp
    public static final int DEFAULT_TEXT_SIZE_LANDSCAPE = 20; // dp

    public static final int SPACE_SEEK_BAR = 25; // dp

    // 表示できる最大行数
    private static final int MAX_LINE = 6;

    // レイアウトの余白
    private static final int SPACE_SIDE = 4; // dp
    /**
     * Margins are given in dp and turned into pixels in initializeView by multiplying by display
     * density; for example, 10 dp at density 2.0 gives 20 px of bottom padding.
     */
    private static final int SPACE_BOTTOM = 10; // dp

    // テキストとテキストの間とる
    private static final int SPACE_TEXT_VIEW = 1; // dp

    private static final int DEFAULT_TEXT_COLOR = Color.WHITE; // 白
    /**
     * ARGB colour whose alpha byte 0xCC makes the background about 80% opaque, so video stays
     * faintly visible behind the text.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = 0xCC1A1A1A; // 灰
    private static final Typeface DEFAULT_FONT = Typeface.MONOSPACE; // monospace字体
    // </constant>

    // <member variable>
    // 表示中のキューのリスト
    private List<? extends Cue> mCuesList;

    // if true, set Html.fromHtml(string) as subtitle text
    private boolean mIsSupportHtmlTag;

    // <option>
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private int mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    /**
     * Interpreted as dp, because updateView applies it with COMPLEX_UNIT_DIP.
     */
    private int mTextSize = DEFAULT_TEXT_SIZE;
    private Typeface mTextTypeFace = DEFAULT_FONT;
    /**
     * No setter in this class changes it, so views are always styled NORMAL on top of
     * mTextTypeFace.
     */
    private int mTextStyle = Typeface.NORMAL;
    // </option>

    private List<TextView> mTextViewList = new ArrayList<TextView>(MAX_LINE);
    // </member variable>

    // <constructor>
    public SubtitleLayout(Context context) {
        super(context);
        Log.enter(TAG, "SubtitleLayout");

        // Every constructor ends in initializeView, so each instance always starts with exactly
        // MAX_LINE child TextViews.
        initializeView();
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.enter(TAG, "SubtitleLayout");

        initializeView();
    }

    public SubtitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.enter(TAG, "SubtitleLayout");

        initializeView();
    }

    /**
     * The four-argument LinearLayout constructor exists only from Lollipop on, so this overload is
     * restricted to that API level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubtitleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.enter(TAG, "SubtitleLayout");

        initializeView();
    }
    // </constructor>

    private void initializeView() {
        // Builds the view pool and must run only once per instance, or a second set of children
        // would be added. setCues relies on list index i and child index i pointing to the same
        // TextView.
        Log.enter(TAG, "initializeView");

        // set width and height to match parent
        MarginLayoutParams mlp = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Match-parent params are set on the layout itself; a parent that adds this view with its
        // own params replaces them.
        setLayoutParams(mlp);
        setOrientation(VERTICAL);
        // Bottom gravity makes the visible lines stack against the bottom edge, so hiding later
        // views leaves no gap below the text.
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); // TODO decide whether set this here or not

        // 左右下を余白にする
        int space_bottom = (int)(SPACE_BOTTOM * getResources().getDisplayMetrics().density);
        int space_side = (int)(SPACE_SIDE * getResources().getDisplayMetrics().density);
        // There is no top padding, so only the sides and bottom are inset.
        setPadding(space_side, 0, space_side, space_bottom);

        for(int i=0; i<MAX_LINE; i++) {
            TextView textView = new TextView(getContext());
            // The view is added at the same index in both the list and the layout, which keeps the
            // two orders in step.
            mTextViewList.add(i, textView);

            // ある要素の下に新しい要素を追加する
            addView(textView, i, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 行間の余白を作ったTextViewに設定する
            int space_text_view = (int)(SPACE_TEXT_VIEW * getResources().getDisplayMetrics().density);
            // Padding sits inside each view, so the background box extends 1 dp past the text on
            // every side.
            textView.setPadding(space_text_view, space_text_view, space_text_view, space_text_view);

            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }

    // <public method>
    /**
     * 画面回転したときなどTextViewすべての設定を更新させる
     */
    public void updateAllView() {
        Log.enter(TAG, "updateAllView");

        // Hidden views are styled too, so they already carry the current settings when setCues
        // shows them.
        for(int i=0; i<mTextViewList.size(); i++) {
            updateView(mTextViewList.get(i));
        }
    }

    public void setSubtitleTextSize(int size) {
        Log.enter(TAG, "setSubtitleTextSize", "size(dp)="+size);
        mTextSize = size;
        // Unlike the colour and font setters, a size change is applied to every view at once.
        updateAllView();
    }

    public void setSubtitleTextColor(String colorStr) {
        Log.enter(TAG, "setSubtitleTextColor", "color="+colorStr);
        int textColor = ColorUtil.parseColor(colorStr);
        setSubtitleTextColor(textColor);
    }

    public void setSubtitleTextColor(int color) {
        // Only stored; visible views take the new colour the next time updateView runs on them.
        mTextColor = color;
    }

    public void setSubtitleBgColor(String colorStr) {
        Log.enter(TAG, "setSubtitleBgColor", "color="+colorStr);
        int bgColor = ColorUtil.parseColor(colorStr);
        setSubtitleBgColor(bgColor);
    }

    public void setSubtitleBgColor(int color) {
        // Only stored, in the same way as the text colour.
        mBackgroundColor = color;
    }

    public void setSubtitleFont(Typeface typeface) {
        Log.enter(TAG, "setSubtitleFont", "typeface="+typeface);
        mTextTypeFace = typeface;
    }


    public void enableSupportHtml(boolean isSupport) {
        Log.enter(TAG, "enableSupportHtml");
        // Affects only text set afterwards; text already shown is not converted again until its
        // cue text is set once more.
        mIsSupportHtmlTag = isSupport;
    }

    /**
     * 設定されたキューリストをTextViewに反映させる
     * @param cuesList キューのリスト
     */
    public void setCues(List<? extends Cue> cuesList){
        // The check is by reference: passing the same list instance again does nothing even if its
        // contents changed, while a new list with equal contents still refreshes every view.
        if(mCuesList != cuesList) {
            mCuesList = cuesList;
            // A null list counts as zero cues, which hides all six views.
            int count = ((cuesList == null) ? 0 : cuesList.size());

            for(int i=0;i<mTextViewList.size();i++){
                TextView textView = mTextViewList.get(i);
                // This is the test i >= count. For example, with count 2, views 0 and 1 show cues
                // and views 2 to 5 are cleared and GONE; cues past the sixth are never displayed.
                if(i > count - 1){
                    textView.setText("");
                    textView.setVisibility(GONE);
                } else {
                    // cueのテキストが変更されたときだけ、TextViewもアップデートする
                    textView.setVisibility(VISIBLE);
                    // Reads from mCuesList, which was just set to cuesList.
                    Cue cue = mCuesList.get(i);
                    updateSubtitle(textView, cue);
                }
            }
        }
    }
    // </public method>

    // <private method>
    private void updateSubtitle(TextView view, Cue cue) {
        // update textview text here
        if(!cue.text.equals(view.getText())){
            Log.i(TAG, cue.text.toString());

            CharSequence text;

            if(mIsSupportHtmlTag) {
                // With HTML on, the view holds the converted text, so when tags change the text
                // the equals check above fails and the text is set again on each refresh.
                text = Html.fromHtml(cue.text.toString());
            } else {
                text = cue.text;
            }

            view.setText(text);

        }

        // set font style
        updateView(view);

        // These are the LinearLayout params supplied by addView in initializeView.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // LayoutParams here resolves to LinearLayout.LayoutParams, the nested type inherited by
        // this class.
        if(layoutParams instanceof LayoutParams) {
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) layoutParams;

            // TODO : create and support "vertical-align"

            // align center
            lParams.gravity = Gravity.CENTER;
        }

        // Setting the params again makes the view lay itself out with the new gravity.
        view.setLayoutParams(layoutParams);
    }

    /**
     * テキストフォントなど設定をTextViewオブジェクトに反映する
     * @param view テキストビューオブジェクト
     */
    private void updateView(TextView view) {

        // set text color
        view.setTextColor(mTextColor);

        // backgrond color
        view.setBackgroundColor(mBackgroundColor);

        // text size (dp)
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);

        // text font
        view.setTypeface(mTextTypeFace, mTextStyle);
    }
    // </private method>

}
