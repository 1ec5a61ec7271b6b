package jp.solveren.android.sdk.infrastructure.audio;

import java.util.Arrays;

/**
 * The PCM queue between a decoder and the mixer. The decoder writes into it, the mixer reads from
 * it, and the listener hears whether more data is wanted.
 */
public class AudioSource {

    /**
     * The states told to the BufferStateListener.
     */
    public static final class BufferState {
        /** The queue is below its capacity. */
        public static final int NEEDS_DATA = 0;
        /** The queue holds its capacity or more. */
        public static final int FULL = 1;

        private BufferState() {
        }
    }

    public interface BufferStateListener {
        void onBufferStateChange(int newBufferState);
    }

    private final int capacity;
    private final BufferStateListener listener;

    /* The queued samples are the first length entries of samples. */
    private short[] samples;
    private int length;

    /**
     * @param capacity Samples the queue holds before it reports FULL.
     * @param listener Told FULL when a write fills the queue to capacity and NEEDS_DATA when a read
     *                 or a flush leaves it below.
     */
    public AudioSource(int capacity, BufferStateListener listener) {
        this.capacity = capacity;
        this.listener = listener;
        samples = new short[capacity];
    }

    /**
     * Queues PCM. A write is always taken whole, even past the capacity.
     */
    public synchronized void write(short[] pcm, int offset, int count) {
        if (length + count > samples.length) {
            samples = Arrays.copyOf(samples, length + count);
        }
        System.arraycopy(pcm, offset, samples, length, count);
        length += count;

        if (length >= capacity) {
            listener.onBufferStateChange(BufferState.FULL);
        }
    }

    /**
     * Takes up to size samples off the queue and writes them to callback, with a count of zero
     * when the queue is empty.
     */
    public void read(int size, AudioBuffer callback) {
        // The callback runs outside the lock, as it may seek or stop the stream that feeds this
        // queue. The listener is told after it, so decoding goes on from where the callback left it.
        short[] pcm = take(size);
        callback.write(pcm, 0, pcm.length);

        synchronized (this) {
            if (length < capacity) {
                listener.onBufferStateChange(BufferState.NEEDS_DATA);
            }
        }
    }

    /**
     * Drops all queued PCM.
     */
    public synchronized void flush() {
        length = 0;
        listener.onBufferStateChange(BufferState.NEEDS_DATA);
    }

    public synchronized boolean isEmpty() {
        return length == 0;
    }

    private synchronized short[] take(int size) {
        short[] pcm = Arrays.copyOf(samples, Math.min(size, length));
        length -= pcm.length;
        System.arraycopy(samples, pcm.length, samples, 0, length);
        return pcm;
    }
}
