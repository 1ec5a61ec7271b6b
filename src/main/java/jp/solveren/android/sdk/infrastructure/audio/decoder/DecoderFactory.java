package jp.solveren.android.sdk.infrastructure.audio.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Makes the codec that decodes a stream of the given format. The host supplies it, for example
 * as format -> MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)).
 */
public interface DecoderFactory {
    MediaCodec createDecoder(MediaFormat format) throws IOException;
}
