package jp.solveren.android.sdk.infrastructure.audio.mixer;

import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;

/**
 * What the AudioMixer plays: a stream of interleaved 16-bit PCM in the mixer's format.
 */
public interface MixerSource {

    /**
     * Writes up to size samples of the stream's next PCM to callback.
     */
    void getNextData(int size, AudioBuffer callback);

    /**
     * @return True once the stream has ended; the mixer then drops the source.
     */
    boolean hasReachedEOS();

    /**
     * @return True while the mixer should ask the source for PCM.
     */
    boolean isActive();

    /**
     * @return The factor the left channel is mixed with.
     */
    float getLeftVolume();

    /**
     * @return The factor the right channel is mixed with.
     */
    float getRightVolume();
}
