/*
 * Holds one content entry as the API sends it. Each JsonField annotation names the JSON key its
 * field maps to, and the mapper fills and reads the fields through the plain getters and setters.
 * Some keys differ from the field names, e.g. Duration maps to contentsDuration and JacketID to
 * jacketId.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * APIコンテンツ情報Entityクラス
 *
 */
@JsonObject
public class APIContentEntity {

    /**
     * Primitive int, so an absent or null ID reads as 0 and cannot be told apart from a real 0;
     * the same holds for size, page and jacketId.
     */
    @JsonField(name = "ID")
    private int id;

    @JsonField(name = "Type")
    private String type;

    @JsonField(name = "Title")
    private String title;

    @JsonField(name = "Description")
    private String description;

    @JsonField(name = "Specification")
    private String specification;

    /**
     * Kept as the raw string from the JSON; nothing here converts it to a number or time.
     */
    @JsonField(name = "Duration")
    private String contentsDuration;

    @JsonField(name = "Size")
    private int size;

    @JsonField(name = "Hash")
    private String hash;

    @JsonField(name = "Page")
    private int page;

    @JsonField(name = "Display")
    private String display;

    @JsonField(name = "JacketID")
    private int jacketId;

    /**
     * Stored as the string the JSON carries; no date parsing is done here.
     */
    @JsonField(name = "DlEndDate")
    private String dlEndDate;

    /**
     * Integer rather than int, so an absent or null DlCount stays null and is left out when
     * written back.
     */
    @JsonField(name = "DlCount")
    private Integer dlCount;

    /**
     * null when the key is absent or its value is not an array; may hold null entries for null
     * array elements, which serialize drops.
     */
    @JsonField(name = "ThumbnailURL")
    private List<APIImageURLEntity> thumbnailURL;

    /**
     * Same rules as thumbnailURL: null for a missing or non-array value, possible null entries.
     */
    @JsonField(name = "TrackInfo")
    private List<APITrackInfoEntity> trackInfo;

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

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public int getJacketId() {
        return jacketId;
    }

    public void setJacketId(int jacketId) {
        this.jacketId = jacketId;
    }

    public String getDlEndDate() {
        return dlEndDate;
    }

    public void setDlEndDate(String dlEndDate) {
        this.dlEndDate = dlEndDate;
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

    public List<APITrackInfoEntity> getTrackInfo() {
        return trackInfo;
    }

    public void setTrackInfo(List<APITrackInfoEntity> trackInfo) {
        this.trackInfo = trackInfo;
    }
}
