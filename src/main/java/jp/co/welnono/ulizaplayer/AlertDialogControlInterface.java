package jp.co.welnono.ulizaplayer;

/**
 * An activity that shows alert dialogs on behalf of its fragments.
 */
public interface AlertDialogControlInterface {

    void showAlertDialog(String title, String message, String positiveBtn, String negativeBtn);

    boolean isShowingAlertDialog();

    void dismissAlertDialogFragment();
}
