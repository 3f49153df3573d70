/*
 * Holds the API's answer on whether the app needs updating, stored as the raw "NeedsUpdate"
 * string.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class APIVersionCheckEntity extends APIBaseEntity {
    @JsonField(name="NeedsUpdate")
    private String neesdUpdate;

    public String getNeesdUpdate() {
        return neesdUpdate;
    }

    public void setNeesdUpdate(String neesdUpdate) {
        this.neesdUpdate = neesdUpdate;
    }

    public boolean existLaterVersion(){
        boolean resalt = false;
        // The comparison is exact and case-sensitive, so "yes" gives true while "Yes" or "no"
        // gives false.
        if(this.neesdUpdate.equals("yes")){
            resalt = true;
        }
        return resalt;
    }
}
