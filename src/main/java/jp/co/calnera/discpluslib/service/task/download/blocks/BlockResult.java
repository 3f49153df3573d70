/*
 * Outcome of a block phase: a status that starts as UNKOWN, plus an error code that starts as an
 * empty string.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

/**
 * ブロック実行結果
 */
public class BlockResult {

    private Status result = Status.UNKOWN;
    private String errorCode = "";

    /** 成功 */
    public void ok() {
        this.result = Status.SUCCESS;
    }

    /** スキップ */
    public void skipp() {
        this.result = Status.SKIPP;
    }

    /** 失敗 */
    public void ng() {
        this.result = Status.FAILRUE;
    }


    /** 結果判定 */
    public boolean isResult() {
        // True for SUCCESS or SKIPP, so a skipped step counts as acceptable; UNKOWN and FAILRUE
        // give false.
        return ( this.result == Status.SUCCESS || this.result == Status.SKIPP);
    }

    /** 結果判定（次処理へ） */
    public boolean isNext() {
        // Only SUCCESS; Block.execute uses this to decide whether to call the next phase.
        return this.result == Status.SUCCESS;
    }

    /** 結果判定（エラー処理へ） */
    public boolean isError() {
        return this.result == Status.FAILRUE;
    }


    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    enum Status {
        UNKOWN(0),
        SUCCESS(1),
        SKIPP(2),
        FAILRUE(3);
        private int id;

        private Status(int id) {
            this.id = id;
        }
    }

}
