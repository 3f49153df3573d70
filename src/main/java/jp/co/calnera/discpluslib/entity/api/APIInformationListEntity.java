/*
 * Holds the notice list from the API next to the inherited APIBaseEntity fields; the generated
 * mapper reads and writes it under the JSON key "Notices".
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * APIお知らせデータEntityクラス
 *
 */
@JsonObject
public class APIInformationListEntity extends APIBaseEntity {

    @JsonField(name = "Notices")
    private List<ApIInformationEntity> notices;

    public List<ApIInformationEntity> getNotices() {
        return notices;
    }

    public void setNotices(List<ApIInformationEntity> notices) {
        this.notices = notices;
    }
}
