/*
 * Answers where this app stands among running apps and tasks: whether it is in front, which of its
 * activities is on top, whether its process counts as running, and how many activities its task
 * holds. From API 21 the front app is the package of the newest usage event the system reports,
 * which needs the usage-access grant that isUsageStatsAllowed checks. Older versions read the top
 * running task from ActivityManager instead. Every method is static, keeps no state, and uses the
 * context only to reach system services and the app's own package name.
 */
package jp.co.calnera.discpluslib.utilities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class ActivityManagerUtil {
    private static final String TAG = "ActivityManagerUtil";

    /**
     * アプリケーションがフォアグランドかどうかを判定する
     *
     * @param context
     * @return true:フォアグランド false:バックグランド
     */
    @SuppressWarnings("deprecation")
    public static boolean isForeground(Context context) {
        // Stays empty when no usage event is found at all, and the final check then returns false.
        String currentApp = "";
        if (Build.VERSION.SDK_INT >= 21) {
            // Lollipop以降
            // 使用状況へのアクセス権限がない場合は判定できずフォアグランドとする
            if (!isUsageStatsAllowed(context)) {
                return true;
            }
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            // The window is 1000 * 1000 ms, about 16.7 minutes. Events come in time order, so
            // after the loop currentApp holds the package of the newest one: with a launcher event
            // followed by one of this app, this app wins.
            UsageEvents usageEvents = usage.queryEvents(time - 1000 * 1000, time);
            while (usageEvents.hasNextEvent()) {
                // A fresh Event on each step, because getNextEvent fills in the object it is
                // given.
                UsageEvents.Event event = new UsageEvents.Event();
                usageEvents.getNextEvent(event);
                currentApp = event.getPackageName();
            }
            if (currentApp.isEmpty()) {
                // No event in the window (one screen kept in front longer), so the last event
                // before it decides.
                usageEvents = usage.queryEvents(0, time);
                while (usageEvents.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);
                    currentApp = event.getPackageName();
                }
            }
        } else {
            // Lollipop未満
            ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            // Below API 21 the single entry from getRunningTasks(1) is the front task, and the
            // package of its top activity is what gets compared.
            currentApp = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
        return context.getPackageName().equals(currentApp);
    }

    /**
     * Returns the class name of the top activity only when it belongs to this app, otherwise an
     * empty string. From API 21 it reads the newest usage event in the same 1000-second window as
     * isForeground, but without the permission check or the full-history fallback, so with no
     * event in that window the result is empty.
     */
    public static String getTopActivityName(Context context) {
        String currentApp = "";
        String currentActivity = "";
        if (Build.VERSION.SDK_INT >= 21) {
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            UsageEvents usageEvents = usage.queryEvents(time - 1000 * 1000, time);
            while (usageEvents.hasNextEvent()) {
                UsageEvents.Event event = new UsageEvents.Event();
                usageEvents.getNextEvent(event);
                currentApp = event.getPackageName();
                currentActivity = event.getClassName();
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            currentApp = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            // getClassNameでクラス名取得
            currentActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
        }

        // 自アプリ起動時
        String runningActivity = "";
        if (context.getPackageName().equals(currentApp)) {
            runningActivity = currentActivity;
        }
        return runningActivity;
    }

    /**
     * Judges the process whose name equals the package name by its importance. Service, empty and
     * gone count as not running, and any other level counts as running. If several processes
     * match, the last in the list decides; if none matches, the result stays false.
     */
    public static boolean isAppRunning(Context context) {
        // アプリケーションプロセスを取得する
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (int i=0; i<procInfos.size(); i++) {
            // バックグランドでも起動していると認識している
            if (procInfos.get(i).processName.equals(context.getPackageName())) {
                switch (procInfos.get(i).importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                        isRunning = false;
                        break;
                    default:
                        isRunning = true;
                        break;
                }
            }
        }
        return isRunning;
    }

    /**
     * 使用状況権限付与チェック
     *
     * @return true:権限あり false:権限なし
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isUsageStatsAllowed(Context context) {
        AppOpsManager aoManager = ((AppOpsManager) context.getSystemService("appops"));
        int uid = android.os.Process.myUid();
        // checkOpNoThrow reports the mode instead of throwing, and only MODE_ALLOWED counts, so
        // MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
        int mode = aoManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static int getActivityNum(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        int num = 0;
        // Above API 22 the count comes from the first of the app's own tasks; otherwise it comes
        // from the front running task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            num = am.getAppTasks().get(0).getTaskInfo().numActivities;
        } else {
            num = am.getRunningTasks(1).get(0).numActivities;
        }
        return num;
    }
}
