/*
 * Shows the app's shared dialogs: a one-button alert, a cancel/OK confirmation and a bottom action
 * sheet listing choices. Each show method returns at once when its dialog is already on screen;
 * otherwise it posts the building to a handler on the main looper, so callers may be on any
 * thread. The alert and the confirmation share the static dialog field, so only one of them shows
 * at a time, while the action sheet uses actionDialog and can appear alongside them. Widths come
 * from the given value or from the screen, scaled to 95 percent, and dismiss() closes whatever
 * both fields hold.
 */
package jp.co.calnera.discpluslib.utilities;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.calnera.discpluslib.R;
import jp.co.calnera.discpluslib.activity.adapter.ActionListAdapter;
import jp.co.calnera.discpluslib.entity.AlertActionChildEntity;
import jp.co.calnera.discpluslib.entity.AlertActionEntity;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.entity.AlertEntity;

/**
 * Title:       AlertUtil
 * Description: 汎用ダイアログクラス
 */

public class AlertUtil {
    protected static final String TAG = "AlertUtil";

    /**
     * The last alert or confirmation created. It stays set after dismissal, which is why the
     * guards test isShowing() and not null.
     */
    public static AlertDialog dialog = null;
    /**
     * The last action sheet created. It is kept apart from dialog so the two guards never block
     * each other.
     */
    public static AlertDialog actionDialog = null;

    /**
     * Button labels; CANCEL is the text shown on the cancel button.
     */
    protected static final String OK = "OK";
    protected static final String CANCEL = "キャンセル";

    /**
     * Bound to the main looper so the posted runnables build and show dialogs on the UI thread;
     * the music player menu posts through it as well.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A width of -1 selects the screen-width default.
     */
    public static void showAlert(final Activity activity, final AlertEntity entity) {
        showAlert(activity, entity, -1);
    }

