/*
 * Signs a user in against the remote login API, keeps a local copy of the account, and reads and
 * writes that user's stored settings. The credential login sends the address, password and device
 * details through UserStatusHelper. When the reply carries a user number, it either reuses a
 * matching local user row or inserts one plus default settings rows in one database transaction,
 * then saves that row as the current user through CurrentUserHelper. The stored-user login replays
 * the saved credentials. Every settings method builds a DBSettingModel from the current user's app
 * user id and a category code, usually with a key, and passes it to SettingsDao, so a current user
 * must have been saved first.
 */
package jp.co.calnera.discpluslib.service;

import android.os.Build;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discpluslib.dao.SettingsDao;
import jp.co.calnera.discpluslib.dao.UserDao;
import jp.co.calnera.discpluslib.entity.api.APILoginEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.UserStatusHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.LoginCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadSettingKey;
import jp.co.calnera.discpluslib.helper.enumerate.MusicSettingKey;
import jp.co.calnera.discpluslib.helper.enumerate.NotificationSettingKey;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.models.DBUserModel;
import jp.co.calnera.discpluslib.service.callbacks.CallBacks;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

public class UserService {

    private static final String TAG = UserService.class.getSimpleName();

    /**
     * Results arrive asynchronously through callbacks; on success completed always receives null,
     * and on failure failed receives a message code and an error code.
     */
    public void login(String address, String password, final CallBacks callbacks) {

        // Declared final because the anonymous callback reads id and pw back out of this map when
        // it builds the local user row.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("id", address);
        params.put("pw", password);
        params.put("idfa", DeviceUtil.getUniqueID(ExtendedApplication.getContext()));
        params.put("os", "Android");
        params.put("version", Build.VERSION.RELEASE);
        params.put("language", DeviceUtil.getLanguage());
        params.put("device", DeviceUtil.getDeviceName());
        params.put("appversion", DeviceUtil.getVersionName(ExtendedApplication.getContext()));

        // UserStatusHelper.login answers through exactly one of the two methods below.
        UserStatusHelper.login(params, new LoginCallbacks() {

            @Override
            public void loginCompleted(APILoginEntity result) {
                String userNo = result.getUserNo();
                // A reply without a user number counts as a failure: failed("863", "850") is
                // reported and no local row is read or written.
                if (userNo == null) {
                    callbacks.failed("863", "850");
                    return;
                }


                // searchModel is both the lookup criteria and, when no row matches, the row that
                // gets inserted.
                DBUserModel searchModel = new DBUserModel();
                searchModel.setId(params.get("id"));
                searchModel.setPassword(params.get("pw"));
                searchModel.setUserNo(userNo);


                UserDao userDao = new UserDao();
                DBUserModel userModel = userDao.findOne(searchModel, UserDao.UserFindType.ADDRESS_AND_PASS);


                if (userModel != null) {
                    // レコードが存在する場合は、そのレコードでログイン処理
                    CurrentUserHelper.getInstance().save(userModel);
                    callbacks.completed(null);
                }else {
                    // レコードが存在しない場合は、DBに登録
                    DatabaseWrapper database = FlowManager.getDatabase("discplus").getWritableDatabase();
                    // The user insert and every settings insert commit together only if
                    // setTransactionSuccessful is reached; a DPException skips it, so
                    // endTransaction rolls all of them back.
                    try {
                        database.beginTransaction();
                        userDao.insert(searchModel);

                        // 登録後にDBから情報を取得
                        userModel = userDao.findOne(searchModel, UserDao.UserFindType.ADDRESS_AND_PASS);

                        // 各種設定のレコードを作成
                        SettingsDao dao = new SettingsDao();
                        // ダウンロード設定
                        List<DownloadSettingKey> dsKeys = Arrays.asList(
                                DownloadSettingKey.SHOW_MINIWINDOW,
                                DownloadSettingKey.NOT_SLEEP,
                                DownloadSettingKey.WIFI_ONLY
                        );

                        // Adds three download rows, each with value "1"; for a new user,
                        // isWifiOnly, notSleepDuringDownload and isDisplayDownloadBar therefore
                        // all return true.
                        for (DownloadSettingKey key : dsKeys) {
                            DBSettingModel model = new DBSettingModel();
                            model.setAppUserId(userModel.getAppUserId());
                            model.setCategoryCode(DownloadSettingKey.getCategoryCode());
                            model.setKey(key.toString());
                            model.setCategoryCode(DownloadSettingKey.getCategoryCode());
                            model.setValue("1");
                            dao.insertDefaultSetting(model);
                        }

                        // 音楽設定
                        List<MusicSettingKey> msKeys = Arrays.asList(
                                MusicSettingKey.REPEAT,
                                MusicSettingKey.SHUFFLE
                        );
                        // Adds REPEAT and SHUFFLE with value "1", so isShuffleMusic returns true
                        // for a new user.
                        for(MusicSettingKey key: msKeys) {
                            DBSettingModel model = new DBSettingModel();
                            model.setAppUserId(userModel.getAppUserId());
                            model.setCategoryCode(MusicSettingKey.getCategoryCode());
                            model.setKey(key.toString());
                            model.setValue("1");
                            dao.insertDefaultSetting(model);
                        }

                        // 通知設定
                        List<NotificationSettingKey> nsKeys = Arrays.asList(
                                NotificationSettingKey.NEWINFOMATION
                        );

                        // Adds one notification row for NEWINFOMATION, also starting at "1".
                        for (NotificationSettingKey key: nsKeys) {
                            DBSettingModel model = new DBSettingModel();
                            model.setAppUserId(userModel.getAppUserId());
                            model.setCategoryCode(NotificationSettingKey.getCategoryCode());
                            model.setKey(key.toString());
                            model.setValue("1");
                            dao.insertDefaultSetting(model);
                        }

                        // The current user is saved only after its default settings rows exist;
                        // completed runs before the transaction is marked successful, so the
                        // callback executes while the transaction is still open.
                        CurrentUserHelper.getInstance().save(userModel);
                        callbacks.completed(null);

                        database.setTransactionSuccessful();
                    } catch (DPException e) {
                        // Reports failed with "863" and the error code carried by the DPException;
                        // no current user is saved on this path.
                        callbacks.failed("863", e.getErrorCode());
                    }finally {
                        // Runs on every path, committing only when the transaction was marked
                        // successful and rolling back otherwise.
                        database.endTransaction();
                    }
                }
            }

            @Override
            public void loginFailed(String msgCd, String errCode) {
                // API failure codes are passed through unchanged.
                callbacks.failed(msgCd, errCode);
            }
        });
    }

