/*
 * Holds one audition (preview) entry from the API: its id, title, duration, tag and URL. It is
 * filled from the JSON keys ID, Title, Duration, Tag and URL through its JsonObjectMapper.
 * Duration is kept as text, as it arrives in the response. Keys missing from the response leave
 * the strings null and the id 0. getId implements PublicAudition.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import jp.co.calnera.discpluslib.entity.detailcontents.PublicAudition;

/**
 * API試聴情報Entityクラス
 *
 */
@JsonObject
public class APIAuditionEntity implements PublicAudition {

    @JsonField(name = "ID")
    private int id;

    @JsonField(name = "Title")
    private String title;

    @JsonField(name = "Duration")
    private String duration;

    @JsonField(name = "Tag")
    private String tag;

    @JsonField(name = "URL")
    private String url;

    @Override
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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
