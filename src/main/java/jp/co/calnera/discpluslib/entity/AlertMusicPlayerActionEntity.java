/*
 * Pairs a title with a list of AlertMusicPlayerActionChildEntity actions. The list is stored and
 * returned as passed, without copying.
 */
package jp.co.calnera.discpluslib.entity;

import java.util.List;

public class AlertMusicPlayerActionEntity {

  private String title;
  private List<AlertMusicPlayerActionChildEntity> entityList;

  public AlertMusicPlayerActionEntity(String title, List<AlertMusicPlayerActionChildEntity> entityList) {
    this.title = title;
    this.entityList = entityList;
  }

  public String getTitle() {
    return title;
  }

  public List<AlertMusicPlayerActionChildEntity> getEntityList() {
    return entityList;
  }
}
