package jp.solveren.android.sdk.bindings.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaFormat;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioBuffer;
import jp.solveren.android.sdk.infrastructure.audio.AudioSource;
import jp.solveren.android.sdk.infrastructure.audio.decoder.AudioDecoder;
import jp.solveren.android.sdk.infrastructure.audio.decoder.DecoderFactory;
import jp.solveren.android.sdk.infrastructure.audio.mixer.AudioMixer;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerSource;

/*
 * Notes on State Machine:
 *
 * The NicoMediaPlayer is a thin wrapper on top of the AudioDecoder class and the AudioSource object,
 * both of which do the majority of the work involved in decoding and feeding PCM data. The state
 * machine follows the one of the Android MediaPlayer.
 *
 * Specifically:
 *
 * - stop can be called on all states, but only has an effect once prepared
 * - prepare only has an effect from INITIALIZED/STOPPED
 * - getSampleRate, getChannelCount and getFormat reflect the stream only after prepare
 * - getNextData only has an effect on a player in STARTED state
 */

/**
 * Implementation of the NicoMediaPlayerItf interface. This is the workhorse unit of the Android side
 * of the sound architecture.
 */
public class NicoMediaPlayer implements NicoMediaPlayerItf, AudioSource.BufferStateListener, MixerSource {

    private static final String logTag = NicoMediaPlayer.class.getSimpleName();

    enum State {
        ERROR,
        IDLE,
        INITIALIZED,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETE
    }

    /* This group of objects are provided along with the object on construction. */
    final AudioMixer mixer;
    private final Context context;
    private final DecoderFactory decoderFactory;

    /* This group of objects are generated as part of the prepare step. */
    private MediaFormat format;
    AudioDecoder decoder;
    AudioSource source;

    /* This group of objects keep track of status. */
    private String dataSource;

    /**
     * Set only through onBufferStateChange. The decode thread waits while this is FULL.
     */
    int bufferState = AudioSource.BufferState.NEEDS_DATA;

    /* This group of objects store the next data that's wanted. */
    private AudioBuffer dataCallback;
    /**
     * Created on first use and reused for every later decode call.
     */
    AudioBuffer readCallback;
    /**
     * The mixer's target buffer from the latest getNextData call. Each call replaces the previous
     * one.
     */
    AudioBuffer outputBuffer;
    
    /* This group of objects provide multithread synchronization. */
    final Object processLock = new Object();

    /* This group of objects are state that's managed by the interface. */
    State state = State.IDLE;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private float pitch = 1.0f;
    /**
     * Sample rate, channel count and channel mask keep these stereo 44100 Hz defaults until
     * prepare reads the decoder's format.
     */
    private int sampleRate = 44100;
    private int channelCount = 2;
    private int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
    boolean looping = false;
    private int trackNo;
    /**
     * True from seekTo until the source next reports a full buffer.
     */
    private boolean seeking = false;

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Constructor for NicoMediaPlayer.
     * @param context Application context, needed only for decoder instantiation.
     * @param mixer The AudioMixer instance to which this instance should be associated.
     * @param decoderFactory A factory called upon to generate Decoder implementations.
     */
    public NicoMediaPlayer(Context context, AudioMixer mixer, DecoderFactory decoderFactory) {
        this.context = context;
        this.mixer = mixer;
        this.decoderFactory = decoderFactory;
    }

