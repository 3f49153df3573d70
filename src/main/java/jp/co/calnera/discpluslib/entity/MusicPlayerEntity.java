/*
 * Serializable holder of a content id and its track list, whose identity is the content id alone.
 */
package jp.co.calnera.discpluslib.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.models.DBContentsModel;

public class MusicPlayerEntity implements Serializable {


  private String xxx;
  private List<MusicTrackEntity> resultTrackListEntity = new ArrayList<>();
  private int contentId;

  public MusicPlayerEntity() {
  }

  /**
   * Takes the id from the model and keeps the passed track list itself rather than a copy.
   */
  public MusicPlayerEntity(DBContentsModel centents, List<MusicTrackEntity> trackList) {
    contentId = centents.getId();
    this.resultTrackListEntity = trackList;
  }

  /**
   * Two players with the same content id are equal whatever their track lists hold. hashCode
   * hashes the id's decimal string, so equal ids give equal hashes, as HashMap and HashSet
   * require.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof MusicPlayerEntity) {
      return contentId == ((MusicPlayerEntity) obj).getContentId();
    }
    return false;
  }

  @Override
  public int hashCode() {
    return String.valueOf(contentId).hashCode();
  }

  public int getContentId() {
    return contentId;
  }

  public void setContentId(int contentId) {
    this.contentId = contentId;
  }

  public List<MusicTrackEntity> getResultTrackListEntity() {
    return resultTrackListEntity;
  }

  public void setResultTrackListEntity(List<MusicTrackEntity> resultTrackListEntity) {
    this.resultTrackListEntity = resultTrackListEntity;
  }
}
