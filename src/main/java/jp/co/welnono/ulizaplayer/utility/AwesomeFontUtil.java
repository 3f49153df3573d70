/*
 * Shows Font Awesome icons in Android TextViews by turning a CSS-style alias such as "fa-play"
 * into the single character that the icon font draws for it. A static table maps each alias to a
 * code point, and several aliases share one code point. The table is filled once when the class is
 * initialized. Each instance loads the icon typeface from the app's assets in its constructor and
 * keeps the Context so lookups can read a fallback alias from string resources. writeThumb is the
 * only public method: it applies the typeface to a view, then sets the text built by the private
 * get, which falls back to the resource-named alias when the given alias is empty or unknown.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.welnono.ulizaplayer.R;

/**
 * Awesome fontの呼び出し機能を提供します.
 */
public class AwesomeFontUtil
{
    /**
     * Being static final with a constant initializer, this is a compile-time constant. Classes
     * that read it copy 4.1f into their own bytecode when they are compiled, so changing it here
     * only reaches them after they are recompiled.
     */
    public static final float VERSION = 4.1f;

    /**
     * Alias-to-code-point table shared by every instance and by any outside code, since the field
     * is public and the HashMap is mutable. get reads it on every lookup, so entries added from
     * elsewhere become usable aliases too. Keys carry the "fa-" prefix; values are boxed ints that
     * get unboxes and casts to char. After class initialization this class only reads the map.
     */
    public static final Map<String, Integer> sAwesomeFontMap = new HashMap<String, Integer>();

