/*
 * Shows two lines of text that scroll horizontally on the main thread when either line is wider
 * than the width passed to setWidth. setText measures both strings. For each overflowing line it
 * adds a duplicate text and sizes a spacer so both lines repeat over the same distance.
 * startMarquee then posts a Handler loop that advances one pixel per tick and jumps back to the
 * start after each pass. The views must exist from onCreateView, and setWidth must precede
 * setText, because with the default width of 0 any non-empty line counts as overflowing.
 */
package jp.co.calnera.discplus.fragment;

import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Space;
import android.widget.TextView;

import jp.co.calnera.discplus.R;

public class MusicPlayerMarqueeFragment extends Fragment {

    /**
     * SPACE_SIZE is the gap added after the widest line; each tick moves scrollSpeed pixels every
     * SCROLL_GAP ms, and each new pass waits SCROLL_LOOP_WAIT ms more.
     */
    private static int SPACE_SIZE = 200;
    private static int DEFAULT_SCROLL_SPEED = 1;
    private static long SCROLL_GAP = 10;
    private static long SCROLL_LOOP_WAIT = 1000;

    private View view;

    private HorizontalScrollView firstStageScroll;
    private HorizontalScrollView secondStageScroll;

    private TextView firstStageText;
    private TextView secondStageText;
    private TextView firstStageText_2nd;
    private TextView secondStageText_2nd;
    private Space firstStageSpace;
    private Space secondStageSpace;

    private final String TAG = "MarqueeFragment";
    private int spaceSize = SPACE_SIZE;
    private int firstStageSize;
    private int secondStageSize;
    private int scrollSize;
    private boolean shouldMarqueeFirstStage = false;
    private boolean shouldMarqueeSecondStage = false;
    /**
     * Width compared against the measured text widths in setText.
     */
    private int thisViewWidth = 0;
    /**
     * Read at the start of every tick; when it is true the runnable returns without reposting,
     * which ends the loop.
     */
    private boolean isStop = true;
    private int scrollPosition = 0;
    private int scrollSpeed = DEFAULT_SCROLL_SPEED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_music_player_marquee, container, false);

        firstStageScroll = (HorizontalScrollView)view.findViewById(R.id.firstStageScrollView);
        firstStageScroll.setHorizontalScrollBarEnabled(false);
        secondStageScroll = (HorizontalScrollView)view.findViewById(R.id.secondStageScrollView);
        secondStageScroll.setHorizontalScrollBarEnabled(false);

        firstStageText = (TextView)view.findViewById(R.id.firstStageText);
        firstStageText_2nd = (TextView)view.findViewById(R.id.firstStageText_2nd);
        secondStageText = (TextView)view.findViewById(R.id.secondStageText);
        secondStageText_2nd = (TextView)view.findViewById(R.id.secondStageText_2nd);

        firstStageSpace = (Space) view.findViewById(R.id.firstStageSpace);
        secondStageSpace = (Space) view.findViewById(R.id.secondStageSpace);

        return view;
    }

    public void setWidth(int width) {
        thisViewWidth = width;
    }
    public void setText(String firstText, String secondText) {
        shouldMarqueeFirstStage = false;
        shouldMarqueeSecondStage = false;
        // Clearing the duplicate texts and spacers first keeps a new text that fits from
        // inheriting the previous text's marquee state.
        firstStageText_2nd.setText("");
        secondStageText_2nd.setText("");

        ViewGroup.LayoutParams params_1st = firstStageSpace.getLayoutParams();
        params_1st.width = 0;
        firstStageSpace.setLayoutParams(params_1st);

        ViewGroup.LayoutParams params_2nd = secondStageSpace.getLayoutParams();
        params_2nd.width = 0;
        secondStageSpace.setLayoutParams(params_2nd);

        firstStageText.setText(firstText);
        secondStageText.setText(secondText);

        firstStageSize = mesureTextWidth(firstStageText);
        secondStageSize = mesureTextWidth(secondStageText);

        if (thisViewWidth < firstStageSize) {
            firstStageText_2nd.setText(firstText);
            shouldMarqueeFirstStage = true;
        }

        if (thisViewWidth < secondStageSize) {
            secondStageText_2nd.setText(secondText);
            shouldMarqueeSecondStage = true;
        }

        // Example: widths 500 and 300 give scrollSize 700, so when both overflow the spacers
        // become 200 and 400 and both lines repeat every 700 pixels.
        if (firstStageSize > secondStageSize) {
            scrollSize = SPACE_SIZE + firstStageSize;
        } else {
            scrollSize = SPACE_SIZE + secondStageSize;
        }

        if (shouldMarqueeFirstStage) {
            params_1st.width = scrollSize - firstStageSize;
            firstStageSpace.setLayoutParams(params_1st);
        }
        if (shouldMarqueeSecondStage) {
            params_2nd.width = scrollSize - secondStageSize;
            secondStageSpace.setLayoutParams(params_2nd);
        }

        // If a loop is running, its next tick finds the position at the end of a pass, so the new
        // text restarts from its left edge after the loop pause.
        resetMarqee();
    }

    /**
     * Each call drops any pending tick and schedules a new loop on the main thread.
     */
    public void startMarquee() {
        // Without this, repeated calls would leave two loops posting ticks and the text would move
        // twice as fast.
        mHandler.removeCallbacks(runnable);
        // set state before the loop checks isStop
        scrollPosition = 0;
        isStop = false;
        mHandler.postDelayed(runnable, SCROLL_GAP);
    }

    /**
     * The pending tick is not removed here; it sees isStop on its next run and ends without
     * reposting.
     */
    public void stopMarqee() {
        scrollPosition = 0;
        isStop = true;
        firstStageScroll.scrollTo(scrollPosition, 0);
        secondStageScroll.scrollTo(scrollPosition, 0);
    }

    public void resetMarqee() {
        scrollPosition = scrollSize;
    }

    /**
     * A fresh Paint that carries only the text size measures the text, so the TextView's typeface
     * is not applied, and the width is truncated to an int.
     */
    private int mesureTextWidth(TextView textView) {
        Paint p = new Paint();
        p.setTextSize(textView.getTextSize());
        int width = (int)p.measureText((String)textView.getText());
        return width;
    }

    /**
     * Bound to the main looper so every tick runs on the UI thread and can move the scroll views
     * directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isStop) {
                // After resetMarqee sets the position to scrollSize, say 700, the sum 701 exceeds
                // it and is clamped to 700, which the check below treats as the end of a pass.
                if (scrollPosition+scrollSpeed > scrollSize) {
                    scrollPosition = scrollSize;
                } else {
                    scrollPosition = scrollPosition+scrollSpeed;
                }
                if (scrollPosition < scrollSize) {
                    // Only overflowing lines move, so a line that fits stays still while the other
                    // one scrolls.
                    if (shouldMarqueeFirstStage) {
                        firstStageScroll.scrollTo(scrollPosition, 0);
                    }
                    if (shouldMarqueeSecondStage) {
                        secondStageScroll.scrollTo(scrollPosition, 0);
                    }
                    mHandler.postDelayed(this, SCROLL_GAP);
                } else {
                    // The duplicate text and spacer make offset 0 look the same as offset
                    // scrollSize, so this jump back is seamless before the longer pause.
                    if (shouldMarqueeFirstStage) {
                        firstStageScroll.scrollTo(0, 0);
                    }
                    if (shouldMarqueeSecondStage) {
                        secondStageScroll.scrollTo(0, 0);
                    }
                    scrollPosition = 0;
                    mHandler.postDelayed(this, SCROLL_LOOP_WAIT + SCROLL_GAP);
                }
            }
        }
    };
}
