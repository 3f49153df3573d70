/*
 * Stand-in for ExoPlayer 2.6's ExtractorMediaSource, part of the ExoPlayer stand-in (a player
 * engine): reads a progressive MP4 through the data source and takes the duration from the movie
 * header (mvhd) and the video size from the track headers (tkhd). Any other container is
 * unrecognized.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    /**
     * The extractors factory is ignored and only MP4 is recognized; ExoPlayer's
     * DefaultExtractorsFactory also reads containers such as Matroska, MP3, MPEG-TS and ADTS.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public Info load() throws IOException {
        // A failure is reported and thrown at once, with no retry, while ExoPlayer retries failed
        // loads before giving up.
        try {
            return readMp4();
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
            throw e;
        }
    }

    private Info readMp4() throws IOException {
        DataInputStream input = new DataInputStream(
                new DataSourceInputStream(dataSourceFactory.createDataSource(), new DataSpec(uri)));
        try {
            boolean sawFileType = false;
            while (true) {
                long size;
                int type;
                try {
                    size = input.readInt() & 0xFFFFFFFFL;
                    type = input.readInt();
                } catch (EOFException e) {
                    break;
                }
                long header = 8;
                if (size == 1) {
                    size = input.readLong();
                    header = 16;
                }
                if (type == box("ftyp")) {
                    sawFileType = true;
                }
                if (!sawFileType || (size != 0 && size < header)) {
                    break;
                }
                if (type == box("moov") && size > header && size - header < Integer.MAX_VALUE) {
                    byte[] moov = new byte[(int) (size - header)];
                    input.readFully(moov);
                    Info info = new Info();
                    parseContainer(ByteBuffer.wrap(moov), info);
                    // A moov whose mvhd gives no positive duration ends as an unrecognized format
                    // here, where ExoPlayer would still play the stream with an unknown duration.
                    if (info.durationMs > 0) {
                        return info;
                    }
                    break;
                }
                if (size == 0) {
                    break;
                }
                skipFully(input, size - header);
            }
        } finally {
            input.close();
        }
        throw new UnrecognizedInputFormatException(
                "None of the available extractors could read the stream.", uri);
    }

    private static void skipFully(DataInputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                if (input.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static void parseContainer(ByteBuffer data, Info info) {
        while (data.remaining() >= 8) {
            int start = data.position();
            int size = data.getInt();
            int type = data.getInt();
            if (size < 8 || size > data.remaining() + 8) {
                return;
            }
            ByteBuffer body = (ByteBuffer) ((ByteBuffer) data.slice().limit(size - 8));
            if (type == box("trak")) {
                parseContainer(body, info);
            } else if (type == box("mvhd")) {
                int version = body.get() & 0xFF;
                body.position(version == 1 ? 20 : 12);
                long timescale = body.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? body.getLong() : body.getInt() & 0xFFFFFFFFL;
                info.durationMs = timescale == 0 ? 0 : duration * 1000 / timescale;
            } else if (type == box("tkhd")) {
                int version = body.get() & 0xFF;
                body.position((version == 1 ? 36 : 24) + 52);
                int width = body.getInt() >>> 16;
                int height = body.getInt() >>> 16;
                if (width > 0 && height > 0 && info.width == 0) {
                    info.width = width;
                    info.height = height;
                }
            }
            data.position(start + size);
        }
    }

    private static int box(String name) {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }
}