    public static void showAlert(final Activity activity, final AlertEntity entity, final int dialogWidth) {
        // The check runs on the caller's thread before posting, and again on the main thread, so
        // of two calls made before the first post runs only the first shows a dialog.
        if (dialog != null && dialog.isShowing()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(entity.getTitle());

                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                // custom_alert_dialog is expected to hold the message in child 0 and the three
                // buttons in child 1.
                LinearLayout layoutRoot = (LinearLayout) layoutInflater.inflate(R.layout.custom_alert_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));

                // 本文
                TextView message = (TextView) layoutRoot.getChildAt(0).findViewById(R.id.custom_alert_message);
                // With a null message, the text view keeps whatever the layout defines.
                if (entity.getMessage() != null) {
                    message.setText(entity.getMessage());
                }

                // ボタン
                TextView button01 = (TextView) layoutRoot.getChildAt(1).findViewById(R.id.custom_alert_btn01);
                TextView button02 = (TextView) layoutRoot.getChildAt(1).findViewById(R.id.custom_alert_btn02);
                TextView button03 = (TextView) layoutRoot.getChildAt(1).findViewById(R.id.custom_alert_btn03);

                button01.setText(OK);
                // not use
                button02.setVisibility(View.GONE);
                button03.setVisibility(View.GONE);

                button01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The OK callback is optional and receives 0; the dialog closes whether or
                        // not one is set.
                        if (entity.getOKCallback() != null) {
                            entity.getOKCallback().execute(0);
                        }
                        dialog.dismiss();
                    }
                });

                builder.setView(layoutRoot);
                // Stored in the shared field before show() so that the guards and dismiss() see
                // it.
                dialog = builder.create();

                // UIサイズ調整
                int alertDialogWidth = dialogWidth;
                // A negative value means no width was given, so 95 percent of the screen width is
                // used, e.g. 1080 px gives 1026. Any other value is scaled by the same factor,
                // e.g. 800 gives 760.
                if (dialogWidth < 0) {
                    // 指定なし
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    alertDialogWidth = (int)(metrics.widthPixels * 0.95);
                } else {
                    alertDialogWidth = (int)((float) dialogWidth * 0.95);
                }

                // The width goes onto the window attributes after create() and before show().
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = alertDialogWidth;
                dialog.getWindow().setAttributes(lp);

                dialog.show();
            }
        });
    }

    /**
     * Confirmation with cancel and OK buttons, sized from the screen width.
     */
    public static void showDialog(final Activity activity, final AlertDialogEntity entity) {
        showDialog(activity, entity, -1);
    }

    public static void showDialog(final Activity activity, final AlertDialogEntity entity, final int dialogWidth) {
        if (dialog != null && dialog.isShowing()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(entity.getTitle());

                LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                LinearLayout layoutRoot = (LinearLayout)layoutInflater.inflate(R.layout.custom_alert_dialog, (ViewGroup)activity.findViewById(R.id.layout_root));

                // 本文
                TextView message = (TextView) layoutRoot.getChildAt(0).findViewById(R.id.custom_alert_message);
                if (entity.getMessage() != null) {
                    message.setText(entity.getMessage());
                }

                // ボタン
                TextView button01 = (TextView) layoutRoot.getChildAt(1).findViewById(R.id.custom_alert_btn01);
                TextView button02 = (TextView) layoutRoot.getChildAt(1).findViewById(R.id.custom_alert_btn02);
                TextView button03 = (TextView) layoutRoot.getChildAt(1).findViewById(R.id.custom_alert_btn03);

                // Cancel takes the first slot and OK the second, whereas showAlert puts OK in the
                // first slot.
                button01.setText(CANCEL);
                button02.setText(OK);
                // not use
                button03.setVisibility(View.GONE);

                button01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel callback receives 1 and the OK callback 0, so one shared
                        // callback can tell the buttons apart. Both paths close the dialog.
                        if (entity.getCancellCallback() != null) {
                            entity.getCancellCallback().execute(1);
                        }
                        dialog.dismiss();
                    }
                });

                button02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (entity.getOKCallback() != null) {
                            entity.getOKCallback().execute(0);
                        }
                        dialog.dismiss();
                    }
                });

                builder.setView(layoutRoot);
                dialog = builder.create();

                // UIサイズ調整
                int alertDialogWidth = dialogWidth;
                if (dialogWidth < 0) {
                    // 指定なし
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    alertDialogWidth = (int)(metrics.widthPixels * 0.95);
                } else {
                    alertDialogWidth = (int)((float) dialogWidth * 0.95);
                }

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = alertDialogWidth;
                dialog.getWindow().setAttributes(lp);

                dialog.show();

            }
        });
    }

    public static void showAction(final Activity activity, final AlertActionEntity entity) {
        showAction(activity, entity, -1);
    }

    /*
     * @param dialogWidth ダイアログ幅の基準値。負の場合は画面幅を基準とする。
     */
    public static void showAction(final Activity activity, final AlertActionEntity entity, final int dialogWidth) {
        // The same two-step check as the other show methods, but made on actionDialog.
        if (actionDialog != null && actionDialog.isShowing()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (actionDialog != null && actionDialog.isShowing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // 項目用View作成
                ListView lv = new ListView(activity);
                // The adapter and the click handler share this list, so a clicked position indexes
                // it directly.
                final List<AlertActionChildEntity> entityList = entity.getEntityList();
                lv.setAdapter(new ActionListAdapter(activity, 0, entityList));
                lv.setScrollingCacheEnabled(false);
                // 選択処理
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> items, View view, int position, long id) {
                        AlertActionChildEntity entity = entityList.get(position);
                        // Any tap closes the sheet, but only an enabled entry runs its callback,
                        // which receives the tapped row view. The music player menu, by contrast,
                        // stays open on a disabled tap.
                        if(entity.isEnabled()) {
                            entity.getCallback().execute(view);
                        }
                        actionDialog.dismiss();
                    }
                });

                LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                // The dialog layout is expected to hold the title, the optional description and,
                // after addView below, the list in child 0, with the cancel text in child 1.
                LinearLayout linearLayout = (LinearLayout)layoutInflater.inflate(R.layout.dialog, (ViewGroup)activity.findViewById(R.id.dialog_menu));
                TextView title = (TextView) linearLayout.getChildAt(0).findViewById(R.id.dialog_title);
                title.setText(entity.getTitle());
                TextView description = (TextView) linearLayout.getChildAt(0).findViewById(R.id.dialog_description);
                // A null description hides its view; otherwise the text and the entity's gravity
                // are applied.
                if(entity.getDescription() == null) {
                    description.setVisibility(View.GONE);
                } else {
                    description.setVisibility(View.VISIBLE);
                    description.setText(entity.getDescription());
                    description.setGravity(entity.getDescriptionGravity());
                }
                TextView cancel = (TextView) linearLayout.getChildAt(1).findViewById(R.id.dialog_cancel);
                cancel.setClickable(true);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionDialog.dismiss();
                    }
                });
                LinearLayout menu = (LinearLayout)linearLayout.getChildAt(0);
                menu.addView(lv);

                builder.setView(linearLayout);
                actionDialog = builder.create();

                // With no title bar and bottom gravity, the list appears as a sheet along the
                // lower edge of the screen.
                actionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                actionDialog.getWindow().setGravity(Gravity.BOTTOM);

                // UIサイズ調整
                int alertDialogWidth = dialogWidth;
                if (dialogWidth < 0) {
                    // 指定なし
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    alertDialogWidth = (int)(metrics.widthPixels * 0.95);
                } else {
                    alertDialogWidth = (int)((float) dialogWidth * 0.95);
                }

                WindowManager.LayoutParams lp = actionDialog.getWindow().getAttributes();
                lp.width = alertDialogWidth;
                actionDialog.getWindow().setAttributes(lp);
                actionDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                // show() runs only while the activity is not destroyed; isDestroyed() exists from
                // API 17, which the version test guards.
                if(Build.VERSION.SDK_INT >= 17 && activity != null && !activity.isDestroyed()) {
                    actionDialog.show();
                }
            }
        });
    }

    /**
     * Closes both dialogs if they were ever created. The fields keep their references, so the next
     * show call passes its guard because isShowing() is then false. The music player menu is not
     * covered.
     */
    public static void dismiss() {
        if(dialog != null) {
            dialog.dismiss();
        }
        if(actionDialog != null) {
            actionDialog.dismiss();
        }
    }
}
