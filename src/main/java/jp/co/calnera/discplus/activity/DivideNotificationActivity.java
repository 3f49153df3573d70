/*
 * Asks ActivityManagerUtil how many activities are running. If more than one, it opens
 * NotificationWebViewActivity as single-top; otherwise it opens MainActivity in a new task. In
 * both cases it copies the notice's URL, TITLE and NOTICE_ID extras into the new intent.
 */
package jp.co.calnera.discplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discpluslib.utilities.ActivityManagerUtil;

/**
 * 通知メッセージから起動され、遷移先を振り分けるActivity
 */
public class DivideNotificationActivity extends Activity {

    public static final String TAG = "DNActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Intent receivedIntent = getIntent();

        //　アプリが起動しているなら
        Class targetClass;
        Integer taskFlag;
        // A count of 1 or less takes the else branch and starts MainActivity.
        if(ActivityManagerUtil.getActivityNum(getApplicationContext()) > 1) {
            //　通知メッセージのWebViewを開く
            targetClass = NotificationWebViewActivity.class;
            taskFlag = Intent.FLAG_ACTIVITY_SINGLE_TOP;
        } else {
            //  アプリが起動していないならMainActivityを開く
            targetClass = MainActivity.class;
            taskFlag = Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        Intent targetIntent = new Intent(this, targetClass);
        targetIntent.addFlags(taskFlag);
        targetIntent.putExtra("URL", receivedIntent.getStringExtra("URL"));
        targetIntent.putExtra("TITLE", receivedIntent.getStringExtra("TITLE"));
        // TITLE_ID carries a string resource id, not text.
        targetIntent.putExtra("TITLE_ID", R.string.information_title_label);
        // A missing NOTICE_ID becomes 0, and WebViewActivity skips marking anything read when the
        // id is 0.
        targetIntent.putExtra("NOTICE_ID", receivedIntent.getIntExtra("NOTICE_ID", 0));
        startActivity(targetIntent);
        // It shows nothing itself, so it leaves the back stack once it has handed the notice on.
        finish();
    }
}
