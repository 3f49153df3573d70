package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * APIダウンロード完了Entityクラス
 *
 */
@JsonObject
public class APIDownloadEndEntity extends APIBaseEntity {
}