    private void setCurrentUser(DBUserModel userModel) {
        CurrentUserHelper.getInstance().save(userModel);
    }

    /**
     * 保存されているユーザーで再ログインする
     */
    public void login(final LoginCallbacks callback) {
        // A saved app user id of 0 is treated as no stored user; in that case, neither callback
        // method is called.
        if (CurrentUserHelper.getInstance() != null) {
            int appUserId = CurrentUserHelper.getInstance().getAppUserId();
            if (appUserId != 0) {
                // 保存されてるユーザーでログイン処理
                UserDao dao = new UserDao();
                DBUserModel model = new DBUserModel();
                model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
                // Looks the row up by the find type ID to recover the id and password that were
                // saved at the first login.
                model = dao.findOne(model, UserDao.UserFindType.ID);

                final Map<String, String> params = new HashMap<String, String>();
                params.put("id", model.getId());
                params.put("pw", model.getPassword());
                params.put("idfa", DeviceUtil.getUniqueID(ExtendedApplication.getContext()));
                params.put("os", "Android");
                params.put("version", Build.VERSION.RELEASE);
                params.put("language", DeviceUtil.getLanguage());
                params.put("device", DeviceUtil.getDeviceName());
                params.put("appversion", DeviceUtil.getVersionName(ExtendedApplication.getContext()));


                // Both outcomes are forwarded unchanged; unlike the credential login, this path
                // neither touches local rows nor updates the current user.
                UserStatusHelper.login(params, new LoginCallbacks() {
                    @Override
                    public void loginCompleted(APILoginEntity result) {
                        callback.loginCompleted(result);
                    }

                    @Override
                    public void loginFailed(String msgCd, String errCode) {
                        callback.loginFailed(msgCd, errCode);
                    }
                });
            }
        }
    }

