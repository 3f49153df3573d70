/*
 * Keeps the signed-in user's app id, address, user number and password in one process-wide
 * singleton. On first use it restores them from the app_user_id preference and a UserDao lookup.
 * save records a user, persists only the id and creates that user's folders. logout clears the
 * fields and the preference, and isLogin is true whenever the id is nonzero.
 */
package jp.co.calnera.discpluslib.helper;

import jp.co.calnera.discpluslib.dao.UserDao;
import jp.co.calnera.discpluslib.models.DBUserModel;

public class CurrentUserHelper {

    private int appUserId;
    private String address;
    private String userNo;
    private String pass;
    private final String userIdKey = "app_user_id";

    /**
     * Eager creation runs the constructor when the class is first used, so ExtendedApplication
     * preferences and the database must be ready by then.
     */
    private static CurrentUserHelper ourInstance = new CurrentUserHelper();

    public static CurrentUserHelper getInstance() {
        return ourInstance;
    }

    private CurrentUserHelper() {
        appUserId = ExtendedApplication.getPreferencesInt(userIdKey, 0);
        // An id of 0 means no stored user. If the id is stored but no database row matches, the id
        // is reset to 0 so isLogin is false, but the preference itself is left in place.
        if (appUserId > 0) {

            DBUserModel searchModel = new DBUserModel();
            searchModel.setAppUserId(appUserId);
            UserDao userDao = new UserDao();
            DBUserModel userModel = userDao.findOne(searchModel, UserDao.UserFindType.ID);
            if (userModel == null) {
                appUserId = 0;
            } else {
                address = userModel.getId();
                userNo = userModel.getUserNo();
                pass = userModel.getPassword();
            }
        }
    }

    public boolean isLogin() {
        return appUserId != 0;
    }

    public void save(DBUserModel model) {
        appUserId = model.getAppUserId();
        address = model.getId();
        userNo = model.getUserNo();
        pass = model.getPassword();
        ExtendedApplication.setPreferencesInt(userIdKey, appUserId);
        // Creates the Music, Movie, Book and Images folders under this user number.
        DirectoryManager.getInstance().createUserDir(userNo);
    }

    public void logout() {
        appUserId = 0;
        address = null;
        userNo = null;
        pass = null;

        // Removing the key means the next constructor run reads 0 and restores nobody.
        ExtendedApplication.removePreference(userIdKey);
    }

    public int getAppUserId() {
        return appUserId;
    }

    public String getAddress() {
        return address;
    }

    public String getUserNo() {
        return userNo;
    }

    public String getPass() {
        return pass;
    }
}
