/*
 * Runs one manifest load on a new background thread for each singleLoad call. The URL is parsed
 * into a Uri, read from the given DataSource through a DataSourceInputStream and handed to the
 * parser. The manifest or the IOException is posted to a Handler on callbackLooper, so the
 * callback runs on that looper's thread and not on the loader thread. Nothing is cached, so a
 * second singleLoad call loads and parses again.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a manifest once through a data source on its own thread, parses it and hands the result
 * or the error to the callback on the given looper.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUrl;
    private final DataSource dataSource;
    private final ParsingLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUrl, DataSource dataSource, ParsingLoadable.Parser<T> parser) {
        this.manifestUrl = manifestUrl;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        // The Handler is created on the caller's thread before the loader starts; its posts run
        // only while callbackLooper is looping.
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(manifestUrl);
                    InputStream in = new DataSourceInputStream(dataSource, new DataSpec(uri));
                    // Declared final so that the posted Runnable can capture it.
                    final T manifest;
                    try {
                        manifest = parser.parse(uri, in);
                    } finally {
                        // Closing the stream also closes the data source, whether parsing
                        // succeeded or threw.
                        in.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    // Reached by IOExceptions from opening, reading, parsing or closing; an
                    // exception thrown by close after a successful parse therefore replaces the
                    // manifest with an error.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