    /**
     * シャッフルするかどうか
     */
    public boolean isShuffleMusic() {
        // Counts the rows that match user, key, category and value "1". A new user has the default
        // "1" row, so the count is 1 and the result is true; after updateWithKey stores 0, the
        // count is 0 and the result is false.
        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        model.setKey(MusicSettingKey.SHUFFLE.toString());
        model.setCategoryCode(MusicSettingKey.getCategoryCode());
        model.setValue("1");
        SettingsDao dao = new SettingsDao();
        return dao.countWithKey(model) > 0;
    }

    /**
     * リピートの種類を返すメソッド
     */
    public int repeatMusic() {
        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        model.setKey(MusicSettingKey.REPEAT.toString());
        model.setCategoryCode(MusicSettingKey.getCategoryCode());
        // No value filter is set here, so the result comes from the stored REPEAT value itself
        // rather than from a count of matching rows.
        SettingsDao dao = new SettingsDao();
        return dao.valueWithKey(model);
    }

    /**
     * Overwrites the value of an existing row, found by current user, category and key, with the
     * decimal text of value; for example, 2 becomes "2". The result is whatever
     * SettingsDao.updateKeyValue returns.
     */
    public boolean updateWithKey (String category, String key, int value) throws DPException {
        DBSettingModel model = new DBSettingModel();
        SettingsDao dao = new SettingsDao();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        model.setCategoryCode(category);
        model.setKey(key);

        // The model is replaced by the stored row, so the update carries that row's identity
        // rather than the bare search fields.
        model = dao.findOne(model);
        model.setValue(String.valueOf(value));
        return dao.updateKeyValue(model);
    }

    /**
     * ダウンロード設定の一覧を取得する
     */
    public List<DBSettingModel> getDownloadSettingList() {
        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        // No key is set, so this asks for the whole download category; for a new user, that is the
        // three default rows.
        model.setCategoryCode(DownloadSettingKey.getCategoryCode());
        SettingsDao dao = new SettingsDao();
        List<DBSettingModel> list = dao.findBelongsTo(model);
        return list;
    }

    public List<DBSettingModel> getNotificationSettingList() {
        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        // Unlike the download list, this query also sets a key, narrowing it to the NEWINFOMATION
        // row.
        model.setKey(NotificationSettingKey.NEWINFOMATION.toString());
        model.setCategoryCode(NotificationSettingKey.getCategoryCode());
        SettingsDao dao = new SettingsDao();
        List<DBSettingModel> list = dao.findBelongsTo(model);
        return list;
    }


    /**
     * ダウンロード中にスリープモードに入らないようにするかどうか
     */
    public boolean notSleepDuringDownload() {

        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        // Uses the same count-of-value-"1" check as isShuffleMusic, here on the NOT_SLEEP row.
        model.setKey(DownloadSettingKey.NOT_SLEEP.toString());
        model.setCategoryCode(DownloadSettingKey.getCategoryCode());
        model.setValue("1");
        SettingsDao dao = new SettingsDao();
        return dao.countWithKey(model) > 0;


    }

    /**
     * ミニウィンドウを表示するかどうか
     */
    public boolean isDisplayDownloadBar() {

        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        // Uses the same check on the SHOW_MINIWINDOW row.
        model.setKey(DownloadSettingKey.SHOW_MINIWINDOW.toString());
        model.setCategoryCode(DownloadSettingKey.getCategoryCode());
        model.setValue("1");
        SettingsDao dao = new SettingsDao();
        return dao.countWithKey(model) > 0;
    }

    /**
     * Wifiのみダウンロード
     */
    public boolean isWifiOnly() {

        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        // Uses the same check on the WIFI_ONLY row; DownloadNetworkReceiver reads this setting to
        // decide the status it reports on a non-Wi-Fi connection.
        model.setKey(DownloadSettingKey.WIFI_ONLY.toString());
        model.setCategoryCode(DownloadSettingKey.getCategoryCode());
        model.setValue("1");
        SettingsDao dao = new SettingsDao();
        return dao.countWithKey(model) > 0;
    }
}
