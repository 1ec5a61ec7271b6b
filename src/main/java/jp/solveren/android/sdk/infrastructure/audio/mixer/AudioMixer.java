package jp.solveren.android.sdk.infrastructure.audio.mixer;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;

/**
 * Mixes the PCM of its sources and writes it to an AudioTrack. While it has sources, an output
 * thread asks each active source for the next chunk, adds the samples up with each source's left
 * and right volume, clips the sum to 16 bits and writes it. A source at its end is dropped, and the
 * thread ends when no source is left; the next addSource starts another.
 */
public class AudioMixer {

    /* Samples mixed and written per round. */
    private static final int chunkSize = 1024;

    private final AudioTrack track;
    private final int channelCount;
    private final List<MixerSource> sources = new ArrayList<>();
    private Thread thread;

    /* State of the output thread only. */
    private final float[] mix = new float[chunkSize];
    private int position;
    private float leftVolume;
    private float rightVolume;

    /* The buffer the sources write into. */
    private final AudioBuffer input = this::add;

    /**
     * @param track The device's output, for 16-bit PCM in the format of every source.
     */
    public AudioMixer(AudioTrack track) {
        this.track = track;
        channelCount = track.getChannelCount();
    }

    /**
     * @return False if the source was already there.
     */
    public synchronized boolean addSource(MixerSource source) {
        if (sources.contains(source)) {
            return false;
        }
        sources.add(source);

        if (thread == null) {
            thread = new Thread(this::output);
            thread.start();
        }
        return true;
    }

    public synchronized void removeSource(MixerSource source) {
        sources.remove(source);
    }

    /**
     * Adds the PCM a source writes to the mix, from the current position on, with its volume: the
     * first channel of each frame with the left volume, the others with the right.
     */
    private void add(short[] samples, int offset, int count) {
        for (int i = 0; i < count; i++, position++) {
            mix[position] += samples[offset + i] * (position % channelCount == 0 ? leftVolume : rightVolume);
        }
    }

    private void output() {
        ByteBuffer bytes = ByteBuffer.allocate(chunkSize * 2).order(ByteOrder.nativeOrder());
        ShortBuffer pcm = bytes.asShortBuffer();
        track.play();

        while (true) {
            MixerSource[] current;
            synchronized (this) {
                sources.removeIf(MixerSource::hasReachedEOS);
                if (sources.isEmpty()) {
                    // Under the lock, so a thread started by the next addSource plays after this stop.
                    track.stop();
                    thread = null;
                    return;
                }
                current = sources.toArray(new MixerSource[0]);
            }

            Arrays.fill(mix, 0);
            for (MixerSource source : current) {
                if (source.isActive()) {
                    position = 0;
                    leftVolume = source.getLeftVolume();
                    rightVolume = source.getRightVolume();
                    source.getNextData(chunkSize, input);
                }
            }

            // What no source filled stays silent.
            for (int i = 0; i < chunkSize; i++) {
                pcm.put(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i])));
            }
            track.write(bytes.array(), 0, chunkSize * 2);
        }
    }
}
