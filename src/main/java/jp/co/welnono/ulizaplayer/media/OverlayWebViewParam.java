/*
 * Parses a JSON object describing an overlay web view into url, visibility and registerCallback
 * values. The JSONObject overload serializes its argument and delegates to the String parser,
 * which walks the top-level keys with JsonReader and skips unknown keys. The parser returns null
 * when the input is not an object, when a read error occurs, or when no url was found. A missing
 * or unreadable visibility defaults to visible.
 */
package jp.co.welnono.ulizaplayer.media;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class OverlayWebViewParam {

    private static final String TAG = OverlayWebViewParam.class.getSimpleName();
    private static final String OVERLAY_WEBVIEW_PARAM_JSON_KEY_VISIBILITY = "visibility";
    private static final String OVERLAY_WEBVIEW_PARAM_JSON_KEY_URL = "url";
    private static final String OVERLAY_WEBVIEW_PARAM_JSON_KEY_REGISTER_CALLBACK = "registerCallback";

    public enum Visibility {
        visible,
        hidden
    }

    /**
     * All three fields stay null until the parser sets them, and the parser uses a null url to
     * decide whether to reject the whole result.
     */
    private Visibility visibility = null;
    private String url = null;
    private String registerCallback = null;


    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRegisterCallback() {
        return registerCallback;
    }

    public void setRegisterCallback(String callback) {
        this.registerCallback = callback;
    }

    public static OverlayWebViewParam parseOverlayWebView (JSONObject param) {
        OverlayWebViewParam overlayWebViewParam = null;
        // A null JSONObject returns null without parsing.
        if( param != null ){
            String tmpString = param.toString();
            overlayWebViewParam = parseOverlayWebView( tmpString );
        }
        return overlayWebViewParam;
    }


    public static OverlayWebViewParam parseOverlayWebView (String param) {

        OverlayWebViewParam overlayWebViewParam = null;
        JsonReader reader = null;
        try {
            // A null param makes the StringReader constructor throw a NullPointerException, which
            // none of the catch blocks below handle.
            reader = new JsonReader( new StringReader( param ) );

            // A top-level array or string returns null without an exception, while empty input
            // makes peek() throw an EOFException, which the IOException catch turns into null.
            if( reader != null && reader.peek() == JsonToken.BEGIN_OBJECT ){
                overlayWebViewParam = new OverlayWebViewParam();
                String keyName = null;

                reader.beginObject();
                while ( reader.hasNext() ){
                    keyName = reader.nextName();
                    if( keyName.equals( OVERLAY_WEBVIEW_PARAM_JSON_KEY_VISIBILITY) ) {
                        try {
                            // Enum lookup is case-sensitive, so "Visible" or any unknown word
                            // falls back to visible instead of failing the parse.
                            overlayWebViewParam.setVisibility( Visibility.valueOf( reader.nextString() ) );
                        }catch (Exception exception) {
                            Log.e(TAG,"Failed to parse visibility", exception);
                            overlayWebViewParam.setVisibility( Visibility.visible );
                        }
                    } else if( keyName.equals( OVERLAY_WEBVIEW_PARAM_JSON_KEY_URL ) ) {
                        // A url value that is neither a string nor a number makes nextString throw
                        // an IllegalStateException, which the outer catch turns into a null
                        // result.
                        overlayWebViewParam.setUrl( reader.nextString() );
                    } else if( keyName.equals( OVERLAY_WEBVIEW_PARAM_JSON_KEY_REGISTER_CALLBACK) ) {
                        try {
                            // If this read fails, the method returns at once with the same url and
                            // visibility checks as the normal end, and any keys after
                            // registerCallback are never read.
                            overlayWebViewParam.setRegisterCallback(reader.nextString());
                        }catch (Exception exception) {
                            Log.e(TAG,"Failed to parse registerCallback", exception);
                            if( overlayWebViewParam.getUrl() == null ) {
                                overlayWebViewParam = null;
                            } else if( overlayWebViewParam.getVisibility() == null ) {
                                overlayWebViewParam.setVisibility( Visibility.visible );
                            }
                            return overlayWebViewParam;
                        }
                    } else{
                        reader.skipValue();
                    }
                }

                // This applies the final rules: a missing url rejects the result, and a missing
                // visibility becomes visible. For example, {"url":"u"} yields url "u" with
                // visibility visible.
                if( overlayWebViewParam.getUrl() == null ) {
                    overlayWebViewParam = null;
                } else if( overlayWebViewParam.getVisibility() == null ) {
                    overlayWebViewParam.setVisibility( Visibility.visible );
                }
            }
        }catch (IOException ioException) {
            Log.e(TAG,"Failed to parse JSON", ioException);
            overlayWebViewParam = null;
        }catch (IllegalStateException illegalStateException) {
            Log.e(TAG,"Failed to parse JSON", illegalStateException);
            overlayWebViewParam = null;
        }catch (IllegalArgumentException illegalArgumentException) {
            Log.e(TAG,"Failed to parse JSON", illegalArgumentException);
            overlayWebViewParam = null;
        }finally {
            // This runs on the early return as well, so the reader is always closed, and any error
            // from close() is ignored.
            if (reader != null) {
                try { reader.close(); } catch (IOException ignore) {}
            }
        }
        return overlayWebViewParam;
    }
}
