/*
 * Adds a URL string to the fields inherited from APIBaseEntity, read and written under the key
 * URL.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * API Webページ情報Entityクラス
 *
 */
@JsonObject
public class APIWebPageEntity extends APIBaseEntity {

    @JsonField(name = "URL")
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
