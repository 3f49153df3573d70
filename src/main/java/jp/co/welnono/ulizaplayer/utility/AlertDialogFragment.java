/*
 * Shows an alert dialog whose title, message, button labels and extra parameters travel in the
 * fragment's arguments Bundle, and reports button clicks and cancellation to a Listener. The
 * static show methods pack the values into that Bundle and attach a new fragment to the
 * FragmentManager; onCreateDialog later reads them back through onCreateDialogByBuilder, which
 * subclasses can override. Every callback looks for the Listener first on the parent fragment and
 * then on the hosting activity, passing the dialog's tag and the extra-parameters Bundle, and is
 * dropped when neither implements it. Outside taps stop cancelling the dialog once the activity is
 * created.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * PositiveButtonのラベルへ渡すKey.
     */
    public static final String KEY_POSITIVE_BTN = "_positive_btn";
    /**
     * NegativeButtonのラベルへ渡すKey.
     */
    public static final String KEY_NEGATIVE_BTN = "_negative_btn";
    /**
     * メッセージのKey.
     */
    public static final String KEY_MESSAGE = "_message";
    /**
     * タイトルKey.
     */
    public static final String KEY_TITLE = "_title";
    /**
     * このAlertDialogで使用するパラメータを渡す場合に使用します。
     */
    public static final String KEY_EXTPARAMS = "_ext_params";

    /**
     * リスナー
     */
    public interface Listener {
        /**
         * DialogのPositiveボタンがクリックされた際に呼び出されます。
         * @param tag ダイアログのタグ
         * @param params ダイアログに受け渡されたパラメータ
         */
        void onPositiveClick(String tag, Bundle params);
        /**
         * DialogのNegativeボタンがクリックされた際に呼び出されます。
         * @param tag ダイアログのタグ
         * @param params ダイアログに受け渡されたパラメータ
         */
        void onNegativeClick(String tag, Bundle params);
        /**
         * Cancelボタンがクリックされた際に呼び出されます。
         * ダイアログの外をタップするとfalseになっていたら動きません。
         * @param tag ダイアログのタグ
         * @param params ダイアログに受け渡されたパラメータ
         */
        void onCancel(String tag, Bundle params);
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstatnceState) {
        Log.enter(TAG, "onCreateDialog", "");
        // Builds from the arguments set by show; onCreateDialogByBuilder reads the Bundle without
        // a null check, so arguments must be present.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return onCreateDialogByBuilder(builder, getArguments());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.enter(TAG, "onCancel", "");
        Bundle args = getArguments();
        // Arguments may be missing here, in which case the listener receives null parameters.
        Bundle params = args != null ? args.getBundle(KEY_EXTPARAMS) : null;
        // The parent fragment takes priority over the activity, so a dialog shown from a child
        // fragment manager reports to that fragment whenever it implements Listener.
        Fragment fragment = getParentFragment();
        if (fragment instanceof Listener) {
            ((Listener) fragment).onCancel(getTag(), params);
        } else {
            Activity act = getActivity();
            if (act instanceof Listener) {
                ((Listener) act).onCancel(getTag(), params);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);
        // getDialog returns a dialog only once it has been created; turning off
        // cancel-on-outside-touch means onCancel comes from other cancel paths such as the back
        // key.
        Dialog d = getDialog();
        if (d != null) {
            d.setCanceledOnTouchOutside(false);
        }
    }


    /**
     * ダイアログを作成する場合にオーバーライドします。
     * @param builder AlertDialogのビルダー
     * @param bundle 引数
     * @return ダイアログ
     */
    protected Dialog onCreateDialogByBuilder(AlertDialog.Builder builder, final Bundle bundle) {
        // An empty or missing title or message is left off the dialog instead of being shown
        // blank.
        String title = bundle.getString(KEY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String message = bundle.getString(KEY_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // A button is added whenever its label is non-null, even an empty label; null hides the
        // button.
        if (bundle.getString(KEY_POSITIVE_BTN) != null) {
            builder.setPositiveButton(bundle.getString(KEY_POSITIVE_BTN), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.enter(TAG, "onClick", "PositiveButton-onClick");
                    // The listener lookup runs at click time, not when the dialog is built, so it
                    // follows the fragment's current parent and activity.
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof AlertDialogFragment.Listener) {
                        ((AlertDialogFragment.Listener) fragment).onPositiveClick(getTag(), bundle.getBundle(KEY_EXTPARAMS));
                    } else {
                        Activity act = getActivity();
                        if (act instanceof AlertDialogFragment.Listener) {
                            ((AlertDialogFragment.Listener) act).onPositiveClick(getTag(), bundle.getBundle(KEY_EXTPARAMS));
                        }
                    }
                }
            });
        }
        if (bundle.getString(KEY_NEGATIVE_BTN) != null) {
            builder.setNegativeButton(bundle.getString(KEY_NEGATIVE_BTN), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.enter(TAG, "onClick", "NegativeButton-onClick");
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof AlertDialogFragment.Listener) {
                        ((AlertDialogFragment.Listener) fragment).onNegativeClick(getTag(), bundle.getBundle(KEY_EXTPARAMS));
                    } else {
                        Activity act = getActivity();
                        if (act instanceof AlertDialogFragment.Listener) {
                            ((AlertDialogFragment.Listener) act).onNegativeClick(getTag(), bundle.getBundle(KEY_EXTPARAMS));
                        }
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * @param fm FragmentManager
     * @param tag Dialogに付与するtag
     * @param title タイトル
     * @param message メッセージ
     * @param positiveButton positiveButtonのテキスト。nullだとボタンを表示させない。
     * @param negativeButton negativeButtonのテキスト。nullだとボタンを表示させない。
     * @param extParams 拡張パラメータ
     */
    public static void show(FragmentManager fm, String tag, String title, String message, String positiveButton, String negativeButton, Bundle extParams) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putString(KEY_POSITIVE_BTN, positiveButton);
        bundle.putString(KEY_NEGATIVE_BTN, negativeButton);
        // extParams may be null; listeners then receive null params.
        bundle.putBundle(KEY_EXTPARAMS, extParams);
        show(fm, tag, bundle);
    }

    /**
     * @param fm FragmentManager
     * @param tag Dialogに付与するtag
     * @param args 引数
     */
    public static void show(FragmentManager fm, String tag, Bundle args) {
        // args must not be null, since its title is read for the log before the fragment is
        // created.
        Log.enter(TAG, "show", "message=" + args.getString(AlertDialogFragment.KEY_TITLE));
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setArguments(args);
        adf.show(fm, tag);
    }
}
