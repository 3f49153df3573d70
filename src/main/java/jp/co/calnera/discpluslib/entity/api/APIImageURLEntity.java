/*
 * Holds one image entry, a numeric ID and a Type string, filled and written by its mapper under
 * the keys ID and Type.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * API画像情報Entityクラス
 *
 */
@JsonObject
public class APIImageURLEntity {

    @JsonField(name = "ID")
    private int id;

    @JsonField(name = "Type")
    private String type;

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
}
