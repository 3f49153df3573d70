/*
 * Holds the package list from an API response, on top of the common base fields, and the
 * "Packages" key maps to a list of package entities.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
/**
 * APIからのパッケージ一覧のJsonデータを受け取るエンティティ
 */
public class APIPackageListEntity extends APIBaseEntity {
    /**
     * This stays null when the key is absent, and the mapper also sets it to null when the value
     * is not an array.
     */
    @JsonField(name="Packages")
    private List<APIPackageEntity> packages;

    public List<APIPackageEntity> getPackages() {
        return packages;
    }

    public void setPackages(List<APIPackageEntity> packages) {
        this.packages = packages;
    }
}
