/*
 * Wraps the inherited base fields plus one nested package object, which is null when `Packages` is
 * absent or is not a JSON object.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class APIPackageItemEntity extends APIBaseEntity {
    @JsonField(name = "Packages")
    private APIPackageEntity packages;

    public APIPackageEntity getPackages() {
        return packages;
    }

    public void setPackages(APIPackageEntity packages) {
        this.packages = packages;
    }
}
