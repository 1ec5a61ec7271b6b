package jp.solveren.android.sdk.infrastructure.audio;

/**
 * A sink for 16-bit PCM. The decoder, the source and the mixer all hand PCM on through it.
 */
public interface AudioBuffer {

    /**
     * Takes count samples of interleaved 16-bit PCM from samples, starting at offset.
     */
    void write(short[] samples, int offset, int count);
}
