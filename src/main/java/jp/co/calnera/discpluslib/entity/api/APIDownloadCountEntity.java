/*
 * Adds a nullable Count to the fields inherited from APIBaseEntity; its mapper reads and writes it
 * under the key Count.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * APIダウンロード残り回数Entityクラス
 *
 */
@JsonObject
public class APIDownloadCountEntity extends APIBaseEntity {

    @JsonField(name = "Count")
    private Integer count;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
