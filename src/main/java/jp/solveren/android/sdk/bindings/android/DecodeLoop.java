package jp.solveren.android.sdk.bindings.android;

import jp.solveren.android.sdk.infrastructure.audio.AudioSource;
import jp.solveren.android.sdk.infrastructure.audio.decoder.AudioDecoder;

/**
 * The decode thread that prepare starts. It decodes with the decoder that prepare made until that
 * decoder is stopped, by stop or release, or a later prepare has made another.
 */
class DecodeLoop implements Runnable {

    /* Samples the source holds before decoding waits: half a second of 44100 Hz stereo. */
    private static final int sourceCapacity = 44100;

    private final NicoMediaPlayer player;

    DecodeLoop(NicoMediaPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (player.source == null) {
            player.source = new AudioSource(sourceCapacity, player);
        }

        // The loop ends once its decoder is stopped, whatever state the player has moved to since,
        // or a later prepare has replaced it. At the end of the stream it waits for a seek.
        AudioDecoder decoder = player.decoder;
        while (player.decoder == decoder && !decoder.isStopped()) {
            NicoMediaPlayer.decodeNextBuffer(player);
        }
    }
}
