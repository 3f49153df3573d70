/*
 * Holds the title, message and optional OK callback for a simple alert.
 */
package jp.co.calnera.discpluslib.entity;

import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

public class AlertEntity {

  private String title;
  private String message;
  private AlertActionCallback okCallback;

  /**
   * Leaves the OK callback null, so getOKCallback returns null for alerts built this way.
   */
  public AlertEntity(String title, String message) {
    this.title = title;
    this.message = message;
  }

  public AlertEntity(String title, String message, AlertActionCallback okCallback) {
    this.title = title;
    this.message = message;
    this.okCallback = okCallback;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public AlertActionCallback getOKCallback() {
    return okCallback;
  }
}
