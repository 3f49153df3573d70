/*
 * DBFlow model for one content item of a package, built either empty or from an API content entity
 * plus the owning package id. The entity constructor copies the scalar fields, resets contentOpen
 * to 0 and updateDateTime to an empty string, and takes up to three thumbnail ids by list
 * position. getImgIds and getContentType then derive values from the stored fields: the positive
 * thumbnail ids, and the type text mapped onto ContentType.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.entity.api.APIContentEntity;
import jp.co.calnera.discpluslib.entity.api.APIImageURLEntity;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;

/**
 * DBコンテンツモデル
 */
public class DBContentsModel extends BaseModel {

    // データベース カラム
    private int id;

    private int packageId;              // パックID

    private String type;                // コンテンツタイプ

    private String title;               // タイトル表示

    private String description;         // 説明

    private String specification;       // 再生情報

    private String contentsDuration;    // 時間

    private int size;                   // サイズ

    private String hash;                // ハッシュ値

    private int page;                   // ページ数

    private String display;             // 表示

    private int jacketId;               // コンテンツサムネイルのID

    private String downloadEndDate;     // ダウンロード期限

    /**
     * 0 means no thumbnail at that position; getImgIds leaves out every id that is not positive.
     */
    private int imageThumbnailLId;      // コンテンツ大サムネイルのID

    private String imageThumbnailLExt;  // コンテンツ大サムネイルの拡張子

    private int imageThumbnailMId;      // コンテンツ中サムネイルのID

    private String imageThumbnailMExt;  // コンテンツ中サムネイルの拡張子

    private int imageThumbnailSId;      // コンテンツ小サムネイルのID

    private String imageThumbnailSExt;  // コンテンツ小サムネイルの拡張子

    /**
     * Set to 0 by the entity constructor whatever the API sent; other values arrive only through
     * setContentOpen.
     */
    private int contentOpen;            // 公開可否

    private String updateDateTime;      // 更新日時

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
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

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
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

    public String getDownloadEndDate() {
        return downloadEndDate;
    }

    public void setDownloadEndDate(String downloadEndDate) {
        this.downloadEndDate = downloadEndDate;
    }

    public int getImageThumbnailLId() {
        return imageThumbnailLId;
    }

    public void setImageThumbnailLId(int imageThumbnailLId) {
        this.imageThumbnailLId = imageThumbnailLId;
    }

    public String getImageThumbnailLExt() {
        return imageThumbnailLExt;
    }

    public void setImageThumbnailLExt(String imageThumbnailLExt) {
        this.imageThumbnailLExt = imageThumbnailLExt;
    }

    public int getImageThumbnailMId() {
        return imageThumbnailMId;
    }

    public void setImageThumbnailMId(int imageThumbnailMId) {
        this.imageThumbnailMId = imageThumbnailMId;
    }

    public String getImageThumbnailMExt() {
        return imageThumbnailMExt;
    }

    public void setImageThumbnailMExt(String imageThumbnailMExt) {
        this.imageThumbnailMExt = imageThumbnailMExt;
    }

    public int getImageThumbnailSId() {
        return imageThumbnailSId;
    }

    public void setImageThumbnailSId(int imageThumbnailSId) {
        this.imageThumbnailSId = imageThumbnailSId;
    }

    public String getImageThumbnailSExt() {
        return imageThumbnailSExt;
    }

    public void setImageThumbnailSExt(String imageThumbnailSExt) {
        this.imageThumbnailSExt = imageThumbnailSExt;
    }

    public int getContentOpen() {
        return contentOpen;
    }

    public void setContentOpen(int contentOpen) {
        this.contentOpen = contentOpen;
    }

    public String getUpdateDateTime() {
        return updateDateTime;
    }

    public void setUpdateDateTime(String updateDateTime) {
        this.updateDateTime = updateDateTime;
    }

    /**
     * コンストラクタ
     * @param packageId パッケージID
     * @param entity APIコンテンツEntity
     */
    public DBContentsModel(int packageId, APIContentEntity entity) {
        super();

        // id is copied from the API entity instead of being generated locally.
        this.id = entity.getId();
        this.packageId = packageId;
        this.type = entity.getType();
        this.title = entity.getTitle();
        this.description = entity.getDescription();
        this.specification = entity.getSpecification();
        this.contentsDuration = entity.getContentsDuration();
        this.size = entity.getSize();
        this.hash = entity.getHash();
        this.page = entity.getPage();
        this.display = entity.getDisplay();
        this.jacketId = entity.getJacketId();
        // Copied as text from the entity's getDlEndDate without any parsing.
        this.downloadEndDate = entity.getDlEndDate();
        // Not taken from the entity: contentOpen starts at 0 and updateDateTime at an empty
        // string.
        this.contentOpen = 0;
        this.updateDateTime = "";

        // Thumbnails are taken by position: index 0 is large, 1 medium, 2 small; a shorter list
        // leaves the missing sizes at 0, e.g. a two-item list sets the L and M ids and leaves S at
        // 0.
        List<APIImageURLEntity> urlList = entity.getThumbnailURL();

        // With a null list no assignment runs, and all three ids keep the int default 0.
        if (urlList != null) {
            this.imageThumbnailLId = (urlList.size() > 0) ? urlList.get(0).getId() : 0;
            this.imageThumbnailMId = (urlList.size() > 1) ? urlList.get(1).getId() : 0;
            this.imageThumbnailSId = (urlList.size() > 2) ? urlList.get(2).getId() : 0;
        }
    }

    /**
     * No-argument form leaves every int field 0 and every String null.
     */
    public DBContentsModel() {
    }

    /**
     * 保持している画像情報を配列にして戻す
     * @return 画像IDリスト
     */
    public List<Integer> getImgIds() {
       // Collects the positive thumbnail ids in L, M, S order into a new list; e.g. L 12, M 0, S
       // 30 gives [12, 30], and the list is empty when none are set.
       List<Integer> list = new ArrayList<Integer>();

        // The > 0 checks also drop negative ids, not only the 0 left for a missing thumbnail.
        if (this.imageThumbnailLId > 0) {
            list.add(this.imageThumbnailLId);
        }
        if (this.imageThumbnailMId > 0) {
            list.add(this.imageThumbnailMId);
        }
        if (this.imageThumbnailSId > 0) {
            list.add(this.imageThumbnailSId);
        }

        return list;
    }

    /**
     * コンテンツタイプを取得する
     * @return コンテンツタイプ
     */
    public ContentType getContentType() {
        // Uses ContentType's String overload of equals, which matches the stored text exactly;
        // "Movie" and "Book" map to MOVIE and BOOKLET, while "Music", any other text, a different
        // case such as "movie", or null all fall back to MUSIC.
        return (ContentType.MOVIE.equals(this.type)) ? ContentType.MOVIE :
               (ContentType.MUSIC.equals(this.type)) ? ContentType.MUSIC :
               (ContentType.BOOKLET.equals(this.type)) ? ContentType.BOOKLET : ContentType.MUSIC;
    }

}
