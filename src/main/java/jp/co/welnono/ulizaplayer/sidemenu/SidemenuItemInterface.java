package jp.co.welnono.ulizaplayer.sidemenu;

/**
 * One item of the side menu: its FontAwesome icon alias, the name shown in the menu, the title of
 * the page it opens and the URL that opens it.
 */
public interface SidemenuItemInterface {

    String getThumbnailAlias();

    String getDisplayName();

    String getUrl();

    String getTitle();
}
