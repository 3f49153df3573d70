/*
 * Creates DownloadedManifestDataSource instances, each built from the base directory URI and
 * transfer listener given at construction.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import com.google.android.exoplayer2.upstream.TransferListener;

public class DownloadedManifestDataSourceFactory implements DownloadedManifestDataSource.Factory {

    private final String baseDirUri;
    private final TransferListener listener;

    public DownloadedManifestDataSourceFactory(String baseDirUri,
            TransferListener listener) {
        this.baseDirUri = baseDirUri;
        this.listener = listener;
    }


    @Override
    public DownloadedManifestDataSource createDataSource() {
        // Returns a new instance on every call.
        return new DownloadedManifestDataSource(baseDirUri, listener);
    }
}
