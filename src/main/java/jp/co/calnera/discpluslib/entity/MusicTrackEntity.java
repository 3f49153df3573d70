/*
 * Describes one track for the music player. The track id and content id are fixed at construction.
 * Setters fill in the play order, the text metadata, the length in seconds, and the jacket image
 * id and URI in a large and a small size. Int fields stay 0 and strings stay null until set. Being
 * Serializable, a whole track can be put into an Intent extra or a Bundle.
 */
package jp.co.calnera.discpluslib.entity;

import java.io.Serializable;

/**
 * 音楽プレイヤーで再生するトラック情報
 */
public class MusicTrackEntity implements Serializable {

    private int id;                     // トラックID
    private int contentsId;             // コンテンツID
    /**
     * Position in the play sequence; every track reads 0 until setIndex runs.
     */
    private int index;                  // 再生順
    private String title;               // タイトル
    private String subTitle;            // サブタイトル(アルバム/アーティスト)
    private String artist;              // アーティスト
    private String album;               // アルバム
    /**
     * Whole seconds, so a track of 3 minutes 25 seconds stores 205.
     */
    private int durationSeconde;        // 再生時間(秒)
    /**
     * Each jacket size has both an id and a URI; the two fields are set independently, and neither
     * setter fills the other.
     */
    private int imageJacketId;          // ジャケット画像ID
    private String imageURI;            // ジャケット画像URI
    private int imageJacketMiniId;      // ジャケット小画像ID
    private String imageMiniURI;        // ジャケット小画像URI

    public MusicTrackEntity(int id, int contentsId) {
        this.id = id;
        this.contentsId = contentsId;
    }

    public int getId() {
        return id;
    }

    public int getContentsId() {
        return contentsId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getDurationSeconde() {
        return durationSeconde;
    }

    public void setDurationSeconde(int durationSeconde) {
        this.durationSeconde = durationSeconde;
    }

    public int getImageJacketId() {
        return imageJacketId;
    }

    public void setImageJacketId(int imageJacketId) {
        this.imageJacketId = imageJacketId;
    }

    public String getImageURI() {
        return imageURI;
    }

    public void setImageURI(String imageURI) {
        this.imageURI = imageURI;
    }

    public int getImageJacketMiniId() {
        return imageJacketMiniId;
    }

    public void setImageJacketMiniId(int imageJacketMiniId) {
        this.imageJacketMiniId = imageJacketMiniId;
    }

    public String getImageMiniURI() {
        return imageMiniURI;
    }

    public void setImageMiniURI(String imageMiniURI) {
        this.imageMiniURI = imageMiniURI;
    }
}
