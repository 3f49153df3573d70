/*
 * Holds one track entry: ID, size, hash, duration, and title, artist and album each with a Kana
 * string, plus a list of jacket images. Each JsonField annotation gives the JSON key, and the
 * mapper fills and reads the fields through the getters and setters.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * APIトラック情報Entityクラス
 *
 */
@JsonObject
public class APITrackInfoEntity {

    /**
     * int, so an absent or null ID reads as 0.
     */
    @JsonField(name = "ID")
    private int id;

    @JsonField(name = "Title")
    private String title;

    @JsonField(name = "TitleKana")
    private String titleKana;

    @JsonField(name = "Artist")
    private String artist;

    @JsonField(name = "ArtistKana")
    private String artistKana;

    @JsonField(name = "Album")
    private String album;

    @JsonField(name = "AlbumKana")
    private String albumKana;

    /**
     * Kept as the raw string from the JSON; not converted to a number or time here.
     */
    @JsonField(name = "Duration")
    private String duration;

    /**
     * Also int: absent or null reads as 0, and it is always written back.
     */
    @JsonField(name = "Size")
    private int size;

    @JsonField(name = "Hash")
    private String hash;

    /**
     * null when the key is absent or not an array; may hold null entries for null array elements,
     * which serialize drops.
     */
    @JsonField(name = "JacketURL")
    private List<APIImageURLEntity> jacketURL;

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

    public List<APIImageURLEntity> getJacketURL() {
        return jacketURL;
    }

    public void setJacketURL(List<APIImageURLEntity> jacketURL) {
        this.jacketURL = jacketURL;
    }
}