    /**
     * FontAwesomeライブラリのカタログに記載されているフォントの対応表です.
     */
    static
    {
        // The static block runs once, when the class is first initialized and before any
        // constructor, so the table is full before get can read it. Every value lies between
        // 0xf001 and 0xf1e2, inside the Unicode Private Use Area (U+E000 to U+F8FF). Each
        // therefore fits in one Java char and shows the intended shape only in a font that defines
        // it, here the bundled icon typeface.
        sAwesomeFontMap.put("fa-music", 0xf001);
        sAwesomeFontMap.put("fa-search", 0xf002);
        sAwesomeFontMap.put("fa-envelope-o", 0xf003);
        sAwesomeFontMap.put("fa-heart", 0xf004);
        sAwesomeFontMap.put("fa-star", 0xf005);
        sAwesomeFontMap.put("fa-star-o", 0xf006);
        sAwesomeFontMap.put("fa-user", 0xf007);
        sAwesomeFontMap.put("fa-film", 0xf008);
        sAwesomeFontMap.put("fa-th-large", 0xf009);
        sAwesomeFontMap.put("fa-th", 0xf00a);
        sAwesomeFontMap.put("fa-th-list", 0xf00b);
        sAwesomeFontMap.put("fa-check", 0xf00c);
        sAwesomeFontMap.put("fa-times", 0xf00d);
        sAwesomeFontMap.put("fa-search-plus", 0xf00e);
        sAwesomeFontMap.put("fa-search-minus", 0xf010);
        sAwesomeFontMap.put("fa-power-off", 0xf011);
        sAwesomeFontMap.put("fa-signal", 0xf012);
        sAwesomeFontMap.put("fa-gear", 0xf013);
        // This alias repeats the previous key's code, 0xf013, so both names yield the same glyph.
        // Because values repeat like this throughout the table, it cannot be inverted to find one
        // alias for a given code.
        sAwesomeFontMap.put("fa-cog", 0xf013);
        sAwesomeFontMap.put("fa-trash-o", 0xf014);
        sAwesomeFontMap.put("fa-home", 0xf015);
        sAwesomeFontMap.put("fa-file-o", 0xf016);
        sAwesomeFontMap.put("fa-clock-o", 0xf017);
        sAwesomeFontMap.put("fa-road", 0xf018);
        sAwesomeFontMap.put("fa-download", 0xf019);
        sAwesomeFontMap.put("fa-arrow-circle-o-down", 0xf01a);
        sAwesomeFontMap.put("fa-arrow-circle-o-up", 0xf01b);
        sAwesomeFontMap.put("fa-inbox", 0xf01c);
        sAwesomeFontMap.put("fa-play-circle-o", 0xf01d);
        sAwesomeFontMap.put("fa-rotate-right", 0xf01e);
        sAwesomeFontMap.put("fa-repeat", 0xf01e);
        sAwesomeFontMap.put("fa-refresh", 0xf021);
        sAwesomeFontMap.put("fa-list-alt", 0xf022);
        sAwesomeFontMap.put("fa-lock", 0xf023);
        sAwesomeFontMap.put("fa-flag", 0xf024);
        sAwesomeFontMap.put("fa-headphones", 0xf025);
        sAwesomeFontMap.put("fa-volume-off", 0xf026);
        sAwesomeFontMap.put("fa-volume-down", 0xf027);
        sAwesomeFontMap.put("fa-volume-up", 0xf028);
        sAwesomeFontMap.put("fa-qrcode", 0xf029);
        sAwesomeFontMap.put("fa-barcode", 0xf02a);
        sAwesomeFontMap.put("fa-tag", 0xf02b);
        sAwesomeFontMap.put("fa-tags", 0xf02c);
        sAwesomeFontMap.put("fa-book", 0xf02d);
        sAwesomeFontMap.put("fa-bookmark", 0xf02e);
        sAwesomeFontMap.put("fa-print", 0xf02f);
        sAwesomeFontMap.put("fa-camera", 0xf030);
        sAwesomeFontMap.put("fa-font", 0xf031);
        sAwesomeFontMap.put("fa-bold", 0xf032);
        sAwesomeFontMap.put("fa-italic", 0xf033);
        sAwesomeFontMap.put("fa-text-height", 0xf034);
        sAwesomeFontMap.put("fa-text-width", 0xf035);
        sAwesomeFontMap.put("fa-align-left", 0xf036);
        sAwesomeFontMap.put("fa-align-center", 0xf037);
        sAwesomeFontMap.put("fa-align-right", 0xf038);
        sAwesomeFontMap.put("fa-align-justify", 0xf039);
        sAwesomeFontMap.put("fa-list", 0xf03a);
        sAwesomeFontMap.put("fa-dedent", 0xf03b);
        // Paired alias: "fa-dedent" and "fa-outdent" both resolve to 0xf03b, so callers may use
        // either name.
        sAwesomeFontMap.put("fa-outdent", 0xf03b);
        sAwesomeFontMap.put("fa-indent", 0xf03c);
        sAwesomeFontMap.put("fa-video-camera", 0xf03d);
        sAwesomeFontMap.put("fa-photo", 0xf03e);
        sAwesomeFontMap.put("fa-image", 0xf03e);
        // Third name for 0xf03e. The three preceding and current keys all give the same character
        // when passed to writeThumb.
        sAwesomeFontMap.put("fa-picture-o", 0xf03e);
        sAwesomeFontMap.put("fa-pencil", 0xf040);
        sAwesomeFontMap.put("fa-map-marker", 0xf041);
        sAwesomeFontMap.put("fa-adjust", 0xf042);
        sAwesomeFontMap.put("fa-tint", 0xf043);
        sAwesomeFontMap.put("fa-edit", 0xf044);
        sAwesomeFontMap.put("fa-pencil-square-o", 0xf044);
        sAwesomeFontMap.put("fa-share-square-o", 0xf045);
        sAwesomeFontMap.put("fa-check-square-o", 0xf046);
        sAwesomeFontMap.put("fa-arrows", 0xf047);
        sAwesomeFontMap.put("fa-step-backward", 0xf048);
        sAwesomeFontMap.put("fa-fast-backward", 0xf049);
        sAwesomeFontMap.put("fa-backward", 0xf04a);
        sAwesomeFontMap.put("fa-play", 0xf04b);
        sAwesomeFontMap.put("fa-pause", 0xf04c);
        sAwesomeFontMap.put("fa-stop", 0xf04d);
        sAwesomeFontMap.put("fa-forward", 0xf04e);
        sAwesomeFontMap.put("fa-fast-forward", 0xf050);
        sAwesomeFontMap.put("fa-step-forward", 0xf051);
        sAwesomeFontMap.put("fa-eject", 0xf052);
        sAwesomeFontMap.put("fa-chevron-left", 0xf053);
        sAwesomeFontMap.put("fa-chevron-right", 0xf054);
        sAwesomeFontMap.put("fa-plus-circle", 0xf055);
        sAwesomeFontMap.put("fa-minus-circle", 0xf056);
        sAwesomeFontMap.put("fa-times-circle", 0xf057);
        sAwesomeFontMap.put("fa-check-circle", 0xf058);
        sAwesomeFontMap.put("fa-question-circle", 0xf059);
        sAwesomeFontMap.put("fa-info-circle", 0xf05a);
        sAwesomeFontMap.put("fa-crosshairs", 0xf05b);
        sAwesomeFontMap.put("fa-times-circle-o", 0xf05c);
        sAwesomeFontMap.put("fa-check-circle-o", 0xf05d);
        sAwesomeFontMap.put("fa-ban", 0xf05e);
        sAwesomeFontMap.put("fa-arrow-left", 0xf060);
        sAwesomeFontMap.put("fa-arrow-right", 0xf061);
        sAwesomeFontMap.put("fa-arrow-up", 0xf062);
        sAwesomeFontMap.put("fa-arrow-down", 0xf063);
        sAwesomeFontMap.put("fa-mail-forward", 0xf064);
        sAwesomeFontMap.put("fa-share", 0xf064);
        sAwesomeFontMap.put("fa-expand", 0xf065);
        sAwesomeFontMap.put("fa-compress", 0xf066);
        sAwesomeFontMap.put("fa-plus", 0xf067);
        sAwesomeFontMap.put("fa-minus", 0xf068);
        sAwesomeFontMap.put("fa-asterisk", 0xf069);
        sAwesomeFontMap.put("fa-exclamation-circle", 0xf06a);
        sAwesomeFontMap.put("fa-gift", 0xf06b);
        sAwesomeFontMap.put("fa-leaf", 0xf06c);
        sAwesomeFontMap.put("fa-fire", 0xf06d);
        sAwesomeFontMap.put("fa-eye", 0xf06e);
        sAwesomeFontMap.put("fa-eye-slash", 0xf070);
        sAwesomeFontMap.put("fa-warning", 0xf071);
        sAwesomeFontMap.put("fa-exclamation-triangle", 0xf071);
        sAwesomeFontMap.put("fa-plane", 0xf072);
        sAwesomeFontMap.put("fa-calendar", 0xf073);
        sAwesomeFontMap.put("fa-random", 0xf074);
        sAwesomeFontMap.put("fa-comment", 0xf075);
        sAwesomeFontMap.put("fa-magnet", 0xf076);
        sAwesomeFontMap.put("fa-chevron-up", 0xf077);
        sAwesomeFontMap.put("fa-chevron-down", 0xf078);
        sAwesomeFontMap.put("fa-retweet", 0xf079);
        sAwesomeFontMap.put("fa-shopping-cart", 0xf07a);
        sAwesomeFontMap.put("fa-folder", 0xf07b);
        sAwesomeFontMap.put("fa-folder-open", 0xf07c);
        sAwesomeFontMap.put("fa-arrows-v", 0xf07d);
        sAwesomeFontMap.put("fa-arrows-h", 0xf07e);
        sAwesomeFontMap.put("fa-bar-chart-o", 0xf080);
        sAwesomeFontMap.put("fa-twitter-square", 0xf081);
        sAwesomeFontMap.put("fa-facebook-square", 0xf082);
        sAwesomeFontMap.put("fa-camera-retro", 0xf083);
        sAwesomeFontMap.put("fa-key", 0xf084);
        sAwesomeFontMap.put("fa-gears", 0xf085);
        sAwesomeFontMap.put("fa-cogs", 0xf085);
        sAwesomeFontMap.put("fa-comments", 0xf086);
        sAwesomeFontMap.put("fa-thumbs-o-up", 0xf087);
        sAwesomeFontMap.put("fa-thumbs-o-down", 0xf088);
        sAwesomeFontMap.put("fa-star-half", 0xf089);
        sAwesomeFontMap.put("fa-heart-o", 0xf08a);
        sAwesomeFontMap.put("fa-sign-out", 0xf08b);
        sAwesomeFontMap.put("fa-linkedin-square", 0xf08c);
        sAwesomeFontMap.put("fa-thumb-tack", 0xf08d);
        sAwesomeFontMap.put("fa-external-link", 0xf08e);
        sAwesomeFontMap.put("fa-sign-in", 0xf090);
        sAwesomeFontMap.put("fa-trophy", 0xf091);
        sAwesomeFontMap.put("fa-github-square", 0xf092);
        sAwesomeFontMap.put("fa-upload", 0xf093);
        sAwesomeFontMap.put("fa-lemon-o", 0xf094);
        sAwesomeFontMap.put("fa-phone", 0xf095);
        sAwesomeFontMap.put("fa-square-o", 0xf096);
        sAwesomeFontMap.put("fa-bookmark-o", 0xf097);
        sAwesomeFontMap.put("fa-phone-square", 0xf098);
        sAwesomeFontMap.put("fa-twitter", 0xf099);
        sAwesomeFontMap.put("fa-facebook", 0xf09a);
        sAwesomeFontMap.put("fa-github", 0xf09b);
        sAwesomeFontMap.put("fa-unlock", 0xf09c);
        sAwesomeFontMap.put("fa-credit-card", 0xf09d);
        sAwesomeFontMap.put("fa-rss", 0xf09e);
        sAwesomeFontMap.put("fa-hdd-o", 0xf0a0);
        sAwesomeFontMap.put("fa-bullhorn", 0xf0a1);
        sAwesomeFontMap.put("fa-bell", 0xf0f3);
        sAwesomeFontMap.put("fa-certificate", 0xf0a3);
        sAwesomeFontMap.put("fa-hand-o-right", 0xf0a4);
        sAwesomeFontMap.put("fa-hand-o-left", 0xf0a5);
        sAwesomeFontMap.put("fa-hand-o-up", 0xf0a6);
        sAwesomeFontMap.put("fa-hand-o-down", 0xf0a7);
        sAwesomeFontMap.put("fa-arrow-circle-left", 0xf0a8);
        sAwesomeFontMap.put("fa-arrow-circle-right", 0xf0a9);
        sAwesomeFontMap.put("fa-arrow-circle-up", 0xf0aa);
        sAwesomeFontMap.put("fa-arrow-circle-down", 0xf0ab);
        sAwesomeFontMap.put("fa-globe", 0xf0ac);
        sAwesomeFontMap.put("fa-wrench", 0xf0ad);
        sAwesomeFontMap.put("fa-tasks", 0xf0ae);
        sAwesomeFontMap.put("fa-filter", 0xf0b0);
        sAwesomeFontMap.put("fa-briefcase", 0xf0b1);
        sAwesomeFontMap.put("fa-arrows-alt", 0xf0b2);
        sAwesomeFontMap.put("fa-group", 0xf0c0);
        // Shares 0xf0c0 with "fa-group", so removing one of the two keys leaves the other still
        // resolving.
        sAwesomeFontMap.put("fa-users", 0xf0c0);
        sAwesomeFontMap.put("fa-chain", 0xf0c1);
        sAwesomeFontMap.put("fa-link", 0xf0c1);
        sAwesomeFontMap.put("fa-cloud", 0xf0c2);
        sAwesomeFontMap.put("fa-flask", 0xf0c3);
        sAwesomeFontMap.put("fa-cut", 0xf0c4);
        sAwesomeFontMap.put("fa-scissors", 0xf0c4);
        sAwesomeFontMap.put("fa-copy", 0xf0c5);
        sAwesomeFontMap.put("fa-files-o", 0xf0c5);
        sAwesomeFontMap.put("fa-paperclip", 0xf0c6);
        sAwesomeFontMap.put("fa-save", 0xf0c7);
        sAwesomeFontMap.put("fa-floppy-o", 0xf0c7);
        sAwesomeFontMap.put("fa-square", 0xf0c8);
        sAwesomeFontMap.put("fa-navicon", 0xf0c9);
        sAwesomeFontMap.put("fa-reorder", 0xf0c9);
        sAwesomeFontMap.put("fa-bars", 0xf0c9);
        sAwesomeFontMap.put("fa-list-ul", 0xf0ca);
        sAwesomeFontMap.put("fa-list-ol", 0xf0cb);
        sAwesomeFontMap.put("fa-strikethrough", 0xf0cc);
        sAwesomeFontMap.put("fa-underline", 0xf0cd);
        sAwesomeFontMap.put("fa-table", 0xf0ce);
        sAwesomeFontMap.put("fa-magic", 0xf0d0);
        sAwesomeFontMap.put("fa-truck", 0xf0d1);
        sAwesomeFontMap.put("fa-pinterest", 0xf0d2);
        sAwesomeFontMap.put("fa-pinterest-square", 0xf0d3);
        sAwesomeFontMap.put("fa-google-plus-square", 0xf0d4);
        sAwesomeFontMap.put("fa-google-plus", 0xf0d5);
        sAwesomeFontMap.put("fa-money", 0xf0d6);
        sAwesomeFontMap.put("fa-caret-down", 0xf0d7);
        sAwesomeFontMap.put("fa-caret-up", 0xf0d8);
        sAwesomeFontMap.put("fa-caret-left", 0xf0d9);
        sAwesomeFontMap.put("fa-caret-right", 0xf0da);
        sAwesomeFontMap.put("fa-columns", 0xf0db);
        sAwesomeFontMap.put("fa-unsorted", 0xf0dc);
        sAwesomeFontMap.put("fa-sort", 0xf0dc);
        sAwesomeFontMap.put("fa-sort-down", 0xf0dd);
        sAwesomeFontMap.put("fa-sort-desc", 0xf0dd);
        sAwesomeFontMap.put("fa-sort-up", 0xf0de);
        sAwesomeFontMap.put("fa-sort-asc", 0xf0de);
        sAwesomeFontMap.put("fa-envelope", 0xf0e0);
        sAwesomeFontMap.put("fa-linkedin", 0xf0e1);
        sAwesomeFontMap.put("fa-rotate-left", 0xf0e2);
        sAwesomeFontMap.put("fa-undo", 0xf0e2);
        sAwesomeFontMap.put("fa-legal", 0xf0e3);
        sAwesomeFontMap.put("fa-gavel", 0xf0e3);
        sAwesomeFontMap.put("fa-dashboard", 0xf0e4);
        sAwesomeFontMap.put("fa-tachometer", 0xf0e4);
        sAwesomeFontMap.put("fa-comment-o", 0xf0e5);
        sAwesomeFontMap.put("fa-comments-o", 0xf0e6);
        sAwesomeFontMap.put("fa-flash", 0xf0e7);
        sAwesomeFontMap.put("fa-bolt", 0xf0e7);
        sAwesomeFontMap.put("fa-sitemap", 0xf0e8);
        sAwesomeFontMap.put("fa-umbrella", 0xf0e9);
        sAwesomeFontMap.put("fa-paste", 0xf0ea);
        sAwesomeFontMap.put("fa-clipboard", 0xf0ea);
        sAwesomeFontMap.put("fa-lightbulb-o", 0xf0eb);
        sAwesomeFontMap.put("fa-exchange", 0xf0ec);
        sAwesomeFontMap.put("fa-cloud-download", 0xf0ed);
        sAwesomeFontMap.put("fa-cloud-upload", 0xf0ee);
        sAwesomeFontMap.put("fa-user-md", 0xf0f0);
        sAwesomeFontMap.put("fa-stethoscope", 0xf0f1);
        sAwesomeFontMap.put("fa-suitcase", 0xf0f2);
        sAwesomeFontMap.put("fa-bell-o", 0xf0a2);
        sAwesomeFontMap.put("fa-coffee", 0xf0f4);
        sAwesomeFontMap.put("fa-cutlery", 0xf0f5);
        sAwesomeFontMap.put("fa-file-text-o", 0xf0f6);
        sAwesomeFontMap.put("fa-building-o", 0xf0f7);
        sAwesomeFontMap.put("fa-hospital-o", 0xf0f8);
        sAwesomeFontMap.put("fa-ambulance", 0xf0f9);
        sAwesomeFontMap.put("fa-medkit", 0xf0fa);
        sAwesomeFontMap.put("fa-fighter-jet", 0xf0fb);
        sAwesomeFontMap.put("fa-beer", 0xf0fc);
        sAwesomeFontMap.put("fa-h-square", 0xf0fd);
        sAwesomeFontMap.put("fa-plus-square", 0xf0fe);
        sAwesomeFontMap.put("fa-angle-double-left", 0xf100);
        sAwesomeFontMap.put("fa-angle-double-right", 0xf101);
        sAwesomeFontMap.put("fa-angle-double-up", 0xf102);
        sAwesomeFontMap.put("fa-angle-double-down", 0xf103);
        sAwesomeFontMap.put("fa-angle-left", 0xf104);
        sAwesomeFontMap.put("fa-angle-right", 0xf105);
        sAwesomeFontMap.put("fa-angle-up", 0xf106);
        sAwesomeFontMap.put("fa-angle-down", 0xf107);
        sAwesomeFontMap.put("fa-desktop", 0xf108);
        sAwesomeFontMap.put("fa-laptop", 0xf109);
        sAwesomeFontMap.put("fa-tablet", 0xf10a);
        sAwesomeFontMap.put("fa-mobile-phone", 0xf10b);
        sAwesomeFontMap.put("fa-mobile", 0xf10b);
        sAwesomeFontMap.put("fa-circle-o", 0xf10c);
        sAwesomeFontMap.put("fa-quote-left", 0xf10d);
        sAwesomeFontMap.put("fa-quote-right", 0xf10e);
        sAwesomeFontMap.put("fa-spinner", 0xf110);
        sAwesomeFontMap.put("fa-circle", 0xf111);
        sAwesomeFontMap.put("fa-mail-reply", 0xf112);
        sAwesomeFontMap.put("fa-reply", 0xf112);
        sAwesomeFontMap.put("fa-github-alt", 0xf113);
        sAwesomeFontMap.put("fa-folder-o", 0xf114);
        sAwesomeFontMap.put("fa-folder-open-o", 0xf115);
        sAwesomeFontMap.put("fa-smile-o", 0xf118);
        sAwesomeFontMap.put("fa-frown-o", 0xf119);
        sAwesomeFontMap.put("fa-meh-o", 0xf11a);
        sAwesomeFontMap.put("fa-gamepad", 0xf11b);
        sAwesomeFontMap.put("fa-keyboard-o", 0xf11c);
        sAwesomeFontMap.put("fa-flag-o", 0xf11d);
        sAwesomeFontMap.put("fa-flag-checkered", 0xf11e);
        sAwesomeFontMap.put("fa-terminal", 0xf120);
        sAwesomeFontMap.put("fa-code", 0xf121);
        sAwesomeFontMap.put("fa-mail-reply-all", 0xf122);
        sAwesomeFontMap.put("fa-reply-all", 0xf122);
        sAwesomeFontMap.put("fa-star-half-empty", 0xf123);
        sAwesomeFontMap.put("fa-star-half-full", 0xf123);
        // Last of three keys mapped to 0xf123; any of "fa-star-half-empty", "fa-star-half-full" or
        // "fa-star-half-o" produces the same one-character string.
        sAwesomeFontMap.put("fa-star-half-o", 0xf123);
        sAwesomeFontMap.put("fa-location-arrow", 0xf124);
        sAwesomeFontMap.put("fa-crop", 0xf125);
        sAwesomeFontMap.put("fa-code-fork", 0xf126);
        sAwesomeFontMap.put("fa-unlink", 0xf127);
        sAwesomeFontMap.put("fa-chain-broken", 0xf127);
        sAwesomeFontMap.put("fa-question", 0xf128);
        sAwesomeFontMap.put("fa-info", 0xf129);
        sAwesomeFontMap.put("fa-exclamation", 0xf12a);
        sAwesomeFontMap.put("fa-superscript", 0xf12b);
        sAwesomeFontMap.put("fa-subscript", 0xf12c);
        sAwesomeFontMap.put("fa-eraser", 0xf12d);
        sAwesomeFontMap.put("fa-puzzle-piece", 0xf12e);
        sAwesomeFontMap.put("fa-microphone", 0xf130);
        sAwesomeFontMap.put("fa-microphone-slash", 0xf131);
        sAwesomeFontMap.put("fa-shield", 0xf132);
        sAwesomeFontMap.put("fa-calendar-o", 0xf133);
        sAwesomeFontMap.put("fa-fire-extinguisher", 0xf134);
        sAwesomeFontMap.put("fa-rocket", 0xf135);
        sAwesomeFontMap.put("fa-maxcdn", 0xf136);
        sAwesomeFontMap.put("fa-chevron-circle-left", 0xf137);
        sAwesomeFontMap.put("fa-chevron-circle-right", 0xf138);
        sAwesomeFontMap.put("fa-chevron-circle-up", 0xf139);
        sAwesomeFontMap.put("fa-chevron-circle-down", 0xf13a);
        sAwesomeFontMap.put("fa-html5", 0xf13b);
        sAwesomeFontMap.put("fa-css3", 0xf13c);
        sAwesomeFontMap.put("fa-anchor", 0xf13d);
        sAwesomeFontMap.put("fa-unlock-alt", 0xf13e);
        sAwesomeFontMap.put("fa-bullseye", 0xf140);
        sAwesomeFontMap.put("fa-ellipsis-h", 0xf141);
        sAwesomeFontMap.put("fa-ellipsis-v", 0xf142);
        sAwesomeFontMap.put("fa-rss-square", 0xf143);
        sAwesomeFontMap.put("fa-play-circle", 0xf144);
        sAwesomeFontMap.put("fa-ticket", 0xf145);
        sAwesomeFontMap.put("fa-minus-square", 0xf146);
        sAwesomeFontMap.put("fa-minus-square-o", 0xf147);
        sAwesomeFontMap.put("fa-level-up", 0xf148);
        sAwesomeFontMap.put("fa-level-down", 0xf149);
        sAwesomeFontMap.put("fa-check-square", 0xf14a);
        sAwesomeFontMap.put("fa-pencil-square", 0xf14b);
        sAwesomeFontMap.put("fa-external-link-square", 0xf14c);
        sAwesomeFontMap.put("fa-share-square", 0xf14d);
        sAwesomeFontMap.put("fa-compass", 0xf14e);
        sAwesomeFontMap.put("fa-toggle-down", 0xf150);
        sAwesomeFontMap.put("fa-caret-square-o-down", 0xf150);
        sAwesomeFontMap.put("fa-toggle-up", 0xf151);
        sAwesomeFontMap.put("fa-caret-square-o-up", 0xf151);
        sAwesomeFontMap.put("fa-toggle-right", 0xf152);
        sAwesomeFontMap.put("fa-caret-square-o-right", 0xf152);
        sAwesomeFontMap.put("fa-euro", 0xf153);
        sAwesomeFontMap.put("fa-eur", 0xf153);
        sAwesomeFontMap.put("fa-gbp", 0xf154);
        sAwesomeFontMap.put("fa-dollar", 0xf155);
        sAwesomeFontMap.put("fa-usd", 0xf155);
        sAwesomeFontMap.put("fa-rupee", 0xf156);
        sAwesomeFontMap.put("fa-inr", 0xf156);
        sAwesomeFontMap.put("fa-cny", 0xf157);
        sAwesomeFontMap.put("fa-rmb", 0xf157);
        sAwesomeFontMap.put("fa-yen", 0xf157);
        // Fourth key for 0xf157, after "fa-cny", "fa-rmb" and "fa-yen". Looking up any of these
        // four returns the character U+F157.
        sAwesomeFontMap.put("fa-jpy", 0xf157);
        sAwesomeFontMap.put("fa-ruble", 0xf158);
        sAwesomeFontMap.put("fa-rouble", 0xf158);
        sAwesomeFontMap.put("fa-rub", 0xf158);
        sAwesomeFontMap.put("fa-won", 0xf159);
        sAwesomeFontMap.put("fa-krw", 0xf159);
        sAwesomeFontMap.put("fa-bitcoin", 0xf15a);
        sAwesomeFontMap.put("fa-btc", 0xf15a);
        sAwesomeFontMap.put("fa-file", 0xf15b);
        sAwesomeFontMap.put("fa-file-text", 0xf15c);
        sAwesomeFontMap.put("fa-sort-alpha-asc", 0xf15d);
        sAwesomeFontMap.put("fa-sort-alpha-desc", 0xf15e);
        sAwesomeFontMap.put("fa-sort-amount-asc", 0xf160);
        sAwesomeFontMap.put("fa-sort-amount-desc", 0xf161);
        sAwesomeFontMap.put("fa-sort-numeric-asc", 0xf162);
        sAwesomeFontMap.put("fa-sort-numeric-desc", 0xf163);
        sAwesomeFontMap.put("fa-thumbs-up", 0xf164);
        sAwesomeFontMap.put("fa-thumbs-down", 0xf165);
        sAwesomeFontMap.put("fa-youtube-square", 0xf166);
        sAwesomeFontMap.put("fa-youtube", 0xf167);
        sAwesomeFontMap.put("fa-xing", 0xf168);
        sAwesomeFontMap.put("fa-xing-square", 0xf169);
        sAwesomeFontMap.put("fa-youtube-play", 0xf16a);
        sAwesomeFontMap.put("fa-dropbox", 0xf16b);
        sAwesomeFontMap.put("fa-stack-overflow", 0xf16c);
        sAwesomeFontMap.put("fa-instagram", 0xf16d);
        sAwesomeFontMap.put("fa-flickr", 0xf16e);
        sAwesomeFontMap.put("fa-adn", 0xf170);
        sAwesomeFontMap.put("fa-bitbucket", 0xf171);
        sAwesomeFontMap.put("fa-bitbucket-square", 0xf172);
        sAwesomeFontMap.put("fa-tumblr", 0xf173);
        sAwesomeFontMap.put("fa-tumblr-square", 0xf174);
        sAwesomeFontMap.put("fa-long-arrow-down", 0xf175);
        sAwesomeFontMap.put("fa-long-arrow-up", 0xf176);
        sAwesomeFontMap.put("fa-long-arrow-left", 0xf177);
        sAwesomeFontMap.put("fa-long-arrow-right", 0xf178);
        sAwesomeFontMap.put("fa-apple", 0xf179);
        sAwesomeFontMap.put("fa-windows", 0xf17a);
        sAwesomeFontMap.put("fa-android", 0xf17b);
        sAwesomeFontMap.put("fa-linux", 0xf17c);
        sAwesomeFontMap.put("fa-dribbble", 0xf17d);
        sAwesomeFontMap.put("fa-skype", 0xf17e);
        sAwesomeFontMap.put("fa-foursquare", 0xf180);
        sAwesomeFontMap.put("fa-trello", 0xf181);
        sAwesomeFontMap.put("fa-female", 0xf182);
        sAwesomeFontMap.put("fa-male", 0xf183);
        sAwesomeFontMap.put("fa-gittip", 0xf184);
        sAwesomeFontMap.put("fa-sun-o", 0xf185);
        sAwesomeFontMap.put("fa-moon-o", 0xf186);
        sAwesomeFontMap.put("fa-archive", 0xf187);
        sAwesomeFontMap.put("fa-bug", 0xf188);
        sAwesomeFontMap.put("fa-vk", 0xf189);
        sAwesomeFontMap.put("fa-weibo", 0xf18a);
        sAwesomeFontMap.put("fa-renren", 0xf18b);
        sAwesomeFontMap.put("fa-pagelines", 0xf18c);
        sAwesomeFontMap.put("fa-stack-exchange", 0xf18d);
        sAwesomeFontMap.put("fa-arrow-circle-o-right", 0xf18e);
        sAwesomeFontMap.put("fa-arrow-circle-o-left", 0xf190);
        sAwesomeFontMap.put("fa-toggle-left", 0xf191);
        sAwesomeFontMap.put("fa-caret-square-o-left", 0xf191);
        sAwesomeFontMap.put("fa-dot-circle-o", 0xf192);
        sAwesomeFontMap.put("fa-wheelchair", 0xf193);
        sAwesomeFontMap.put("fa-vimeo-square", 0xf194);
        sAwesomeFontMap.put("fa-turkish-lira", 0xf195);
        sAwesomeFontMap.put("fa-try", 0xf195);
        sAwesomeFontMap.put("fa-plus-square-o", 0xf196);
        sAwesomeFontMap.put("fa-space-shuttle", 0xf197);
        sAwesomeFontMap.put("fa-slack", 0xf198);
        sAwesomeFontMap.put("fa-envelope-square", 0xf199);
        sAwesomeFontMap.put("fa-wordpress", 0xf19a);
        sAwesomeFontMap.put("fa-openid", 0xf19b);
        sAwesomeFontMap.put("fa-institution", 0xf19c);
        sAwesomeFontMap.put("fa-bank", 0xf19c);
        // Three aliases map to 0xf19c; get treats them identically since it only reads the value.
        sAwesomeFontMap.put("fa-university", 0xf19c);
        sAwesomeFontMap.put("fa-mortar-board", 0xf19d);
        sAwesomeFontMap.put("fa-graduation-cap", 0xf19d);
        sAwesomeFontMap.put("fa-yahoo", 0xf19e);
        sAwesomeFontMap.put("fa-google", 0xf1a0);
        sAwesomeFontMap.put("fa-reddit", 0xf1a1);
        sAwesomeFontMap.put("fa-reddit-square", 0xf1a2);
        sAwesomeFontMap.put("fa-stumbleupon-circle", 0xf1a3);
        sAwesomeFontMap.put("fa-stumbleupon", 0xf1a4);
        sAwesomeFontMap.put("fa-delicious", 0xf1a5);
        sAwesomeFontMap.put("fa-digg", 0xf1a6);
        sAwesomeFontMap.put("fa-pied-piper-square", 0xf1a7);
        sAwesomeFontMap.put("fa-pied-piper", 0xf1a7);
        sAwesomeFontMap.put("fa-pied-piper-alt", 0xf1a8);
        sAwesomeFontMap.put("fa-drupal", 0xf1a9);
        sAwesomeFontMap.put("fa-joomla", 0xf1aa);
        sAwesomeFontMap.put("fa-language", 0xf1ab);
        sAwesomeFontMap.put("fa-fax", 0xf1ac);
        sAwesomeFontMap.put("fa-building", 0xf1ad);
        sAwesomeFontMap.put("fa-child", 0xf1ae);
        sAwesomeFontMap.put("fa-paw", 0xf1b0);
        sAwesomeFontMap.put("fa-spoon", 0xf1b1);
        sAwesomeFontMap.put("fa-cube", 0xf1b2);
        sAwesomeFontMap.put("fa-cubes", 0xf1b3);
        sAwesomeFontMap.put("fa-behance", 0xf1b4);
        sAwesomeFontMap.put("fa-behance-square", 0xf1b5);
        sAwesomeFontMap.put("fa-steam", 0xf1b6);
        sAwesomeFontMap.put("fa-steam-square", 0xf1b7);
        sAwesomeFontMap.put("fa-recycle", 0xf1b8);
        sAwesomeFontMap.put("fa-automobile", 0xf1b9);
        sAwesomeFontMap.put("fa-car", 0xf1b9);
        sAwesomeFontMap.put("fa-cab", 0xf1ba);
        sAwesomeFontMap.put("fa-taxi", 0xf1ba);
        sAwesomeFontMap.put("fa-tree", 0xf1bb);
        sAwesomeFontMap.put("fa-spotify", 0xf1bc);
        sAwesomeFontMap.put("fa-deviantart", 0xf1bd);
        sAwesomeFontMap.put("fa-soundcloud", 0xf1be);
        sAwesomeFontMap.put("fa-database", 0xf1c0);
        sAwesomeFontMap.put("fa-file-pdf-o", 0xf1c1);
        sAwesomeFontMap.put("fa-file-word-o", 0xf1c2);
        sAwesomeFontMap.put("fa-file-excel-o", 0xf1c3);
        sAwesomeFontMap.put("fa-file-powerpoint-o", 0xf1c4);
        sAwesomeFontMap.put("fa-file-photo-o", 0xf1c5);
        sAwesomeFontMap.put("fa-file-picture-o", 0xf1c5);
        sAwesomeFontMap.put("fa-file-image-o", 0xf1c5);
        sAwesomeFontMap.put("fa-file-zip-o", 0xf1c6);
        sAwesomeFontMap.put("fa-file-archive-o", 0xf1c6);
        sAwesomeFontMap.put("fa-file-sound-o", 0xf1c7);
        sAwesomeFontMap.put("fa-file-audio-o", 0xf1c7);
        sAwesomeFontMap.put("fa-file-movie-o", 0xf1c8);
        sAwesomeFontMap.put("fa-file-video-o", 0xf1c8);
        sAwesomeFontMap.put("fa-file-code-o", 0xf1c9);
        sAwesomeFontMap.put("fa-vine", 0xf1ca);
        sAwesomeFontMap.put("fa-codepen", 0xf1cb);
        sAwesomeFontMap.put("fa-jsfiddle", 0xf1cc);
        sAwesomeFontMap.put("fa-life-bouy", 0xf1cd);
        sAwesomeFontMap.put("fa-life-saver", 0xf1cd);
        sAwesomeFontMap.put("fa-support", 0xf1cd);
        // Fourth key sharing 0xf1cd. Renaming or deleting one of these leaves lookups by the other
        // three unchanged.
        sAwesomeFontMap.put("fa-life-ring", 0xf1cd);
        sAwesomeFontMap.put("fa-circle-o-notch", 0xf1ce);
        sAwesomeFontMap.put("fa-ra", 0xf1d0);
        sAwesomeFontMap.put("fa-rebel", 0xf1d0);
        sAwesomeFontMap.put("fa-ge", 0xf1d1);
        sAwesomeFontMap.put("fa-empire", 0xf1d1);
        sAwesomeFontMap.put("fa-git-square", 0xf1d2);
        sAwesomeFontMap.put("fa-git", 0xf1d3);
        sAwesomeFontMap.put("fa-hacker-news", 0xf1d4);
        sAwesomeFontMap.put("fa-tencent-weibo", 0xf1d5);
        sAwesomeFontMap.put("fa-qq", 0xf1d6);
        sAwesomeFontMap.put("fa-wechat", 0xf1d7);
        sAwesomeFontMap.put("fa-weixin", 0xf1d7);
        sAwesomeFontMap.put("fa-send", 0xf1d8);
        sAwesomeFontMap.put("fa-paper-plane", 0xf1d8);
        sAwesomeFontMap.put("fa-send-o", 0xf1d9);
        sAwesomeFontMap.put("fa-paper-plane-o", 0xf1d9);
        sAwesomeFontMap.put("fa-history", 0xf1da);
        sAwesomeFontMap.put("fa-circle-thin", 0xf1db);
        sAwesomeFontMap.put("fa-header", 0xf1dc);
        sAwesomeFontMap.put("fa-paragraph", 0xf1dd);
        sAwesomeFontMap.put("fa-sliders", 0xf1de);
        sAwesomeFontMap.put("fa-share-alt", 0xf1e0);
        sAwesomeFontMap.put("fa-share-alt-square", 0xf1e1);
        // Final entry and the highest code in the table, 0xf1e2; it is still below 0x10000, so the
        // char cast in get keeps it intact.
        sAwesomeFontMap.put("fa-bomb", 0xf1e2);
    }

