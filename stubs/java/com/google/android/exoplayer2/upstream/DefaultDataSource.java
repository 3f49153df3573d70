/*
 * Stand-in for ExoPlayer 2.6's DefaultDataSource, part of the ExoPlayer stand-in (a player engine):
 * a local path or file: URI is read from the file, any other URI through the base (HTTP) source.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

public final class DefaultDataSource implements DataSource {
    private final TransferListener<? super DataSource> listener;
    private final DataSource baseDataSource;
    private DataSource dataSource;

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener,
            String userAgent, boolean allowCrossProtocolRedirects) {
        this(context, listener, new DefaultHttpDataSource(userAgent, listener, allowCrossProtocolRedirects));
    }

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener,
            DataSource baseDataSource) {
        this.listener = listener;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Only an empty or file scheme goes to a file here; ExoPlayer's class also sends asset and
        // content URIs to their own sources, which in this stub reach the base source, and the
        // context goes unused.
        if (TextUtils.isEmpty(scheme) || "file".equals(scheme)) {
            dataSource = new FileDataSource(listener);
        } else {
            dataSource = baseDataSource;
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }
}
