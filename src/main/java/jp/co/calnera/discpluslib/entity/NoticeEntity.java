/*
 * Public-field holder for one notice: id, title, url, release date and a read flag.
 */
package jp.co.calnera.discpluslib.entity;

public class NoticeEntity {

  public int id;
  public String title;
  public String url;
  public String releaseDate;
  public boolean read;
}
