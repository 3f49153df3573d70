/*
 * Manages one user's notifications: updateInformation saves API entries that are newer than the
 * newest stored one, updateReaded marks an entry as read, getInformation lists the stored entries,
 * and reloadBadge broadcasts the unread count.
 */
package jp.co.calnera.discpluslib.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import jp.co.calnera.discpluslib.dao.InformationDao;
import jp.co.calnera.discpluslib.entity.api.ApIInformationEntity;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBNotificationModel;

/**
 * 情報に関するビジネスロジックを集約したサービスクラスです.
 */
public class InformationService {
    /**
     * Set by the constructor and passed to every DAO call, so all reads and writes are limited to
     * this user.
     */
    private int appUserId = 0;

    /**
     * コンストラクタ.
     *  @param appUserId
     */
    public InformationService(int appUserId) {
        this.appUserId = appUserId;
    }

    /**
     * 通知リストのバッジの再描画
     */
    public void reloadBadge(Context context) {
        //通知DaoからリストのNew数を取得
        InformationDao informationDao = new InformationDao();
        // Sent as a local broadcast with the action "InfoReloadBadge" and the extra "count".
        int count = informationDao.getNewCount(appUserId);
        Intent messageIntent = new Intent("InfoReloadBadge");
        messageIntent.putExtra("count", count);
        LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
    }

    /**
     * 新規通知リストの更新.
     *
     * @param list 通知リスト
     *
     DB{@code NotificationModel}
     */

    public void updateInformation(List<ApIInformationEntity> list) throws DPException {
        InformationDao informationDao = new InformationDao();
        DBNotificationModel notificationModel = new DBNotificationModel();
        notificationModel.setAppUserId(appUserId);

        DBNotificationModel latest = informationDao.findLatestOne(notificationModel);
        // When nothing is stored yet, the limit is 0, so every entry with a positive id is saved.
        // For example, with a stored id of 12 and incoming ids 10, 13 and 15, only 13 and 15 are
        // written.
        int limitId = latest != null ? latest.getId() : 0;

        DBNotificationModel newNotificationModel = null;
        for (ApIInformationEntity entity : list) {
            if (entity.getId() > limitId) {
                newNotificationModel = new DBNotificationModel(appUserId, entity);
                // Each newer entry is saved in list order through update; an empty list writes
                // nothing.
                informationDao.update(newNotificationModel);
            }
        }
    }

    /**
     * 既読通知登録.
     *
     * @param noticeId 既読通知ID

     DB{@code NotificationModel}
     */
    public void updateReaded(int noticeId) throws DPException {
        InformationDao informationDao = new InformationDao();
        // Marks the notice as read only for this service's user.
        informationDao.updateRead(noticeId, appUserId);
    }

    /**
     * 一覧表示用通知リスト.
     *
     * @return 各一覧用のエンティティリスト

     DB{@code NotificationModel}
     */
    public List<DBNotificationModel> getInformation() {
        InformationDao informationDao = new InformationDao();
        DBNotificationModel model = new DBNotificationModel();
        model.setAppUserId(appUserId);
        return informationDao.getAllInformation(model);
    }
}
