package jp.co.welnono.ulizaplayer;

/**
 * A content fragment that handles the back key itself (e.g. a web view's history) before the
 * activity does.
 */
public interface BackActionInterface {

    /**
     * @return true when {@link #doBack()} has something to go back to
     */
    boolean canBack();

    void doBack();
}
