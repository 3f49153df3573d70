/*
 * Builds a "javascript:" URL that defines placeholder JavaScript constructors, creates an `info`
 * object, assigns player state to it and then calls a named JavaScript function with `info`. Each
 * setter appends one or more statements to a single shared StringBuilder in call order, so if a
 * field is set twice, the later assignment wins when the script runs. Call setFunctionName before
 * build(), because build() returns null while the name is empty. Quoted string values pass through
 * escapeJs, while numbers and booleans are appended through Java string conversion.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;

public class OverlayWebViewJSBuilder {

    public static final String PLAY_EVENT = "play";
    public static final String STOP_EVENT = "stop";
    public static final String PAUSE_EVENT = "pause";
    public static final String AD_START_EVENT = "adstart";
    public static final String AD_STOP_EVENT = "adstop";
    public static final String COMPLETE_EVENT = "complete";
    public static final String SKIP_EVENT = "adskip";
    public static final String CONFIGURATION_CHANGED_EVENT = "orientationchange";
    public static final String APP_STATUS_CHANGED_EVENT = "appstatuschange";
    public static final String CUETONE = "cuetone";
    public static final String GET_PLAYER_INFO_EVENT = "getplayerinfo";
    private StringBuilder playerInfoStrBuilder;
    /**
     * The `var` declarations inside these constructors are function locals, so a new
     * UlizaPlayerInfo carries only the properties that the setters later assign to `info`.
     */
    private static final String PLAYER_INFO_CLASS_DEFINITION =
            "function VideoSize() {" +
                    "var width = 0;" +
                    "var height  = 0;" +
                    "};" +
                    "function WebView() {" +
                    "var url = new String(\"\");" +
                    "var visibility = new String(\"\");" +
                    "};" +
                    "function UlizaPlayerInfo() {" +
                    "var streamType = new String(\"\");" +
                    "var isPlaying  = false;" +
                    "var currentPosition = 0;" +
                    "var duration = 0;" +
                    "var title = new String(\"\");" +
                    "var url = new String(\"\");" +
                    "var isAd = false;" +
                    "var sid = new String(\"\");" +
                    "var videoSize = new VideoSize();" +
                    "var orientation = new String(\"\");" +
                    "var event = new String(\"\");" +
                    "var webview = new WebView();" +
                    "var appStatus = new String();" +
                    "var cuetone = {};" +
                    "};";
    /**
     * Stays null until setFunctionName is called, and build() produces nothing while it is null or
     * empty.
     */
    private String functionName = null;
    /**
     * Records whether setCuetone has run, so build() appends the default empty cuetone only when
     * the caller never supplied one.
     */
    private boolean settingCuetone =false;

    /**
     * Seeds the script with the constructor definitions and `var info = new UlizaPlayerInfo();` so
     * every later `info.x = ...` statement has an object to write to.
     */
    OverlayWebViewJSBuilder(){
        playerInfoStrBuilder = new StringBuilder();
        playerInfoStrBuilder.append(PLAYER_INFO_CLASS_DEFINITION);
        playerInfoStrBuilder.append("var info = new UlizaPlayerInfo();");

    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Works in a single pass, replacing each special character independently, so `a"b\c`
        // becomes `a\"b\\c`. Characters such as single quotes pass through unchanged. The value
        // must be non-null, and callers check this before calling.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                // JavaScript treats U+2028 and U+2029 as line terminators, so they are escaped
                // just like \n and \r to keep the literal on one line.
                case '\u2028':
                    escaped.append("\\u2028");
                    break;
                case '\u2029':
                    escaped.append("\\u2029");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }

    OverlayWebViewJSBuilder setContentsType(StreamType type) {
        if (type != null && playerInfoStrBuilder != null) {
            // Writes the enum constant name, so StreamType.vod produces `info.streamType =
            // "vod";`.
            playerInfoStrBuilder.append("info.streamType = \"" + type.name() + "\";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setPlaybackStatus(Boolean isPlaying) {
        if (isPlaying != null && playerInfoStrBuilder != null) {
            // The Boolean is concatenated as the bare JavaScript literal true or false, without
            // quotes.
            playerInfoStrBuilder.append("info.isPlaying = " + isPlaying + ";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setDuration(Float duration) {
        if (duration != null && playerInfoStrBuilder != null) {
            // Float.toString supplies the number text, for example 12.5f becomes `12.5` and 1e10f
            // becomes `1.0E10`, and both are valid JavaScript numeric literals.
            playerInfoStrBuilder.append("info.duration = " + duration + ";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setPosition(Float position) {
        if (position != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.currentPosition = " + position + ";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setTitle(String title) {
        if (playerInfoStrBuilder != null){
            // Unlike setUrl and setSid, which append nothing on null, a null title is still
            // written explicitly as an empty string.
            if (title != null) {
                playerInfoStrBuilder.append("info.title = \"" + escapeJs(title) + "\";");
            } else{
                playerInfoStrBuilder.append("info.title = \"\";");
            }
        }
        return this;
    }

    OverlayWebViewJSBuilder setUrl(String url) {
        if (url != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.url = \"" + escapeJs(url) + "\";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setIsAd(Boolean isAd) {
        if (isAd != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.isAd = " + isAd + ";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setSid(String sid) {
        if (sid != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.sid = \"" + escapeJs(sid) + "\";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setVideoSize(Point size) {
        if (size != null && playerInfoStrBuilder != null) {
            // Redeclaring `var videoSize` on every call is legal in JavaScript, so repeated calls
            // simply replace the object. For example, Point(1920, 1080) yields width 1920 and
            // height 1080.
            playerInfoStrBuilder.append("var videoSize = new VideoSize();" +
                            "videoSize.width = " + size.x + ";" +
                            "videoSize.height = " + size.y + ";" +
                            "info.videoSize = videoSize;"
            );
        }
        return this;
    }


    OverlayWebViewJSBuilder setOrientation(Integer orientation) {
        if(orientation != null) {
            // Only portrait and landscape are mapped, so any other Configuration value, such as
            // undefined, appends nothing and `info.orientation` is left unset.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerInfoStrBuilder.append("info.orientation = \"" + Orientation.portrait.toString() + "\";");
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerInfoStrBuilder.append("info.orientation = \"" + Orientation.landscape.toString() + "\";");
            }
        }
        return this;
    }

    OverlayWebViewJSBuilder setAppStatus(int appStatus) {
        // The int is wrapped in quotes, so status 2 reaches JavaScript as the string "2" rather
        // than a number.
        playerInfoStrBuilder.append("info.appStatus = \"" + appStatus + "\";");
        return this;
    }

    OverlayWebViewJSBuilder setEvent(String event) {
        if (event != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.event = \"" + escapeJs(event) + "\";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setWebViewParam(String url, boolean visible) {
        if( playerInfoStrBuilder != null ){
            // A fresh WebView object is built on each call. The url is omitted when null, but
            // visibility is always written as either "visible" or "hidden".
            playerInfoStrBuilder.append("var webview = new WebView();");
            if( url != null ){
                playerInfoStrBuilder.append("webview.url = \"" + escapeJs(url) + "\";");
            }
            if( visible ){
                playerInfoStrBuilder.append("webview.visibility = \"" + Visibility.visible.toString() + "\";");
            }else {
                playerInfoStrBuilder.append("webview.visibility = \"" + Visibility.hidden.toString() + "\";");
            }
            playerInfoStrBuilder.append("info.webview = webview;");
        }
        return this;
    }

    OverlayWebViewJSBuilder setCuetone(String json) {
        if( playerInfoStrBuilder != null ) {

            // The flag is set before appending, so even a null json counts as supplied and stops
            // build() from adding a second default.
            settingCuetone = true;
            if(json != null){
                // The json is inserted verbatim as a JavaScript expression, neither quoted nor
                // escaped, so it must be a valid object literal or the whole script fails to
                // parse.
                playerInfoStrBuilder.append( "info.cuetone = "+json+";" );
            }else{
                playerInfoStrBuilder.append( "info.cuetone = {};" );
            }
            return this;
        }
        return this;
    }

    OverlayWebViewJSBuilder setIsFirstPlayback(boolean isFirstPlayback) {
        // The boolean is quoted, so JavaScript receives the string "true" or "false", and this
        // property is not declared in the constructor definition.
        playerInfoStrBuilder.append("info.isFirstPlayback = \"" + isFirstPlayback + "\";");
        return this;
    }


    public OverlayWebViewJSBuilder setFunctionName(String functionName) {
        this.functionName = functionName;
        return this;
    }

    public String getFunctionName(){
        return functionName;
    }

    /**
     * If setCuetone was never called, this appends `info.cuetone = {};`, which mutates the
     * builder. For example, with the function name "onEvent", the result ends with `info.cuetone =
     * {};onEvent(info);`.
     */
    String build() {
        String buildString = null;
        if((TextUtils.isEmpty(getFunctionName()) == false) &&
                TextUtils.isEmpty(playerInfoStrBuilder.toString()) == false) {
        	if(!settingCuetone) {
	            setCuetone(null);
        	}
            buildString = "javascript:" + playerInfoStrBuilder.toString() + getFunctionName() + "(info);";
        }
        return buildString;
    }

    /**
     * The constant names are sent as-is by setContentsType, so renaming a constant changes the
     * string the page receives.
     */
    enum StreamType {
        live,
        vod,
        dvr,
        unknown
    }

    enum Visibility {
        visible,
        hidden
    }

    enum Orientation {
        landscape,
        portrait
    }
}