    /**
     * Kept so get can resolve the fallback alias from string resources at lookup time rather than
     * at construction. Holding it keeps the passed Context reachable for as long as this instance
     * is.
     */
    private Context mContext;

    /**
     * Icon typeface loaded once per instance in the constructor and applied by writeThumb before
     * each text change. It is not reassigned after construction.
     */
    private Typeface mAwesomeFontFace;

    /**
     * Loads the typeface eagerly, so a missing or unreadable asset surfaces here.
     * Typeface.createFromAsset throws a RuntimeException in that case rather than returning null.
     * Each new instance repeats the load, so callers that write many icons can keep one instance.
     */
    public AwesomeFontUtil(Context context)
    {
        // Stored before the asset load; get later needs it for getString, and the next line needs
        // it for getAssets.
        mContext = context;
        // The name must match a file at the root of the app's assets exactly, including case and
        // extension. A null context fails here with NullPointerException on getAssets.
        mAwesomeFontFace = Typeface.createFromAsset(context.getAssets(), "FontAwesome.otf");
    }

    /**
     * 画面のテキストをAwesome fontに書き換えます.
     *
     * @param tv    設定先テキストビュー
     * @param alias 文字のエイリアス
     */
    public void writeThumb(TextView tv, String alias)
    {
        // A null view is ignored without error. No lookup runs in that case, so the fallback path
        // in get is only reached when there is a view to write to.
        if (tv != null)
        {
            // Both calls are needed. The string from get is one private-use character, which only
            // this typeface draws as the icon; in the view's previous font it would not show the
            // icon.
            tv.setTypeface(mAwesomeFontFace);
            tv.setText(get(alias));
        }
    }

