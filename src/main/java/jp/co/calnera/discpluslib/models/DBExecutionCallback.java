/*
 * A single-method hook for database work that can fail with DPException.
 */
package jp.co.calnera.discpluslib.models;

import jp.co.calnera.discpluslib.helper.exception.DPException;

public interface DBExecutionCallback {
    public void execute() throws DPException;
}