    /**
     * Waits while the buffer is full or the decoder is finished, then lets the decoder
     * produce the next data unless it has finished.
     */
    static void decodeNextBuffer(NicoMediaPlayer player) {
        // Waits only once, without looping. It is woken by onBufferStateChange on NEEDS_DATA or by
        // release. Afterwards isFinished is checked again under the decoder monitor, so a finished
        // decoder is never asked to decode. The check is made under processLock, so no wake-up is
        // lost before the wait, and a stopped decoder, whose wake-ups may be over, is not waited on.
        synchronized (player.processLock) {
            if ((player.bufferState == AudioSource.BufferState.FULL || player.decoder.isFinished())
                    && !player.decoder.isStopped()) {
                try {
                    player.processLock.wait();
                } catch (InterruptedException e) {
                    Logger.postReleaseError("failed processLock.wait()", e);
                }
            }
        }
        // Creating readCallback and calling decode both happen under the decoder monitor.
        synchronized (player.decoder) {
            if (!player.decoder.isFinished()) {
                if (player.readCallback == null) {
                    player.readCallback = new ReadCallback(player);
                }
                player.decoder.decode(player.readCallback);
            }
        }
    }

    /**
     * Returns the stereo balance. Note that one may be attenuated or amplified relative to the other.
     *
     * See setVolume.
     *
     * @return The left attenuation coefficient.
     */
    @Override
    public float getLeftVolume() {
        return leftVolume;
    }

    /**
     * Returns the stereo balance. Note that one may be attenuated or amplified relative to the other.
     *
     * See setVolume.
     *
     * @return The right attenuation coefficient.
     */
    @Override
    public float getRightVolume() {
        return rightVolume;
    }

    /**
     * Returns the track number.
     *
     * See setTrackNo.
     *
     * @return The track number.
     */
    @Override
    public int getTrackNo() {
        return trackNo;
    }

    /**
     * Get the pitch adjust.
     * @return The pitch adjust value.
     */
    @Override
    public float getPitch() {
        return pitch;
    }

    public int getChannelMask() {
        return channelMask;
    }

    /**
     * Returns the sample rate of the PCM stream this player provides. Note that this will only provide
     * the stream's value once prepare is called.
     * @return The sample rate of the PCM stream, in samples per second.
     */
    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Returns the channel count of the PCM stream this player provides. Note that this will only
     * provide the stream's value once prepare is called.
     * @return The channel count of the PCM stream.
     */
    @Override
    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Returns the looping flag.
     * @return True if this player is in a looping state and false otherwise.
     */
    @Override
    public boolean isLooping() {
        return looping;
    }

    /**
     * Implement the seek support.
     * @param msec Position to seek to.
     */
    @Override
    public void seekTo(int msec) {
        Logger.i(logTag, "seekTo called on state=" + state.name());

        // Before prepare there is no decoder, so the seek is ignored. Flushing the source drops
        // PCM that was decoded from the old position; under the decoder monitor, nothing is
        // decoded from the new position before it.
        if (decoder != null) {
            synchronized (decoder) {
                decoder.seekTo(msec);
                if (source != null) {
                	source.flush();
                }
            }

            seeking = true;
        }
    }

    @Override
    public boolean isPlaying() {
        return state == State.STARTED;
    }

    @Override
    public boolean isActive() {
        return isPlaying();
    }

    /**
     * Starts playback. Media player must be prepared, paused or completed in order to start.
     */
    @Override
    public void start() {
        Logger.i(logTag, "start called on state=" + state.name());
        // Any other state is ignored, as in Android MediaPlayer. Adding the player to the mixer
        // lets the mixer begin pulling data through getNextData.
        switch (state) {
            case PREPARED:
            case PLAYBACK_COMPLETE:
            case PAUSED: {
                this.state = State.STARTED;
                mixer.addSource(this);
            }
        }
    }

    /**
     * Pauses out playback - acts much like start. Requires that stream status is playing before it
     * is called.
     */
    @Override
    public void pause() {
        Logger.i(logTag, "pause called on state=" + state.name());
        // Only STARTED can pause. In every other state the call has no effect.
        switch (state) {
            case STARTED: {
                mixer.removeSource(this);
                state = State.PAUSED;
            }
        }
    }