    /**
     * エイリアスから変換文字コードを取得して文字列として返します.
     * エイリアスが存在しない場合はデフォルトの絵文字コードを返します.
     * エイリアスが未設定の場合もデフォルトの絵文字コードを返します.
     *
     * @param alias CSSのエイリアス
     * @return 変換済み文字コード
     */
    private String get (String alias)
    {
        // Assigned once on each branch; being final and uninitialized, the compiler checks that
        // both branches set it. The else branch requires the string resource
        // sidemenu_thumbnail_default to name a key of the table. If it does not, Map.get returns
        // null and intValue throws NullPointerException, so an unknown alias would crash instead
        // of falling back.
        final int code;
        // TextUtils.isEmpty catches null and "" first, so containsKey is only asked about
        // non-empty strings. Matching uses String.equals, so it is exact and case-sensitive:
        // "fa-play" is found, while "play", "FA-PLAY" or "fa-play " all take the fallback branch.
        if (!TextUtils.isEmpty(alias) && sAwesomeFontMap.containsKey(alias))
        {
            // The containsKey check guarantees a mapping exists, and every value put in the static
            // block is a non-null Integer. So intValue here only meets null if outside code has
            // stored a null value under this key.
            code = sAwesomeFontMap.get(alias).intValue();
        }
        else
        {
            // エイリアスが存在しない場合は、デフォルトの絵文字コードを返す
            code = sAwesomeFontMap.get(
                mContext.getString(R.string.sidemenu_thumbnail_default)).intValue();
        }

        // The cast keeps the low 16 bits of the code. Every code in the table is below 0x10000, so
        // 0xf001, for example, becomes the char U+F001 unchanged, and String.valueOf wraps it as a
        // one-character string. A code above 0xFFFF added to the map would instead be cut to its
        // low 16 bits and name a different character.
        return String.valueOf((char)code);
}
}
