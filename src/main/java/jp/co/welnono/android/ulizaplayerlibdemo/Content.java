/*
 * Holds one playable item's url, title, wvstreamid and ticket strings, and parses a JSON array of
 * such items. loadFromJson reads the stream with JsonReader and creates a fresh Builder for each
 * object. It copies the four known string fields into that Builder, skips everything else, and
 * collects each built instance into a list. Builder writes directly into a single Content it owns,
 * so build hands back that same object rather than a copy. toString returns the title, which is
 * the text an ArrayAdapter shows for each row.
 */
package jp.co.welnono.android.ulizaplayerlibdemo;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * コンテンツ情報のクラス
 */
public class Content {

    private static final String TAG = Content.class.getSimpleName();

    private String url;
    private String title;
    private String wvstreamid;
    private String ticket;

    public static class Builder {
        /**
         * Each Builder owns exactly one Content, so calling build twice returns the same instance,
         * and any setter called after build changes the object already returned.
         */
        final Content mContent = new Content();

        /**
         * Url of the content to play
         * @param mUrl url of the content
         */
        public Builder setUrl( String mUrl ) {
            mContent.url = mUrl;
            return this;
        }

        public Builder setTitle( String mTitle ) {
            mContent.title = mTitle;
            return this;
        }

        public Builder setWvstreamid( String mWvstreamId ) {
            mContent.wvstreamid = mWvstreamId;
            return this;
        }

        public Builder setTicket( String mTicket) {
            mContent.ticket = mTicket;
            return this;
        }

        public Content build() {
            return mContent;
        }
    }

    public String getTicket() {
        return ticket;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getWvstreamid() {
        return wvstreamid;
    }

    /**
     * Expects a top-level array of objects. Any other shape makes JsonReader throw, and the
     * exception reaches the caller. The stream is not closed here; the caller owns it and must
     * close it.
     */
    public static List<Content> loadFromJson( InputStream inputStream ) throws Exception {
        ArrayList<Content> contentsList = new ArrayList<Content>();

        JsonReader reader = new JsonReader( new InputStreamReader( inputStream ) );

        reader.beginArray();
        while ( reader.hasNext() && reader.peek() != JsonToken.END_ARRAY ) {
            Builder builder = new Builder();
            reader.beginObject();
            while( reader.peek() != JsonToken.END_OBJECT  ) {
                String objName = reader.nextName();
                // An empty key is skipped together with its value, so the reader stays positioned
                // on the next name.
                if ( TextUtils.isEmpty ( objName ) ) {
                    reader.skipValue();
                } else {
                    JsonToken tokenType = reader.peek();
                    // A known key with a non-string value, e.g. "url": 5 or "url": null, falls
                    // through to the final else branch and is skipped, leaving that field null.
                    if ( "url".equals( objName ) && tokenType == JsonToken.STRING ) {
                        String url = reader.nextString();
                        builder.setUrl( url );
                    } else if ( "title".equals( objName ) && tokenType == JsonToken.STRING ) {
                        String title = reader.nextString();
                        builder.setTitle( title );
                    } else if ( "wvstreamid".equals( objName ) && tokenType == JsonToken.STRING ) {
                        String wvid = reader.nextString();
                        builder.setWvstreamid( wvid );
                    } else if ( "ticket".equals( objName ) && tokenType == JsonToken.STRING ) {
                        String ticket = reader.nextString();
                        builder.setTicket( ticket );
                    } else {
                        Log.d( TAG, "Unknown title and type: title=" + objName + " type=" + tokenType );
                        reader.skipValue();
                    }
                }
            }
            reader.endObject();

            Content content = builder.build();
            // build always returns the builder's instance, so every object is added, including an
            // empty {}, which gives a Content with all four fields null.
            if ( content != null ) {
                contentsList.add( content );
            }
        }
        return contentsList;
    }

    @Override
    public String toString() {
        // Returns null when the JSON object had no string title.
        return getTitle();
    }
}
