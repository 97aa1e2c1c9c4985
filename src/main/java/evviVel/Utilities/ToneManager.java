package evviVel.Utilities;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Local feedback tones through ToneGenerator. Tone ids are ToneGenerator constants: 0-9 are
 * TONE_DTMF_0..9, 10 is *, 11 is #, 15 is TONE_DTMF_D, 35 the US ringback and 40 the busy tone.
 * One generator is kept per audio stream; a new tone replaces any tone still playing. All methods
 * are synchronized because the call screen stops tones from SIP callback threads.
 */
public class ToneManager
{
    private static final int TONE_VOLUME = 80;                 // 0..100
    private static final int KEY_TONE_DURATION_MS = 120;

    /**
     * One generator per stream type, keyed by that type. It is read and changed only under the
     * class lock.
     */
    private static final Map<Integer, ToneGenerator> generators = new HashMap<>();

    private ToneManager() {}

    /**
     * Short key-press tone on the DTMF stream, e.g. playTone(5) for the "5" key. Does not block.
     */
    public static void playTone(int toneType)
    {
        // The key tone always goes to the DTMF stream; the synchronized play serializes it with
        // the other calls.
        play(toneType, AudioManager.STREAM_DTMF, KEY_TONE_DURATION_MS);
    }

    /**
     * @param toneType   ToneGenerator tone id
     * @param stream     output: 1 = loudspeaker (STREAM_SYSTEM), 0 = earpiece (STREAM_VOICE_CALL);
     *                   the value is used as the audio stream type
     * @param p3         always 0 at the call sites; not used
     * @param durationMs tone length, e.g. 1200000 for a 20 minute ringback that clearTones stops
     */
    public static void playTone(int toneType, int stream, int p3, int durationMs)
    {
        // p3 is not passed on.
        play(toneType, stream, durationMs);
    }

    /**
     * Stops and releases every generator, e.g. to end a ringback once the call is answered.
     */
    public static synchronized void clearTones()
    {
        for (ToneGenerator generator : generators.values()) {
            try {
                generator.stopTone();
            } catch (RuntimeException ex) {
                Logging.logError("ToneManager.clearTones", ex);
            }
            try {
                generator.release();
            } catch (RuntimeException ex) {
                Logging.logError("ToneManager.clearTones", ex);
            }
        }
        // The map is emptied because released generators cannot be used again; the next play
        // creates new ones.
        generators.clear();
    }

    private static synchronized void play(int toneType, int stream, int durationMs)
    {
        // Any tone still playing on any stream is stopped first, so for example switching the
        // speaker during ringback restarts the ringback on the new output only.
        for (ToneGenerator generator : generators.values()) {
            try {
                generator.stopTone();
            } catch (RuntimeException ex) {
                Logging.logError("ToneManager.play", ex);
            }
        }

        // The stream value is both the map key and the ToneGenerator stream type.
        ToneGenerator generator = getGenerator(stream);
        if (generator == null)
            return;

        try {
            // startTone returns at once, and the tone stops by itself after durationMs.
            generator.startTone(toneType, durationMs);
        } catch (RuntimeException ex) {
            Logging.logError("ToneManager.play", ex);
        }
    }

    /**
     * Returns the cached generator of the stream, creating it on first use. Null when the device
     * cannot create one (the constructor throws RuntimeException, e.g. no audio resources).
     */
    private static ToneGenerator getGenerator(int stream)
    {
        ToneGenerator generator = generators.get(stream);
        if (generator == null) {
            try {
                // Volume 80 on the generator's 0..100 scale.
                generator = new ToneGenerator(stream, TONE_VOLUME);
                generators.put(stream, generator);
            } catch (RuntimeException ex) {
                Logging.logError("ToneManager.getGenerator", ex);
                return null;
            }
        }
        return generator;
    }
}