    /**
     * Stops audio playback. prepare must be called again before playing.
     */
    @Override
    public void stop() {
        Logger.i(logTag, "stop called on state=" + state.name());
        switch (state) {
            case STARTED:
            case PREPARED:
            case PLAYBACK_COMPLETE:
            case PAUSED: {
                // The player leaves the mixer before the decoder stops, so the mixer does not pull
                // from a stream that is being torn down.
                mixer.removeSource(this);

                if (decoder != null) {
                    decoder.stop();
                }

                if (source != null) {
                    source.flush();
                }

                // STOPPED is one of the two states from which prepare builds a fresh decoder and
                // decode thread.
                state = State.STOPPED;
            }
        }
    }

    /**
     * Sets the data source of this player and moves it to the INITIALIZED state.
     * @param dataSource The data source.
     */
    @Override
    public void setDataSource(String dataSource) {
        // Moves to INITIALIZED from any state. Only prepare creates the decoder.
        this.dataSource = dataSource;
        state = State.INITIALIZED;
    }

    /**
     * Prepares the player for playback with a new decoder.
     * When this method returns, the player will be in the prepared state and ready for playback.
     *
     * This only has an effect prior to playing a file, or after stop is called.
     */
    @Override
    public void prepare() {
        // Without a data source, prepare only logs a warning and the state is left unchanged.
        if (dataSource == null)  {
            Logger.postReleaseWarn("NicoMediaPlayer::prepare() called prior to setDataSource");
        }
        else {
            if (state == State.INITIALIZED || state == State.STOPPED) {
                decoder = new AudioDecoder(context, dataSource, decoderFactory);

                decoder.prepare();

                format = decoder.getFormat();

                // The decoder's format must supply both of these keys. The channel mask is
                // optional, and without it the stereo default stays.
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                if (format.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
                    channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_MASK);
                }

                // Every successful prepare starts a new DecodeLoop thread for this player.
                new Thread(new DecodeLoop(this)).start();
                
                state = State.PREPARED;
            }
        }
    }

    @Override
    public void getNextData(int size, AudioBuffer callback) {
        // Called by the mixer. Nothing is read unless the player is STARTED and has a source.
        if (isPlaying() && source != null) {
            if (dataCallback == null) {
                dataCallback = new DataCallback(this);
            }

            // Stored so that DataCallback can write the PCM it reads into the caller's buffer.
            outputBuffer = callback;
            source.read(size, dataCallback);
        }
    }

    @Override
    public boolean hasReachedEOS() {
        return state == State.PLAYBACK_COMPLETE;
    }

    /**
     * Sets the stereo balance. Note that one may be attenuated or amplified relative to the other.
     *
     * @param left The left attenuation coefficient.
     * @param right The right attenuation coefficient.
     */
    @Override
    public void setVolume(float left, float right) {
        // Stored as given, with no clamping, so either channel may be amplified.
        leftVolume = left;
        rightVolume = right;
    }

    /**
     * Sets the track number of this player.
     *
     * @param trackNo The track number to associate with the track.
     */
    @Override
    public void setTrackNo(int trackNo) {
        this.trackNo = trackNo;
    }

    /**
     * Sets the looping flag.
     * @param loop True if the player will be looping from now on, false if looping should be turned off.
     */
    @Override
    public void setLooping(boolean loop) {
        looping = loop;
    }

    /**
     * Stops the player and wakes up the decoding thread.
     */
    @Override
    public void release() {
        // stop runs first so the player leaves the mixer. The notify then releases a decode thread
        // that is blocked in wait.
        stop();
        
        // dump the decoding thread out of wait()
        synchronized (processLock) {
        	processLock.notify();
        }
    }

    @Override
    public void onBufferStateChange(int newBufferState) {
    	bufferState = newBufferState;
    	// Only NEEDS_DATA wakes the decode thread. FULL leaves it waiting.
    	if (bufferState == AudioSource.BufferState.NEEDS_DATA) {
	        synchronized (processLock) {
    			processLock.notify();
    		}
    	}

    	if (bufferState == AudioSource.BufferState.FULL && seeking) {
    		// a full buffer ends the seek
    		seeking = false;
    	}
    }
}
