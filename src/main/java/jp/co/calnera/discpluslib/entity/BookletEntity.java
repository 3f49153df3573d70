/*
 * Carries what the PDF booklet viewer needs for one content item. The id is fixed at construction.
 * The title, display direction, right-binding flag and PDF path are each set separately
 * afterwards. Until those setters run, the strings are null and reverse is false.
 */
package jp.co.calnera.discpluslib.entity;

/**
 * ブックレット(PDF)表示用の情報
 */
public class BookletEntity {

    private int id;                     // コンテンツID
    private String documentTitle;       // タイトル
    private String display;             // 表示方向(Left/Right)
    private boolean reverse;            // 右綴じ
    private String documentPath;        // PDFファイルのパス

    public BookletEntity(int id) {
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

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }
}
