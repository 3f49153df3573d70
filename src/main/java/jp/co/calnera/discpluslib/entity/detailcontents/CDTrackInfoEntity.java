/*
 * Holds one track for the content detail screen, copied once from a stored track row: its title,
 * artist and album with their kana readings, duration, hash, size and three jacket image entries.
 * Apart from the constructor and getJacketURL, the members just get and set fields.
 */
package jp.co.calnera.discpluslib.entity.detailcontents;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.entity.api.APIImageURLEntity;
import jp.co.calnera.discpluslib.models.DBTrackModel;

/**
 * コンテンツ詳細画面内に表示するトラック情報のエンティティ
 */
public class CDTrackInfoEntity {
    /**
     * Each new instance starts with its own empty list, which the constructor fills with exactly
     * three jacket entries; setJacketURL can later replace the whole list.
     */
    private List<APIImageURLEntity> jacketURL = new ArrayList<>();
    //トラックID
    private int id;
    //トラック名
    private String title;
    //トラック名(カナ)
    private String titleKana;
    //アーティスト名
    private String artist;
    //アーティスト名(カナ)
    private String artistKana;
    //アルバム
    private String album;
    //アルバム(カナ)
    private String albumKana;
    //時間
    private String duration;
    //ハッシュ値
    private String hash;
    //サイズ
    private int size;

    /**
     * All values come straight from the row, with no conversion or defaults, so any nulls in the
     * row carry through unchanged.
     */
    public CDTrackInfoEntity(DBTrackModel dbTrackModel) {
        id = dbTrackModel.getId();
        title = dbTrackModel.getTitle();
        titleKana = dbTrackModel.getTitleKana();
        artist = dbTrackModel.getArtist();
        artistKana = dbTrackModel.getArtistKana();
        album = dbTrackModel.getAlbum();
        albumKana = dbTrackModel.getAlbumKana();
        duration = dbTrackModel.getDuration();
        hash = dbTrackModel.getHash();
        size = dbTrackModel.getSize();

        // Jacket entries are added in the order L, M, S, so index 0 is the large image. Unlike
        // content thumbnails, each entry's type is taken from the row's text column for that size
        // rather than a fixed letter.
        APIImageURLEntity entity = new APIImageURLEntity();
        entity.setId(dbTrackModel.getImageJacketLId());
        entity.setType(dbTrackModel.getImageJacketLText());
        jacketURL.add(entity);
        APIImageURLEntity entity1 = new APIImageURLEntity();
        entity1.setId(dbTrackModel.getImageJacketMId());
        entity1.setType(dbTrackModel.getImageJacketMText());
        jacketURL.add(entity1);
        APIImageURLEntity entity2 = new APIImageURLEntity();
        entity2.setId(dbTrackModel.getImageJacketSId());
        entity2.setType(dbTrackModel.getImageJacketSText());
        jacketURL.add(entity2);
    }

    public List<APIImageURLEntity> getJacketURL() {
        return jacketURL;
    }

    public void setJacketURL(List<APIImageURLEntity> jacketURL) {
        this.jacketURL = jacketURL;
    }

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

    public String getTitleKana() {
        return titleKana;
    }

    public void setTitleKana(String titleKana) {
        this.titleKana = titleKana;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtistKana() {
        return artistKana;
    }

    public void setArtistKana(String artistKana) {
        this.artistKana = artistKana;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumKana() {
        return albumKana;
    }

    public void setAlbumKana(String albumKana) {
        this.albumKana = albumKana;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
