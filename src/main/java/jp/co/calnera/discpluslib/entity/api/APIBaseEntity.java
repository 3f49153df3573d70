/*
 * Holds the Result and Message fields common to API responses. checkOk reports success only when
 * Result is exactly the text OK.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * API共通レスポンスEntityクラス
 *
 */
@JsonObject
public class APIBaseEntity {

    @JsonField(name = "Result")
    private String result;

    @JsonField(name = "Message")
    private String message;

    /**
     * 処理結果がOKかどうか
     *
     * @return boolean
     */
    public boolean checkOk() {
        // The constant is compared first, so a missing Result gives false instead of an exception,
        // and the match is case-sensitive: "ok" also gives false.
        return "OK".equals(result);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
