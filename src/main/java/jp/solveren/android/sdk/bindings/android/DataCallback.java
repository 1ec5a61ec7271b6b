package jp.solveren.android.sdk.bindings.android;

import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;
import jp.solveren.android.sdk.infrastructure.audio.decoder.AudioDecoder;

/**
 * The buffer the player's source reads into: the PCM goes on to the mixer's buffer. When the
 * source has run dry at the end of the stream, the player plays again from the start if looping,
 * and is otherwise complete, rewound for a later start; the mixer then drops it.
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
            return;
        }
        // The decoder may have written the last PCM since this read. Under its monitor it writes
        // nothing more, and a stop that overlaps the read comes wholly before or after: a stopped
        // decoder is finished too, but is not the end of the stream, and a STOPPED after stands.
        AudioDecoder decoder = player.decoder;
        if (!decoder.isFinished()) {
            return;
        }
        synchronized (decoder) {
            if (decoder.isFinished() && !decoder.isStopped() && player.source.isEmpty()) {
                player.seekTo(0);
                if (!player.looping) {
                    player.state = NicoMediaPlayer.State.PLAYBACK_COMPLETE;
                }
            }
        }
    }
}
