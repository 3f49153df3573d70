/*
 * Receives an error definition result; failure reports only a message code.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

public interface ErrorDefineCallbacks {

    void errorDefineCompleted();
    void errorDefineFailed(String msgCd);

}
