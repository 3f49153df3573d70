/*
 * Abstract base for a package's detail data: subclasses fill the protected fields and supply the
 * two counts, and screens read everything through the getters. Nothing here assigns a field, so an
 * unset int reads 0 and an unset String reads null.
 */
package jp.co.calnera.discpluslib.entity.detailcontents;

/**
 * コンテンツ詳細情報の共通部分(API経由/DB経由)
 */
public abstract class ContentsDetailEntity {
    /** パッケージID */
    protected int id;
    /** タイトル */
    protected String title;
    /** 発売日 */
    protected String releaseDate;
    /** メーカーURL */
    protected String makerURL;
    /** アーティスト(音楽パッケージのみ) */
    protected String artist;
    /** 説明 */
    protected String description;
    /** 発売元 */
    protected String copyright;
    /** 収録数 */
    protected int musicCount;
    /** ジャケット画像ID */
    protected int jackageImgURL;
    /** バナー画像ID */
    protected int bannerImgURL;

    /**
     * コンテンツ数
     * @return int
     */
    public abstract int getCountContents();

    /**
     * 試聴数
     * @return int
     */
    public abstract int getCountAuditions();

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getMakerURL() {
        return makerURL;
    }

    public String getArtist() {
        return artist;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 発売元(詳細画面の発売元欄に表示する値)
     * @return String
     */
    public String getCopyright() {
        return copyright;
    }

    public int getMusicCount() {
        return musicCount;
    }

    /**
     * Returns the stored image ID as an int, not a URL string; it stays 0 when the subclass never
     * set it.
     */
    public int getJackageImgURL() {
        return jackageImgURL;
    }

    public int getBannerImgURL() {
        return bannerImgURL;
    }

    /**
     * 音楽パッケージかどうか(アーティストがあれば音楽、なければ動画)
     * @return boolean
     */
    public boolean isMusicPackage() {
        // Only null means no artist: an empty string still counts as a music package, so a movie
        // package must leave artist null.
        return artist != null;
    }
}
