/*
 * Each test registers the track and a pass-through codec with Robolectric and listens on one
 * AudioTrack. It then drives a NicoMediaPlayer through prepare, start, pause, stop, seek, looping
 * or release, and polls for the resulting state. Through onFirstPcm, a pause, stop or seek is
 * issued while PCM is already flowing. The assertions compare the collected non-zero samples with
 * the expected PCM, sometimes after a cut-short head, or check that release lets the decode
 * threads end.
 */
package jp.solveren.android.sdk.bindings.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jp.solveren.android.sdk.infrastructure.audio.decoder.DecoderFactory;
import jp.solveren.android.sdk.infrastructure.audio.mixer.AudioMixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player's jobs, on one second of 48000 Hz stereo PCM that the device holds as a file of
 * big-endian samples, with a codec for that type; what the mixer writes to the AudioTrack is
 * compared with the PCM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NicoMediaPlayerTest.ShadowSeekingMediaExtractor.class)
public class NicoMediaPlayerTest {

    private static final String path = "/sdcard/Music/theme.pcm";
    private static final String mime = "audio/x-pcm-be";
    private static final int sampleRate = 48000;
    /**
     * 48000 frames per second times 2 channels times 2 bytes, divided by 1000, gives 192 bytes per
     * millisecond.
     */
    private static final int bytesPerMs = sampleRate * 4 / 1000;

