/*
 * Shows a bottom-anchored music player menu: a title, a list of entries taken from the entity, and
 * a cancel text. It is built and shown on the main thread through the handler inherited from
 * AlertUtil. Tapping an enabled entry runs its callback with the tapped view and closes the menu,
 * and cancel only closes it. The menu is a plain Dialog held in a local variable, so the showing
 * check at the start reads AlertUtil's shared dialog field rather than this menu, and
 * AlertUtil.dismiss() does not close it.
 */
package jp.co.calnera.discpluslib.utilities;

import android.app.Activity;
import android.app.Dialog;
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
import jp.co.calnera.discpluslib.activity.adapter.ActionMusicPlayerListAdapter;
import jp.co.calnera.discpluslib.entity.AlertMusicPlayerActionChildEntity;
import jp.co.calnera.discpluslib.entity.AlertMusicPlayerActionEntity;

/**
 * Title:       AlertMusicPlayerUtil
 * Description: 曲メニューダイアログ汎用クラス
 */
public class AlertMusicPlayerUtil extends AlertUtil{

    public static void showAction(final Activity activity, final AlertMusicPlayerActionEntity entity) {
        if (dialog != null && dialog.isShowing()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // This local name shadows the inherited static field, which stays untouched.
                final Dialog dialog = new Dialog(activity);
                // Window features have to be requested before setContentView further down, or the
                // window rejects the request.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setGravity(Gravity.BOTTOM);

                // 項目用View作成
                final ListView lv = new ListView(activity);
                final List<AlertMusicPlayerActionChildEntity> entityList = entity.getEntityList();
                lv.setAdapter(new ActionMusicPlayerListAdapter(activity, 0, entityList));
                lv.setScrollingCacheEnabled(false);
                // 選択処理
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> items, View view, int position, long id) {
                        AlertMusicPlayerActionChildEntity entity = entityList.get(position);
                        // A disabled entry swallows the tap: no callback runs and the menu stays
                        // open.
                        if(entity.isEnabled()) {
                            entity.getCallback().execute(view);
                            dialog.dismiss();
                        }
                    }
                });

                LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                // dialog_music_player is expected to hold the title block as child 0 and the
                // cancel block as child 1. The list is appended to child 0, below the title.
                LinearLayout linearLayout = (LinearLayout)layoutInflater.inflate(R.layout.dialog_music_player, (ViewGroup)activity.findViewById(R.id.dialog_music_menu));
                TextView title = (TextView) linearLayout.getChildAt(0).findViewById(R.id.dialog_music_title);
                title.setText(entity.getTitle());
                TextView cancel = (TextView) linearLayout.getChildAt(1).findViewById(R.id.dialog_music_cancel);
                cancel.setClickable(true);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                LinearLayout menu = (LinearLayout)linearLayout.getChildAt(0);
                menu.addView(lv);

                dialog.setContentView(linearLayout);

                // UIサイズ調整
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // 95 percent of the screen width, e.g. 1080 px gives 1026. It is applied after
                // setContentView and before show().
                int dialogWidth = (int)(metrics.widthPixels * 0.95);
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = dialogWidth;
                dialog.getWindow().setAttributes(lp);
                // 背景色削除
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

                dialog.show();

            }
        });
    }
}
