/*
 * Holds one content item for the detail screen. It is built from a stored contents row, then
 * setDownloadInfo adds the download state from a user-contents row, and addTrackInfo turns track
 * rows into track entities. Two flags, whether the track list is shown and whether a download is
 * running, are screen-only state and come from neither row. The thumbnail list has a fixed layout
 * that callers can index by size.
 */
package jp.co.calnera.discpluslib.entity.detailcontents;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.entity.api.APIImageURLEntity;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBTrackModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;

/**
 * コンテンツ詳細に表示するコンテンツの情報
 */
public class CDContentInfoEntity {
    //更新日時
    private String updateDateTime;
    //コンテンツID
    private int id;
    //コンテンツのタイトル
    private String title;
    //種別
    private String type;
    //説明
    private String description;
    //仕様
    private String specification;
    //時間
    private String contentsDuration;
    //サイズ
    private int size;
    //HASH
    private String hash;
    //ジャケットID
    private int jacketId;
    //DL期限
    private String downloadEndDate;
    //DL済みか否か
    private boolean downloaded;
    //DL数
    private Integer dlCount;
    //ページ番号
    private int page;
    //画像リスト
    private List<APIImageURLEntity> thumbnailURL = new ArrayList<APIImageURLEntity>();
    //トラック情報
    private List<CDTrackInfoEntity> trackInfo = new ArrayList<>();


    /* 以下はコンテンツ詳細画面上のみで管理する各種状態情報 */
    //トラック情報を表示しているか否か
    private boolean isShowTrackList = false;
    //ダウンロード中か否か
    private boolean isDownloading = false;


    /**
     * Copies the scalar columns from the row; updateDateTime is not set here and stays null until
     * setUpdateDateTime is called.
     */
    public CDContentInfoEntity(DBContentsModel dbModel){
        id = dbModel.getId();
        title = dbModel.getTitle();
        type = dbModel.getType();
        description = dbModel.getDescription();
        specification = dbModel.getSpecification();
        contentsDuration = dbModel.getContentsDuration();
        size = dbModel.getSize();
        hash = dbModel.getHash();
        jacketId = dbModel.getJacketId();
        downloadEndDate = dbModel.getDownloadEndDate();
        // These start as not downloaded with a count of 0 until setDownloadInfo overwrites them
        // from a user row.
        downloaded = false;
        dlCount = 0;

        page = dbModel.getPage();

        // Thumbnails are added in the fixed order L, M, S, each holding only the row's image id,
        // with the size letter as its type, so index 0 is L, index 1 is M and index 2 is S.
        APIImageURLEntity entity = new APIImageURLEntity();
        entity.setId(dbModel.getImageThumbnailLId());
        entity.setType("L");
        thumbnailURL.add(entity);
        APIImageURLEntity entity1 = new APIImageURLEntity();
        entity1.setId(dbModel.getImageThumbnailMId());
        entity1.setType("M");
        thumbnailURL.add(entity1);
        APIImageURLEntity entity2 = new APIImageURLEntity();
        entity2.setId(dbModel.getImageThumbnailSId());
        entity2.setType("S");
        thumbnailURL.add(entity2);
    }


    public String getUpdateDateTime() {
        return updateDateTime;
    }

    public void setUpdateDateTime(String updateDateTime) {
        this.updateDateTime = updateDateTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getContentsDuration() {
        return contentsDuration;
    }

    public void setContentsDuration(String contentsDuration) {
        this.contentsDuration = contentsDuration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getJacketId() {
        return jacketId;
    }

    public void setJacketId(int jacketId) {
        this.jacketId = jacketId;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getDownloadEndDate() {
        return downloadEndDate;
    }

    public void setDownloadEndDate(String downloadEndDate) {
        this.downloadEndDate = downloadEndDate;
    }

    public Integer getDlCount() {
        return dlCount;
    }

    public void setDlCount(Integer dlCount) {
        this.dlCount = dlCount;
    }

    public List<APIImageURLEntity> getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(List<APIImageURLEntity> thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public boolean isShowTrackList() {
        return isShowTrackList;
    }

    public void setShowTrackList(boolean showTrackList) {
        isShowTrackList = showTrackList;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public List<CDTrackInfoEntity> getTrackInfo() {
        return trackInfo;
    }

    public void setTrackInfo(List<CDTrackInfoEntity> trackInfo) {
        this.trackInfo = trackInfo;
    }
    /**
     * Appends one track entity per row in the list's order; nothing is cleared first, so calling
     * this twice with the same rows lists each track twice.
     */
    public void addTrackInfo(List<DBTrackModel> dbTrackModel) {
        for (DBTrackModel model : dbTrackModel) {
            trackInfo.add(new CDTrackInfoEntity(model));
        }
    }

    /**
     * Reports the current track list size, which counts every row added through addTrackInfo.
     */
    public int getTrackInfoNum(){
        return this.trackInfo.size();
    }
    /**
     * Positions at or past the end give null instead of throwing, for example pos 3 with 3 tracks.
     */
    public CDTrackInfoEntity getTrackInfoOne(int pos){
        return (pos < this.trackInfo.size())?this.trackInfo.get(pos):null;
    }

    /**
     * ダウンロード情報をセット
     * @param userModel
     */
    public void setDownloadInfo(DBUserContentsModel userModel) {
        // A null user row leaves the constructor defaults in place, not downloaded with a count of
        // 0.
        if (userModel != null) {
            // Only a stored value of exactly 1 counts as downloaded; 0 or any other number gives
            // false.
            this.downloaded = (userModel.getDownloaded() == 1) ? true : false;
            Integer tmp = 0;
            try {
                // The count is stored as a string, so "3" becomes 3.
                tmp = Integer.parseInt(userModel.getDownloadCount());

            } catch (NumberFormatException e) {
                // Text that is not a number, such as "abc" or "", and a null string (which
                // Integer.parseInt also rejects with NumberFormatException), set the count to null
                // rather than 0, so getDlCount callers must handle null.
                tmp = null;
            }
            this.dlCount = tmp;

        }
    }
}
