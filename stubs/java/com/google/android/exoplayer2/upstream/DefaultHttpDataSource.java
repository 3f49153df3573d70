/*
 * Stand-in for ExoPlayer 2.6's DefaultHttpDataSource, part of the ExoPlayer stand-in (a player
 * engine): reads over HttpURLConnection (so the process-wide CookieHandler applies), with byte
 * ranges, redirects (across http/https only when allowed) and a 2xx check.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final TransferListener<? super DefaultHttpDataSource> listener;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private DataSpec dataSpec;
    private long bytesRemaining;

    public DefaultHttpDataSource(String userAgent, TransferListener<? super DefaultHttpDataSource> listener,
            boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        int responseCode;
        try {
            URL url = new URL(dataSpec.uri.toString());
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
                connection.setInstanceFollowRedirects(false);
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                    String range = "bytes=" + dataSpec.position + "-";
                    if (dataSpec.length != C.LENGTH_UNSET) {
                        range += dataSpec.position + dataSpec.length - 1;
                    }
                    connection.setRequestProperty("Range", range);
                }
                responseCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // After 20 redirects the loop stops and the 3xx status then fails the 2xx check;
                // ExoPlayer's class throws NoRouteToHostException instead, wrapped in
                // HttpDataSourceException.
                if (responseCode < 300 || responseCode > 308 || location == null || redirects == MAX_REDIRECTS) {
                    break;
                }
                URL next = new URL(url, location);
                connection.disconnect();
                // Each redirect is followed by hand here; with cross-protocol redirects
                // disallowed, ExoPlayer's class lets HttpURLConnection follow them, so an
                // http/https switch ends as InvalidResponseCodeException.
                if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                    throw new HttpDataSourceException("Disallowed cross-protocol redirect", dataSpec,
                            HttpDataSourceException.TYPE_OPEN);
                }
                url = next;
            }
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (responseCode < 200 || responseCode > 299) {
            InvalidResponseCodeException exception = new InvalidResponseCodeException(responseCode,
                    connection.getHeaderFields(), dataSpec);
            closeConnection();
            throw exception;
        }
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        // ExoPlayer's class skips position bytes when a ranged request gets 200 and also reads
        // Content-Range; this stub reads from the body's start and uses only Content-Length.
        long contentLength = connection.getContentLengthLong();
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
        int read;
        try {
            read = inputStream.read(buffer, offset, toRead);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        // Ending before an expected length gives end of input here; ExoPlayer's class throws
        // EOFException.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() throws HttpDataSourceException {
        boolean wasOpen = inputStream != null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
        } finally {
            inputStream = null;
            closeConnection();
            if (wasOpen && listener != null) {
                listener.onTransferEnd(this);
            }
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
