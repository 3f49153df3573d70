/*
 * Serves a downloaded HLS content to the player from local files. open sorts each request by the
 * last path segment of its URI. A null segment, a .ts segment or a .m3u8 playlist is read through
 * a FileDataSource from the directory of uri. Any other name is treated as a key: the stored file
 * is read whole, decrypted into memory and then served by read from a byte array. close drops both
 * the file source and the decrypted key, so each open starts from a clean state.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import jp.co.welnono.ulizaplayer.DownloadVersion;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;

/**
 * Reads a downloaded HLS content. The playlist and its .ts segments are read from the playlist's
 * directory. Any other URI is an AES key: DownloadService stored it beside the playlist under the
 * hash of the key URI (version 3: of the masked name written in the playlist; version 2: of the
 * whole URI), encrypted with the device key and IV, and it is decrypted here.
 */
public class DownloadedHlsDataSource implements DataSource {

    private static final String HLS_TRACK_EXTENSION = ".ts";
    private static final String HLS_PLAYLIST_EXTENSION = ".m3u8";

    private final TransferListener<? super DataSource> listener;
    private final DataSource upstream;
    private final Uri uri;
    /**
     * Device key and IV handed to EncryptionUtil.decryptAES to turn a stored key file back into
     * the key bytes.
     */
    private final byte[] decryptionKey;
    private final byte[] decryptionIv;
    /**
     * Non-null only while a playlist or segment is open; read uses this field to choose between
     * the file and keyData.
     */
    private DataSource dataSource;
    private byte[] keyData;
    /**
     * Index of the next key byte that read returns.
     */
    private int keyReadPosition;
    private Uri openedUri;

    public DownloadedHlsDataSource(Context context, TransferListener<? super DataSource> listener,
            DataSource upstream, Uri uri, byte[] decryptionKey, byte[] decryptionIv) {
        this.listener = listener;
        this.upstream = upstream;
        this.uri = uri;
        this.decryptionKey = decryptionKey;
        this.decryptionIv = decryptionIv;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Stored before any lookup can fail, so getUri reports the requested URI even for a key.
        openedUri = dataSpec.uri;
        File dir = new File(uri.getPath()).getParentFile();
        String name = dataSpec.uri.getLastPathSegment();
        if (name == null || name.endsWith(HLS_TRACK_EXTENSION) || name.endsWith(HLS_PLAYLIST_EXTENSION)) {
            // A URI with no last segment falls back to the manifest file itself.
            File file = name == null ? new File(uri.getPath()) : new File(dir, name);
            dataSource = new FileDataSource(listener);
            return dataSource.open(new DataSpec(Uri.fromFile(file), dataSpec.absoluteStreamPosition,
                    dataSpec.length, dataSpec.key));
        }
        int version = DownloadVersion.getDownloadVersion(uri.getPath(), MediaType.MediaContentType.HLS);
        // When the stored download version equals KEY_ROTATE_BUG_FIX_VERSION, the whole key URI
        // string is hashed; any other version hashes only its last path segment.
        String keyName = version == DownloadVersion.KEY_ROTATE_BUG_FIX_VERSION ? dataSpec.uri.toString() : name;
        File keyFile = new File(dir, Util.generateHashString(keyName));
        // A missing key file fails the open with FileNotFoundException, before any decryption is
        // tried.
        if (!keyFile.isFile()) {
            throw new FileNotFoundException(keyFile.getPath());
        }
        byte[] encrypted;
        RandomAccessFile file = new RandomAccessFile(keyFile, "r");
        try {
            // The file length is cast to int and the whole file is read into one array.
            encrypted = new byte[(int) file.length()];
            file.readFully(encrypted);
        } finally {
            file.close();
        }
        keyData = EncryptionUtil.decryptAES(decryptionKey, decryptionIv, encrypted);
        // decryptAES returns null on any cipher failure, such as a wrong device key or bad
        // padding, and that null is turned into an IOException here.
        if (keyData == null) {
            throw new IOException("Unable to decrypt the key " + keyFile.getName());
        }
        // A position beyond the end is clamped to the end. For example, with 16 key bytes,
        // position 0 returns 16; reads of 10 and then 6 bytes drain the array, and the next read
        // returns end of input.
        keyReadPosition = (int) Math.min(dataSpec.position, keyData.length);
        return keyData.length - keyReadPosition;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (dataSource != null) {
            return dataSource.read(buffer, offset, readLength);
        }
        if (keyReadPosition >= keyData.length) {
            return C.RESULT_END_OF_INPUT;
        }
        int length = Math.min(readLength, keyData.length - keyReadPosition);
        System.arraycopy(keyData, keyReadPosition, buffer, offset, length);
        keyReadPosition += length;
        return length;
    }

    @Override
    public Uri getUri() {
        return openedUri;
    }

    @Override
    public void close() throws IOException {
        // The decrypted key is dropped on close, so it stays in memory only while it is open.
        openedUri = null;
        keyData = null;
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }
}
