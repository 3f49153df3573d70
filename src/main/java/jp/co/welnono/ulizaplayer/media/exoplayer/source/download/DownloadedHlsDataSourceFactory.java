/*
 * Supplies ExoPlayer with DownloadedHlsDataSource instances. Each one wraps a new upstream source
 * from the base factory and receives the same application context, listener, URI, key and IV. The
 * two-argument constructor passes a null listener, key and IV. The five-argument one builds a
 * DefaultHttpDataSourceFactory from the user agent and listener and leaves the URI null.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

public class DownloadedHlsDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener<? super DataSource> listener;
    private final DataSource.Factory baseDataSourceFactory;
    private final Uri uri;
    private final byte[] decryptionKey;
    private final byte[] decryptionIv;

    public DownloadedHlsDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null, null, null);
    }

    public DownloadedHlsDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> transferListener, byte[] decryptionKey, byte[] decryptionIv) {
        this(context, transferListener, new DefaultHttpDataSourceFactory(userAgent, transferListener), null, decryptionKey, decryptionIv);
    }

    public DownloadedHlsDataSourceFactory(Context context,
            TransferListener<? super DataSource> listener,
            DataSource.Factory baseDataSourceFactory,
            Uri uri,
            byte[] decryptionKey,
            byte[] decryptionIv) {
        // Keeps only the application context, so the factory does not hold on to an Activity; a
        // null context throws here.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
        this.uri = uri;
        // The key and IV arrays are stored as given and handed to every created source.
        this.decryptionKey = decryptionKey;
        this.decryptionIv = decryptionIv;
    }

    @Override
    public DownloadedHlsDataSource createDataSource() {
        return new DownloadedHlsDataSource(context, listener, baseDataSourceFactory.createDataSource(), uri, decryptionKey, decryptionIv);
    }
}
