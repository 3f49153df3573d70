/*
 * Carries three string values on top of the APIBaseEntity fields; the generated mapper reads and
 * writes each under its own JSON key.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * APIログインデータEntityクラス
 *
 */
@JsonObject
public class APILoginEntity extends APIBaseEntity {

    @JsonField
    private String idfa;

    @JsonField
    private String language;

    /**
     * The name attribute makes the key "UserNo" while the field stays userNo; idfa and language
     * use their field names as keys.
     */
    @JsonField(name = "UserNo")
    private String userNo;

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }
}
