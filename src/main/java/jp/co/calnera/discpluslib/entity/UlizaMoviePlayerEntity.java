/*
 * Carries what the movie player needs for one content item. The id is fixed at construction. The
 * title, hash, file name without extension and path to the MPEG-DASH mpd manifest are set
 * afterwards and stay null until then.
 */
package jp.co.calnera.discpluslib.entity;

/**
 * 動画プレイヤーで再生する動画の情報
 */
public class UlizaMoviePlayerEntity {

    private int id;                     // コンテンツID
    private String documentTitle;       // タイトル
    private String hash;                // ハッシュ値
    private String fileName;            // ファイル名(拡張子なし)
    private String documentPath;        // mpdファイルのパス

    public UlizaMoviePlayerEntity(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }
}
