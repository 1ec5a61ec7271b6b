package jp.solveren.android.sdk.bindings.android;

import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;

/**
 * The buffer the player's source reads into: the PCM goes on to the mixer's buffer. When the
 * source has run dry and the decoder has finished, a looping player plays again from the start and
 * any other is complete and leaves the mixer.
 */
class DataCallback implements AudioBuffer {

    private final NicoMediaPlayer player;

    DataCallback(NicoMediaPlayer player) {
        this.player = player;
    }

    @Override
    public void write(short[] samples, int offset, int count) {
        if (count > 0) {
            player.outputBuffer.write(samples, offset, count);
        } else if (player.decoder.isFinished()) {
            if (player.looping) {
                player.seekTo(0);
            } else {
                player.state = NicoMediaPlayer.State.PLAYBACK_COMPLETE;
                player.mixer.removeSource(player);
            }
        }
    }
}
