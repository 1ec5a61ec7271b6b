package jp.solveren.android.sdk.infrastructure.audio.decoder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;

/**
 * Decodes the audio track of a data source to 16-bit PCM, one step at a time. Its methods run
 * under its own monitor, which callers may also hold around a decode step.
 */
public class AudioDecoder {

    /* How long one decode step waits for a codec buffer. */
    private static final long timeoutUs = 10000;

    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaFormat format;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /* Null once stopped. */
    private volatile MediaCodec codec;
    private volatile boolean endOfStream = false;
    private boolean inputDone = false;
    private short[] pcm = new short[0];

    /**
     * Opens the data source and makes the codec for its audio track.
     * @param context Opens content URIs (anything with a scheme) and assets (relative names).
     * @param dataSource A URI, an absolute file path or an asset name.
     * @param decoderFactory Makes the codec for the track's format.
     */
    public AudioDecoder(Context context, String dataSource, DecoderFactory decoderFactory) {
        try {
            if (dataSource.contains("://")) {
                extractor.setDataSource(context, Uri.parse(dataSource), null);
            } else if (dataSource.startsWith("/")) {
                extractor.setDataSource(dataSource);
            } else {
                try (AssetFileDescriptor asset = context.getAssets().openFd(dataSource)) {
                    extractor.setDataSource(asset);
                }
            }

            int track = 0;
            while (!extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                track++;
            }
            extractor.selectTrack(track);
            format = extractor.getTrackFormat(track);
            codec = decoderFactory.createDecoder(format);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot open " + dataSource, e);
        }
    }

    /**
     * Starts the codec.
     */
    public synchronized void prepare() {
        codec.configure(format, null, null, 0);
        codec.start();
    }

    /**
     * @return The format of the audio track: its mime type, channel-count and sample-rate, and
     * channel-mask when the source tells it.
     */
    public MediaFormat getFormat() {
        return format;
    }

    /**
     * One decode step: feeds the codec the next sample, if it takes one, and writes the PCM that
     * the codec puts out, if any, to out. Only for a decoder that is not finished.
     */
    public synchronized void decode(AudioBuffer out) {
        if (!inputDone) {
            int index = codec.dequeueInputBuffer(timeoutUs);
            if (index >= 0) {
                int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                if (size < 0) {
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
        }

        int index = codec.dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            ShortBuffer samples = codec.getOutputBuffer(index).order(ByteOrder.nativeOrder()).asShortBuffer();
            int count = samples.remaining();
            if (pcm.length < count) {
                pcm = new short[count];
            }
            samples.get(pcm, 0, count);
            codec.releaseOutputBuffer(index, false);

            // The PCM is written before the end is marked, so a finished decoder has handed on all.
            out.write(pcm, 0, count);
            endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
    }

    /**
     * @return True once the codec has put out the end of the stream, or once stopped.
     */
    public boolean isFinished() {
        return codec == null || endOfStream;
    }

    /**
     * @return True once stopped.
     */
    public boolean isStopped() {
        return codec == null;
    }

    /**
     * Moves the stream to msec and drops what the codec holds. Ignored once stopped.
     */
    public synchronized void seekTo(int msec) {
        if (codec == null) {
            return;
        }
        extractor.seekTo(msec * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        codec.flush();
        inputDone = false;
        endOfStream = false;
    }

    /**
     * Releases the codec and the extractor. The decoder is finished from then on.
     */
    public synchronized void stop() {
        if (codec == null) {
            return;
        }
        codec.stop();
        codec.release();
        extractor.release();
        codec = null;
    }
}
