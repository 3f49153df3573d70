/*
 * Builds DataSources that decide at each open whether a track comes from local storage or from the
 * network. For each DataSpec, the last path segment of the requested URI is looked up in the
 * directory that holds the local manifest uri. An existing file is read through a FileDataSource,
 * and otherwise a fresh source from httpDataSourceFactory reads the original DataSpec unchanged.
 * read, getUri and close then forward to whichever source the latest open chose.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.IOException;

/**
 * Data sources for the tracks of downloaded content: a track is read from the file of the same
 * name beside the local manifest (uri), and from the network only when no such file exists.
 */
public class DownloadedDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener<? super DataSource> listener;
    private final HttpDataSource.Factory httpDataSourceFactory;
    private final Uri uri;

    public DownloadedDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
            HttpDataSource.Factory httpDataSourceFactory, Uri uri) {
        // Only the application context is kept, so the factory does not hold on to a shorter-lived
        // Context such as an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.httpDataSourceFactory = httpDataSourceFactory;
        this.uri = uri;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource dataSource;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                File dir = new File(uri.getPath()).getParentFile();
                // Folders in the request path are dropped; for example, a request ending in
                // seg/video_1.mp4 with uri at /files/c1/manifest.mpd checks /files/c1/video_1.mp4.
                File local = new File(dir, dataSpec.uri.getLastPathSegment());
                if (local.exists()) {
                    dataSource = new FileDataSource(listener);
                    // The local DataSpec keeps the requested offset, length and cache key, so
                    // ranged reads behave the same on the file as over HTTP.
                    return dataSource.open(new DataSpec(Uri.fromFile(local),
                            dataSpec.absoluteStreamPosition, dataSpec.length, dataSpec.key));
                }
                dataSource = httpDataSourceFactory.createDataSource();
                return dataSource.open(dataSpec);
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return dataSource.read(buffer, offset, readLength);
            }

            @Override
            public Uri getUri() {
                // Null before the first open and after close.
                return dataSource == null ? null : dataSource.getUri();
            }

            @Override
            public void close() throws IOException {
                if (dataSource != null) {
                    dataSource.close();
                    // Clearing the field lets the next open choose between file and network
                    // afresh.
                    dataSource = null;
                }
            }
        };
    }
}
