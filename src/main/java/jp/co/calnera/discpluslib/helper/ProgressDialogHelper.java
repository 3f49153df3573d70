package jp.co.calnera.discpluslib.helper;

/**
 * Eagerly created singleton that screens hold while they load.
 */
public class ProgressDialogHelper {

    private static ProgressDialogHelper ourInstance = new ProgressDialogHelper();

    public static ProgressDialogHelper getInstance() {
        return ourInstance;
    }

    private ProgressDialogHelper() {
    }
}
