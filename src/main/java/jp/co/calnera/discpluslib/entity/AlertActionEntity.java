/*
 * Groups a list of AlertActionChildEntity actions under a title, with an optional description and
 * the gravity used to place that description.
 */
package jp.co.calnera.discpluslib.entity;

import android.view.Gravity;

import java.util.List;

public class AlertActionEntity {

  private String title;
  private String description;
  private int descriptionGravity;

  private List<AlertActionChildEntity> entityList;

  /**
   * Without a description argument the description stays null. Gravity defaults to Gravity.CENTER
   * here and in the three-argument constructor.
   */
  public AlertActionEntity(String title, List<AlertActionChildEntity> entityList) {
    this.title = title;
    this.entityList = entityList;
    this.description = null;
    this.descriptionGravity = Gravity.CENTER;
  }

  public AlertActionEntity(String title, String description, List<AlertActionChildEntity> entityList) {
    this.title = title;
    this.entityList = entityList;
    this.description = description;
    this.descriptionGravity = Gravity.CENTER;
  }

  public AlertActionEntity(String title, String description, int descriptionGravity, List<AlertActionChildEntity> entityList) {
    this.title = title;
    this.entityList = entityList;
    this.description = description;
    this.descriptionGravity = descriptionGravity;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public int getDescriptionGravity() {
    return descriptionGravity;
  }

  /**
   * Returns the list passed to the constructor, not a copy, so changes made through it are seen by
   * every holder of this entity.
   */
  public List<AlertActionChildEntity> getEntityList() {
    return entityList;
  }
}
