/*
 * Opens a manifest from local storage through a single FileDataSource that it owns. A DataSpec
 * with an absolute path is used as it is, and a relative path is resolved inside baseDirUri. The
 * offset, length and key are copied across. read, getUri and close forward to the same file
 * source, so one instance serves one open at a time.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.IOException;

/**
 * Reads a downloaded manifest from local storage. A relative path is taken inside baseDirUri.
 */
public class DownloadedManifestDataSource implements DataSource {

    /**
     * Narrows the return type, so that users of the factory receive this class and not a plain
     * DataSource.
     */
    public interface Factory extends DataSource.Factory {
        @Override
        DownloadedManifestDataSource createDataSource();
    }

    private final String baseDirUri;
    private final FileDataSource fileDataSource;

    /**
     * The raw TransferListener is passed straight to FileDataSource; the suppression covers that
     * unchecked use.
     */
    @SuppressWarnings("unchecked")
    public DownloadedManifestDataSource(String baseDirUri, TransferListener listener) {
        this.baseDirUri = baseDirUri;
        this.fileDataSource = new FileDataSource(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        // For example, "manifest.m3u8" becomes baseDirUri/manifest.m3u8, while
        // "/data/x/manifest.m3u8" is kept unchanged.
        if (path != null && !path.startsWith("/")) {
            path = new File(baseDirUri, path).getPath();
        }
        return fileDataSource.open(new DataSpec(Uri.fromFile(new File(path)),
                dataSpec.absoluteStreamPosition, dataSpec.length, dataSpec.key));
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return fileDataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return fileDataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        fileDataSource.close();
    }
}
