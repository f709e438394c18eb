/*
 * Synthesizes a rising three-phrase chime as 16-bit mono PCM at 44.1 kHz and plays it with alarm
 * usage on a background thread. play() sets a volatile busy flag, then builds the buffer with
 * generateTaxiMelody. That method lays phrases and gaps end to end through writePattern, writeTone
 * and writeSilence, each of which returns the next byte offset. The buffer is loaded into a
 * static-mode AudioTrack, which the thread releases after sleeping for the clip's length.
 * release() clears the flag and frees the current track, so a caller can also use it to cut
 * playback short.
 */
package uz.ziyogo.driver.service;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

public class OrderSoundPlayer {
    private static final String TAG = "OrderSoundPlayer";
    private static final int SAMPLE_RATE = 44100;

    private AudioTrack audioTrack;
    private volatile boolean isPlaying = false;

    public void play() {
        // Calls made while a clip is active return at once; only release() clears the flag.
        if (isPlaying) return;
        isPlaying = true;

        new Thread(() -> {
            try {
                byte[] sound = generateTaxiMelody();
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                AudioFormat format = new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build();

                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(attrs)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(sound.length)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();
                // This local reference lets the thread check later whether the shared field still
                // holds its own track.
                AudioTrack track = audioTrack;

                audioTrack.write(sound, 0, sound.length);
                audioTrack.play();

                // Wait for playback then release
                long durationMs = sound.length * 1000L / (SAMPLE_RATE * 2) + 300;
                // The byte count divided by 88200 (two bytes per sample) gives seconds, and 300 ms
                // are added as a margin. For the clip as built, 234176 bytes give 2655 + 300 =
                // 2955 ms.
                Thread.sleep(durationMs);
                // A release() from outside may have let a newer clip start: leave its track alone.
                if (audioTrack == track) release();

            } catch (Exception e) {
                Log.e(TAG, "Sound play error", e);
                // Releasing on failure resets the flag, so later play() calls are not blocked.
                release();
            }
        }, "OrderSoundThread").start();
    }

    public void release() {
        isPlaying = false;
        if (audioTrack != null) {
            // Exceptions from stop or release are swallowed, so the field is still set to null
            // afterwards.
            try {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
                audioTrack.release();
            } catch (Exception ignored) {}
            audioTrack = null;
        }
    }

    public boolean isPlaying() { return isPlaying; }

    // ── Tone synthesis ────────────────────────────────────────────────────────

    private byte[] generateTaxiMelody() {
        // Pattern 1 – 3-note rising: E5 G#5 B5, ending on E6
        double[][] p1 = {
            {659.3, 0.110},  // E5
            {0.0,   0.055},
            {830.6, 0.110},  // G#5
            {0.0,   0.055},
            {987.8, 0.110},  // B5
            {0.0,   0.055},
            {1319.0,0.200},  // E6
        };

        // Pattern 2 – same phrase, shorter notes
        double[][] p2 = {
            {659.3, 0.090},
            {0.0,   0.040},
            {830.6, 0.090},
            {0.0,   0.040},
            {987.8, 0.090},
            {0.0,   0.040},
            {1319.0,0.160},
        };

        // Pattern 3 – shorter still, ending on G6
        double[][] p3 = {
            {659.3, 0.080},
            {0.0,   0.030},
            {830.6, 0.080},
            {0.0,   0.030},
            {987.8, 0.080},
            {0.0,   0.030},
            {1319.0,0.130},
            {0.0,   0.060},
            {1568.0,0.250},
        };

        double gap = 0.320;
        double totalSec = 0;
        for (double[] n : p1) totalSec += n[1];
        totalSec += gap;
        for (double[] n : p2) totalSec += n[1];
        totalSec += gap;
        for (double[] n : p3) totalSec += n[1];

        // The phrases sum to 0.695, 0.55 and 0.77 s, and the two 0.32 s gaps bring the total to
        // 2.655 s, about 117088 samples. Each note's length is truncated separately, so the writes
        // never pass the end, and the write helpers also stop at the buffer's end.
        int totalSamples = (int)(totalSec * SAMPLE_RATE);
        byte[] buf = new byte[totalSamples * 2]; // 16-bit mono
        int pos = 0;

        // Volume rises across the phrases: 0.85, then 0.90, then full.
        pos = writePattern(buf, pos, p1, 0.85);
        pos = writeSilence(buf, pos, (int)(gap * SAMPLE_RATE));
        pos = writePattern(buf, pos, p2, 0.90);
        pos = writeSilence(buf, pos, (int)(gap * SAMPLE_RATE));
        writePattern(buf, pos, p3, 1.0);

        return buf;
    }

    private int writePattern(byte[] buf, int pos, double[][] notes, double volume) {
        for (double[] note : notes) {
            double freq = note[0];
            int samples = (int)(note[1] * SAMPLE_RATE);
            // A zero frequency marks a rest.
            if (freq <= 0) {
                pos = writeSilence(buf, pos, samples);
            } else {
                pos = writeTone(buf, pos, freq, samples, volume);
            }
        }
        return pos;
    }

    private int writeTone(byte[] buf, int pos, double freq, int samples, double volume) {
        // The harmonic weights sum to 1.0, so the peak is 26000 times volume, which stays within
        // the short range.
        double amp = 26000 * volume;
        // A linear fade in and out over a twelfth of the note avoids clicks. For example, a 0.110
        // s note of 4851 samples gets a fadeLen of 404, and the max keeps the divisor nonzero.
        int fadeLen = Math.max(1, samples / 12);
        // Checking pos + 1 ensures there is room for both bytes of the sample.
        for (int i = 0; i < samples && pos + 1 < buf.length; i++) {
            double env;
            if (i < fadeLen) env = (double) i / fadeLen;
            else if (i > samples - fadeLen) env = (double)(samples - i) / fadeLen;
            else env = 1.0;
            double t = (double) i / SAMPLE_RATE;
            double wave = 0.65 * Math.sin(2 * Math.PI * freq * t)
                        + 0.25 * Math.sin(2 * Math.PI * freq * 2 * t)
                        + 0.10 * Math.sin(2 * Math.PI * freq * 3 * t);
            short val = (short)(wave * amp * env);
            // Samples are written low byte first, little-endian, as 16-bit PCM in a byte array
            // expects.
            buf[pos++] = (byte)(val & 0xFF);
            buf[pos++] = (byte)((val >> 8) & 0xFF);
        }
        return pos;
    }

    private int writeSilence(byte[] buf, int pos, int samples) {
        // Each silent sample takes two zero bytes.
        for (int i = 0; i < samples * 2 && pos < buf.length; i++) buf[pos++] = 0;
        return pos;
    }
}