    /** Robolectric's extractor cannot seek; a device's seeks to the sample at the time. */
    @Implements(MediaExtractor.class)
    public static class ShadowSeekingMediaExtractor extends ShadowMediaExtractor {
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Sets track 0's read offset in bytes, so the next read starts at the requested time;
            // mode is ignored. For 750000 us this gives 750000 * 192 / 1000 = 144000 bytes.
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            positions[0] = (int) (timeUs * bytesPerMs / 1000);
        }
    }

    /* Left samples positive, right negative, all multiples of 4 and none silent. */
    private final short[] pcm = new short[sampleRate * 2];
    /* The samples that reached the AudioTrack, silence left out. */
    private final List<Short> written = new ArrayList<>();
    /* Run on the mixer's thread once the first PCM has been written. */
    private volatile Runnable onFirstPcm;

    private final DecoderFactory decoderFactory =
            format -> MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
    private AudioMixer mixer;
    private NicoMediaPlayer player;

    @Before
    public void setUp() {
        ByteBuffer file = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.BIG_ENDIAN);
        for (int i = 0; i < pcm.length; i++) {
            // Frame n = i / 2 has magnitude 4 * (1 + n % 8000), which runs from 4 up to 32000 and
            // repeats every 8000 frames. Even indexes are left and odd indexes are right, so frame
            // 0 is (4, -4) and frame 7999 is (32000, -32000).
            pcm[i] = (short) ((i % 2 == 0 ? 4 : -4) * (1 + i / 2 % 8000));
            file.putShort(pcm[i]);
        }
        // Registers the big-endian bytes as the single stereo 48000 Hz track of the file at path,
        // so the player's extractor reads them when it is given that path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(mime, sampleRate, 2), file.array());
        // Buffers are 4096 bytes each. The codec reads each short big-endian, matching how the
        // file was written, and puts it into the output, so the decoded values equal pcm.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            in.order(ByteOrder.BIG_ENDIAN);
            while (in.hasRemaining()) {
                out.putShort(in.getShort());
            }
        }));

        // The mixer writes to this track; the listener below ignores writes to any other track.
        AudioTrack device = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build())
                .build();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (track != device) {
                return;
            }
            // Reads the bytes in native order and drops zeros: no pcm sample is zero, so any zero
            // is silence added by the mixer.
            ShortBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer();
            synchronized (written) {
                while (samples.hasRemaining()) {
                    short sample = samples.get();
                    if (sample != 0) {
                        written.add(sample);
                    }
                }
            }
            // Copied to a local and cleared before it runs, so the hook fires once, on the first
            // write that leaves samples in written.
            Runnable action = onFirstPcm;
            if (action != null && writtenCount() > 0) {
                onFirstPcm = null;
                action.run();
            }
        });
        mixer = new AudioMixer(device);
        player = new NicoMediaPlayer(RuntimeEnvironment.getApplication(), mixer, decoderFactory);
        // The data source is set here, so every test starts from that state and varies only its
        // own calls.
        player.setDataSource(path);
    }

    @After
    public void tearDown() {
        // Runs even after tests that have already released the player themselves.
        player.release();
    }

    @Test
    public void playsThePcmScaledByItsVolumeToTheEnd() throws Exception {
        player.prepare();
        player.setVolume(0.5f, 0.25f);
        player.start();
        await(player::hasReachedEOS);

        short[] expected = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            // Every sample is a multiple of 4, so scaling is exact: 32000 gives 16000 on the left,
            // and -32000 gives -8000 on the right.
            expected[i] = (short) (pcm[i] * (i % 2 == 0 ? 0.5f : 0.25f));
        }
        assertEquals(sampleRate, player.getSampleRate());
        assertArrayEquals(expected, written());
    }

    @Test
    public void pauseStopsThePcmAndStartGoesOn() throws Exception {
        player.prepare();
        // Pausing inside the first write makes the pause land after some PCM has played but before
        // the end.
        onFirstPcm = player::pause;
        player.start();
        await(() -> !player.isPlaying());
        int atPause = writtenCount();
        // No new samples during 200 ms shows that the pause holds; atPause below pcm.length shows
        // that it came before the end.
        Thread.sleep(200);
        assertTrue(writtenCount() == atPause && atPause < pcm.length);

        player.start();
        await(player::hasReachedEOS);
        // Resuming continues where playback paused, so the whole PCM arrives exactly once, with no
        // gap and no repeat.
        assertArrayEquals(pcm, written());
    }

    @Test
    public void stopThenPrepareAndStartPlaysFromTheStart() throws Exception {
        player.prepare();
        // Stops inside the first write; after the new prepare, playback must restart at sample 0
        // after the cut-short head.
        onFirstPcm = player::stop;
        player.start();
        await(() -> !player.isPlaying());

        player.prepare();
        player.start();
        await(player::hasReachedEOS);
        assertPlayed(0);
    }

    @Test
    public void startAfterTheEndPlaysAgainFromTheStart() throws Exception {
        player.prepare();
        player.start();
        await(player::hasReachedEOS);

        // After EOS, start alone plays the PCM a second time, without a new prepare.
        player.start();
        await(player::hasReachedEOS);
        short[] twice = Arrays.copyOf(pcm, 2 * pcm.length);
        System.arraycopy(pcm, 0, twice, pcm.length, pcm.length);
        assertArrayEquals(twice, written());
    }

    @Test
    public void seekToGoesOnFromThatTime() throws Exception {
        player.prepare();
        // Seeks inside the first write. 750 ms is 750 * 192 / 2 = 72000 samples in, so after the
        // head the last 24000 samples of pcm must follow.
        onFirstPcm = () -> player.seekTo(750);
        player.start();
        await(player::hasReachedEOS);
        assertPlayed(750 * bytesPerMs / 2);
    }

    @Test
    public void loopingPlaysAgainFromTheStart() throws Exception {
        player.setLooping(true);
        player.prepare();
        player.start();
        // Waits for two full passes and then pauses; only the first two passes are compared,
        // because more samples may arrive before the pause.
        await(() -> writtenCount() >= 2 * pcm.length);
        player.pause();

        short[] twice = Arrays.copyOf(pcm, 2 * pcm.length);
        System.arraycopy(pcm, 0, twice, pcm.length, pcm.length);
        assertArrayEquals(twice, Arrays.copyOf(written(), twice.length));
    }

    @Test
    public void releaseEndsTheDecodeThread() throws Exception {
        // The threads that appeared during prepare are treated as the decode threads.
        Set<Thread> decodeThreads = prepareAndGetItsThreads();

        player.release();
        await(() -> decodeThreads.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void releaseAfterStopAndANewDataSourceEndsTheDecodeThread() throws Exception {
        Set<Thread> decodeThreads = prepareAndGetItsThreads();
        player.start();
        await(() -> writtenCount() > 0);

        player.stop();
        // A new data source is set after stop; release must still end the threads started by the
        // first prepare.
        player.setDataSource(path);
        player.release();
        await(() -> decodeThreads.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void aStoppedDecoderDoesNotCompleteThePlayer() {
        player.prepare();
        // Stops the decoder directly and then sends an empty write through DataCallback; with the
        // decoder stopped, that write must not mark the end of stream.
        player.decoder.stop();
        new DataCallback(player).write(new short[0], 0, 0);
        assertFalse(player.hasReachedEOS());
    }

    @Test
    public void startBeforePrepareIsIgnoredAndPrepareWithoutDataSourceOnlyWarns() {
        player.start();
        assertFalse(player.isPlaying());

        // A player that never got a data source: prepare only logs a warning mentioning
        // setDataSource, and start after it leaves the player not playing.
        NicoMediaPlayer noSource = new NicoMediaPlayer(RuntimeEnvironment.getApplication(), mixer, decoderFactory);
        noSource.prepare();
        noSource.start();
        assertFalse(noSource.isPlaying());
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.contains("prior to setDataSource")));
    }

    /**
     * Prepares the player and returns the threads that prepare started, at least one.
     */
    private Set<Thread> prepareAndGetItsThreads() {
        // Snapshots of all live threads taken before and after prepare; their difference is what
        // prepare started.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        player.prepare();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertFalse(started.isEmpty());
        return started;
    }

    /**
     * Asserts that the AudioTrack got the PCM from the start up to some point, and after it all the
     * PCM from sample from on.
     */
    private void assertPlayed(int from) {
        short[] all = written();
        // head is the number of samples written before the jump: all written samples minus the
        // pcm.length - from samples after it. For from = 72000 and 100000 written, head = 100000 -
        // 24000 = 76000.
        int head = all.length - (pcm.length - from);
        assertTrue(head > 0 && head < pcm.length);
        // copyOf pads with zeros past pcm.length, but head is below pcm.length, so the copy at
        // head overwrites all the padding.
        short[] expected = Arrays.copyOf(pcm, all.length);
        System.arraycopy(pcm, from, expected, head, pcm.length - from);
        assertArrayEquals(expected, all);
    }

    private int writtenCount() {
        // written is filled on the mixer's thread, so every read locks the same list.
        synchronized (written) {
            return written.size();
        }
    }

    private short[] written() {
        synchronized (written) {
            short[] samples = new short[written.size()];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = written.get(i);
            }
            return samples;
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls of 10 ms, about 10 s in all; the final check fails the test if the
        // condition is still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
