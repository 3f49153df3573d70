/*
 * Describes one selectable action in an alert list: a title, an enabled flag, a callback and a
 * text color, each of which can be changed after construction.
 */
package jp.co.calnera.discpluslib.entity;

import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

public class AlertActionChildEntity {

  private String title;
  private boolean enabled = true;
  private AlertActionCallback callback;
  /**
   * Default text color value. The constructors without a color argument assign the same 17170450
   * again, so another color is set only through the four-argument constructor or setTextColor.
   */
  private int textColor = 17170450;

  /**
   * Enabled stays true from the field initializer.
   */
  public AlertActionChildEntity(String title, AlertActionCallback callback) {
    this.title = title;
    this.callback = callback;
    this.textColor = 17170450;
  }

  public AlertActionChildEntity(String title, boolean enabled, int textColor, AlertActionCallback callback) {
    this.title = title;
    this.enabled = enabled;
    this.callback = callback;
    this.textColor = textColor;
  }

  /**
   * Takes an enabled state but keeps the default text color.
   */
  public AlertActionChildEntity(String title, boolean enabled, AlertActionCallback callback) {
    this.title = title;
    this.enabled = enabled;
    this.callback = callback;
    this.textColor = 17170450;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setCallback(AlertActionCallback callback) {
    this.callback = callback;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getTitle() {
    return title;
  }

  public AlertActionCallback getCallback() {
    return callback;
  }

  public int getTextColor() { return textColor; }

  public void setTextColor(int textColor) { this.textColor = textColor; }
}
