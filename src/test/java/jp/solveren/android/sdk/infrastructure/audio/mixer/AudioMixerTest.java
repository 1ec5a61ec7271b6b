/*
 * Checks that AudioMixer scales each source's left and right samples by that source's volumes,
 * adds the sources and clamps the sum to the 16-bit range. It does this by listening to the PCM
 * that Robolectric's ShadowAudioTrack receives from the track. The test never calls a mix step: it
 * adds both sources and waits on a latch that the audio-data listener releases once a chunk
 * matches the expected mix.
 */
package jp.solveren.android.sdk.infrastructure.audio.mixer;

import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {

    @Test
    public void addsUpTheSourcesWithTheirVolumesAndClips() throws Exception {
        // Left 500 + 100, right 2000 + 100, left 15000 + 30000 and right -60000 - 10000, clipped.
        short[] mixed = {600, 2100, 32767, -32768};
        // Released only by a chunk whose first four samples equal the full mix. A chunk mixed from
        // the first source alone would read 500, 2000, 15000, -32768 and so does not count.
        CountDownLatch heard = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            short[] samples = new short[4];
            // The track is 16-bit PCM, so the bytes are read as shorts in the platform's native
            // order. Only the first four samples, two stereo frames, are compared.
            ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
            if (Arrays.equals(samples, mixed)) {
                heard.countDown();
            }
        });
        // Stereo at 8000 Hz, so samples alternate left and right, which is how each source's array
        // is laid out.
        AudioMixer mixer = new AudioMixer(new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(8000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build())
                .build());
        // With a left volume of 0.5 and a right volume of 2, its 1000 and 1000 become 500 and
        // 2000, and its 30000 and -30000 become 15000 and -60000, before the second source is
        // added on.
        MixerSource first = source(0.5f, 2f, new short[] {1000, 1000, 30000, -30000});
        MixerSource second = source(1f, 1f, new short[] {100, 100, 30000, -10000});
        mixer.addSource(first);
        mixer.addSource(second);

        // Both sources are removed before the assertion, so the mixer stops pulling from them
        // whether or not the latch was released in time.
        boolean mixedHeard = heard.await(5, TimeUnit.SECONDS);
        mixer.removeSource(first);
        mixer.removeSource(second);
        assertTrue(mixedHeard);
    }

    /* A source that gives the same PCM each round. */
    private static MixerSource source(float left, float right, short[] pcm) {
        return new MixerSource() {
            @Override
            public void getNextData(int size, AudioBuffer callback) {
                // The requested size is ignored: the whole four-sample array is handed over every
                // time, so each round carries the same two frames.
                callback.write(pcm, 0, pcm.length);
            }

            @Override
            public boolean hasReachedEOS() {
                return false;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public float getLeftVolume() {
                return left;
            }

            @Override
            public float getRightVolume() {
                return right;
            }
        };
    }
}
