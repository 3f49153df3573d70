/*
 * Shared width values for the tablet detail, list item, music player and mini-bar control layouts.
 */
package jp.co.calnera.discplus.config;

public class LayoutConstant {
    public static final float DETAIL_TABLET_WIDTH = 580f;
    public static final int LIST_ITEM_WIDTH = 540;
    public static final int MUSIC_PLAYER_TABLET_WIDTH = 400;
    public static final int MUSIC_MINI_BAR_CONTROL_WIDTH = 120;
}
