package jp.solveren.android.sdk.bindings.android;

/**
 * The sound player as the native host drives it. The state machine follows the one of the
 * Android MediaPlayer.
 */
public interface NicoMediaPlayerItf {

    /**
     * Sets the data source: a URI, an absolute file path or an asset name.
     */
    void setDataSource(String dataSource);

    /**
     * Opens the data source and starts decoding it.
     */
    void prepare();

    void start();

    void pause();

    void stop();

    /**
     * Stops the player and ends its decoding.
     */
    void release();

    void seekTo(int msec);

    boolean isPlaying();

    void setVolume(float left, float right);

    void setLooping(boolean loop);

    boolean isLooping();

    void setTrackNo(int trackNo);

    int getTrackNo();

    float getPitch();

    int getSampleRate();

    int getChannelCount();
}
