/*
 * Holds one information entry: a numeric ID, title, release date and URL, each mapped to the JSON
 * key in its JsonField annotation and read and written by the mapper through the getters and
 * setters.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * APIお知らせ情報Entityクラス
 *
 */
@JsonObject
public class ApIInformationEntity {

    /**
     * int, so an absent or null ID reads as 0.
     */
    @JsonField(name = "ID")
    private int id;

    @JsonField(name = "Title")
    private String title;

    /**
     * Stored as the string from the JSON; no date parsing is done here.
     */
    @JsonField(name = "ReleaseDate")
    private String releaseDate;

    @JsonField(name = "URL")
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
