/*
 * Adds an int Count to the fields inherited from APIBaseEntity; being primitive, it reads as 0
 * when the key is absent or null.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * APIパッケージ件数Entityクラス
 *
 */
@JsonObject
public class APIPackageCountEntity extends APIBaseEntity {

    @JsonField(name = "Count")
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
