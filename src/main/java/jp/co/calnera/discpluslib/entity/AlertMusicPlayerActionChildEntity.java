/*
 * Describes one action in a music-player alert list with a title, an enabled flag and a callback,
 * plus content and track ids that are set separately.
 */
package jp.co.calnera.discpluslib.entity;

import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

public class AlertMusicPlayerActionChildEntity {

  private String title;
  private boolean enabled = true;
  /**
   * Both ids stay 0 until setContentsId or setTrackId is called, because neither constructor takes
   * them.
   */
  private int contentsId;
  private int trackId;
  private AlertActionCallback callback;

  /**
   * Enabled stays true from the field initializer.
   */
  public AlertMusicPlayerActionChildEntity(String title, AlertActionCallback callback) {
    this.title = title;
    this.callback = callback;
  }

  public AlertMusicPlayerActionChildEntity(String title, boolean enabled, AlertActionCallback callback) {
    this.title = title;
    this.enabled = enabled;
    this.callback = callback;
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

  public int getContentsId() {
    return contentsId;
  }

  public void setContentsId(int contentsId) {
    this.contentsId = contentsId;
  }

  public int getTrackId() {
    return trackId;
  }

  public void setTrackId(int trackId) {
    this.trackId = trackId;
  }
}
