/*
 * Reports completion with a result, or failure with two codes.
 */
package jp.co.calnera.discpluslib.service.callbacks;

public interface CallBacks {
    public void completed(Object result);
    public void failed(String msgCd, String errCode);
}
