/*
 * Adds a cancel callback to the title, message and OK callback that AlertEntity already holds.
 */
package jp.co.calnera.discpluslib.entity;

import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

public class AlertDialogEntity extends AlertEntity {

  private AlertActionCallback cancellCallback;

  public AlertDialogEntity(String title, String message, AlertActionCallback okCallback, AlertActionCallback cancellCallback) {
    super(title, message, okCallback);
    this.cancellCallback = cancellCallback;
  }

  public AlertActionCallback getCancellCallback() {
    return cancellCallback;
  }
}
