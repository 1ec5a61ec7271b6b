package jp.solveren.android.sdk.bindings.android;

import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;

/**
 * The buffer the decoder writes into: the PCM goes into the player's source.
 */
class ReadCallback implements AudioBuffer {

    private final NicoMediaPlayer player;

    ReadCallback(NicoMediaPlayer player) {
        this.player = player;
    }

    @Override
    public void write(short[] samples, int offset, int count) {
        player.source.write(samples, offset, count);
    }
}
