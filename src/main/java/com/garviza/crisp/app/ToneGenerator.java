package com.garviza.crisp.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Generates pure tone at a given frequency using AudioTrack.
 */
class ToneGenerator {
    /**
     * 2400 samples make 0.1 s at 24000 Hz. Each sample takes 4 bytes in buffer: one 16-bit tone
     * value and one 16-bit zero for the other channel.
     */
    int sampleRate = 24000;
    int bufferSize = sampleRate / 10;
    double samples[] = new double[bufferSize];
    byte buffer[] = new byte[4 * bufferSize];
    double frequency = 400.0;
    Thread playbackThread = null;
    boolean stopped = false;
    AudioTrack audioTrack = null;
    /**
     * Counts buffers, so 10000 caps playback at 1000 s. It is never reset, so a later start only
     * plays what remains.
     */
    int framesLeft = 10000;
    float volume = 1.0f;
    boolean silenceFirst = true;

    synchronized void fillBuffer(int frame) {

        for (int j = 0; j < bufferSize; ++j) {
            // Phase comes from the absolute sample index, so consecutive buffers join without a
            // jump.
            double t =    2.0 * Math.PI * (bufferSize * frame + j);
            t /= (double) sampleRate / frequency;
            samples[j] = Math.sin(t) * 0.01f  * volume;
        }

        // convert to sint16 samples
        int bufIdx = 0;
        for (double s : samples) {
            // Values are little-endian, low byte first. When silenceFirst is true the tone fills
            // the first (left) slot and the zero fills the second; when false, the order is
            // reversed.
            if (!silenceFirst) {
                buffer[bufIdx++] = 0;
                buffer[bufIdx++] = 0;
            }
            short sample = (short) (s * 32767.0);
            buffer[bufIdx++] = (byte) (sample & 0xFF);
            buffer[bufIdx++] = (byte) ((sample & 0xFF00) >>> 8);
            if (silenceFirst) {
                buffer[bufIdx++] = 0;
                buffer[bufIdx++] = 0;
            }
        }
    }

    synchronized void startPlayback() {

        stopped = false;

        playbackThread = new Thread() {
            public void run() {
                try  {
                    // The track holds two buffers' worth of bytes.
                    audioTrack =new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .build())
                            .setBufferSizeInBytes(buffer.length * 2)
                            .build();





                    // The loop ends on stop() or when framesLeft runs out.
                    for (int i = 0; !stopped && (framesLeft-- > 0); ++i) {
                        fillBuffer(i);
                        // stop() releases the track under this lock, so no write meets a released
                        // track.
                        synchronized (ToneGenerator.this) {
                            if (stopped) break;
                            audioTrack.write(buffer, 0, buffer.length);
                            if (i == 0) {
                                // start playing once the first buffer is written
                                audioTrack.play();
                            }
                        }
                    }
                    // A stop() that came before the track was made found none to release, so it
                    // runs again now that the track exists.
                    if (stopped) stop();
                } catch (Exception e) {
                    Log.e("Tone", e.toString());
                } catch (OutOfMemoryError e) {
                    Log.e("Tone", e.toString());
                }
            }
        };
        playbackThread.start();
    }

    /**
     * Create a ToneGenerator with the specified frequency and channel
     * layout and start playing it.
     */
    public static ToneGenerator create(int frequency, boolean silenceFirst) {
        ToneGenerator t = new ToneGenerator();
        t.frequency = frequency;
        t.silenceFirst = silenceFirst;
        t.startPlayback();

        return t;
    }

    /**
     * Set the boost that the tone should be played at.
     */
    public void setVolumeBoost(float boost) {
        // For example, a boost of 50 gives volume 10 and a peak sample of about 3277; a boost of
        // 100 reaches full scale.
        volume = (float) Math.pow(10.0, boost / 50.0f);

        Log.e("hearing test", "volume boost: " + volume);
    }

    synchronized void stop() {
        // The flag is set under the lock that the playback loop writes under, so the loop exits
        // before its next write to the released track.
        stopped = true;
        if (playbackThread != null) {
            try {
                playbackThread.interrupt();
                playbackThread = null;
            } catch (Exception e) {
                // ignore
            }
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
