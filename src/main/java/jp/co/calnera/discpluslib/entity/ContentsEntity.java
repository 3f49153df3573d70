package jp.co.calnera.discpluslib.entity;

import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.calnera.discpluslib.entity.api.APIImageURLEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.models.DBPackageModel;

public class ContentsEntity {


  /**
   * Download status carried by each entry. API-built entries always get ALL, and database-built
   * entries get whatever the caller passes.
   */
  public enum PackageDownloadState {
    NONE,
    PARTIAL,
    ALL,
  }

  //内部管理用
  private int id;
  //パッケージタイトル
  private String title;
  //パッケージ画像URL
  private String imgURL;

  //アーティスト名
  private String artist;
  //発売日
  private String releaseDate;
  //ふりがな
  private String titleKana;
  //著作権表示文

  private String copyright;
  //発売から30日以内かどうか
  private boolean isNew;
  //登録済みかどうか
  private boolean isDB;
  //アタリがついてるかどうか
  private boolean isBorderWritten;
  //イメージの拡張子
  private String imgExt;
  //利用可能日
  private String availableDate;
  //発売日との差分（秒）
  private long diffTime;

  private PackageDownloadState downloadState;


  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getImgURL() {
    return imgURL;
  }

  public void setImgURL(String imgURL) {
    this.imgURL = imgURL;
  }

  public String getArtist() {
    return artist;
  }

  public void setArtist(String artist) {
    this.artist = artist;
  }

  public String getReleaseDate() {
    return releaseDate;
  }

  public void setReleaseDate(String releaseDate) {
    this.releaseDate = releaseDate;
  }

  public long getDiffTime() {
    return diffTime;
  }

  public void setDiffTime(long diffTime) {
    this.diffTime = diffTime;
  }

  public String getCopyright() {
    return copyright;
  }

  public void setCopyright(String copyright) {
    this.copyright = copyright;
  }

  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean aNew) {
    isNew = aNew;
  }

  public String getTitleKana() {
    return titleKana;
  }

  public void setTitleKana(String titleKana) {
    this.titleKana = titleKana;
  }

  public boolean isBorderWritten() {
    return isBorderWritten;
  }

  public void setBorderWritten(boolean borderWritten) {
    isBorderWritten = borderWritten;
  }

  public boolean isDB() {
    return isDB;
  }

  public void setDB(boolean DB) {
    isDB = DB;
  }

  public String getImgExt() {
    return imgExt;
  }

  public void setImgExt(String imgExt) {
    this.imgExt = imgExt;
  }

  public String getAvailableDate() {
    return availableDate;
  }

  public void setAvailableDate(String availableDate) {
    this.availableDate = availableDate;
  }

  public PackageDownloadState getDownloadState() {
    return downloadState;
  }

  public void setDownloadState(PackageDownloadState downloadState) {
    this.downloadState = downloadState;
  }

  /**
   * Leaves every field at its default (strings and downloadState null, flags false, diffTime 0)
   * until the setters fill them.
   */
  public ContentsEntity() {
  }

  /**
   * Any non-null artist, even an empty string, makes the entry count as a music package.
   */
  public boolean isMusicPackage() {
    return this.artist != null;
  }

  public ContentsEntity(APIPackageEntity entity, boolean isTablet) {
    this.id = entity.getId();
    this.title = entity.getTitle();

    // Needs at least two jacket entries. Index 0 is used on tablets and index 1 otherwise; with a
    // null list or a single entry, imgURL stays null. The field receives the image id as text.
    if (entity.getJacketURL() != null && entity.getJacketURL().size() > 1) {
      if (isTablet) {
        this.imgURL = String.valueOf(((APIImageURLEntity) entity.getJacketURL().get(0)).getId());
      } else {
        this.imgURL = String.valueOf(((APIImageURLEntity) entity.getJacketURL().get(1)).getId());
      }
    }

    this.releaseDate = entity.getReleaseDate();
    this.titleKana = entity.getTitleKana();
    this.artist = entity.getArtist();
    this.copyright = entity.getCopyright();
    this.isDB = false;
    this.isNew = false;

    // Example: a release ten days ago plus 30 days lands twenty days ahead of now, so isNew
    // becomes true. A release 31 days ago lands one day behind now, so isNew stays false.
    if (releaseDate != null) {
      Date today = new Date();
      // 日付フォーマットを指定
      SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
      try {
        // 文字列を日付にパース
        Date releaseDay = format.parse(releaseDate);
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        Calendar calendarNewFlag = Calendar.getInstance();
        calendarNewFlag.setTime(releaseDay);
        calendarNewFlag.add(Calendar.DATE, 30);
        if(calendarNewFlag.compareTo(calendarToday) > 0){
          isNew = true;
        }

        // Milliseconds are divided by 1000 and truncated toward zero. A release parsed as midnight
        // yesterday and read at noon today gives -129600, and a future release gives a positive
        // count.
        diffTime = (releaseDay.getTime() - today.getTime()) / 1000;
      } catch (ParseException pe) {
        pe.printStackTrace();
      }
    }
    this.downloadState = PackageDownloadState.ALL;
  }

  /**
   * The image id and extension are taken without any size check. isNew is never computed here, so
   * it stays false. availableDate may be null.
   */
  public ContentsEntity(DBPackageModel model, boolean isTablet, @Nullable String availableDate, PackageDownloadState downloadState) {
    this.id = model.getId();
    this.title = model.getTitle();

    if (isTablet) {
      this.imgURL = String.valueOf(model.getImageJacketLId());
      this.imgExt = String.valueOf(model.getImageJacketLText());
    } else {
      this.imgURL = String.valueOf(model.getImageJacketMId());
      this.imgExt = String.valueOf(model.getImageJacketMText());
    }
    this.releaseDate = model.getReleaseDate();
    this.titleKana = model.getTitleKana();
    this.artist = model.getArtist();
    this.copyright = model.getCopyright();
    this.isDB = true;
    this.isNew = false;

    if (releaseDate != null) {
      Date today = new Date();
      // 日付フォーマットを指定
      SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
      try {
        // 文字列を日付にパース
        Date releaseDay = format.parse(releaseDate);
        // Gives the same signed-seconds difference as the API path. A parse failure leaves
        // diffTime at 0.
        diffTime = (releaseDay.getTime() - today.getTime()) / 1000;
      } catch (ParseException pe) {
        pe.printStackTrace();
      }
    }
    this.availableDate = availableDate;
    this.downloadState = downloadState;
  }
}
