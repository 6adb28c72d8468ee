package com.garviza.crisp.app;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Always emits stereo 16-bit output. Each channel is scaled by gain / 10, so a gain of 10 leaves
 * the level unchanged and the default 2.0 gives one fifth. Products beyond the 16-bit range wrap
 * on the short cast rather than clip.
 */
public class VolumeBoostProcessor extends BaseAudioProcessor {
    private float leftGain = 0.1f, rightGain = 0.3f;
    private AudioProcessor.AudioFormat inputFormat;

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining > 0) {
            // make sure output buffer is large enough
            ByteBuffer buffer = replaceOutputBuffer(remaining * 2
                    / inputFormat.channelCount);

            int start = inputBuffer.position();
            int end = inputBuffer.limit();

            // only 16-bit PCM input is processed
            if(inputFormat.encoding == C.ENCODING_PCM_16BIT) {
                // The 2-byte offset points at the next 16-bit sample.
                int offset = inputFormat.channelCount > 1 ? 2 : 0;
                for (int i = start; i < end; i += inputAudioFormat.bytesPerFrame) {
                    // in interleaved stereo input the right sample follows the left one;
                    // mono input uses the same sample for both channels
                    buffer.putShort((short) (leftGain * inputBuffer.getShort(i)/10));
                    buffer.putShort((short) (rightGain * inputBuffer.getShort(i + offset)/10));
                }
            }
            ((Buffer) inputBuffer).position(inputBuffer.limit());
            ((Buffer) buffer).flip();
        }
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat) {
        this.inputFormat = new AudioProcessor.AudioFormat(
                inputAudioFormat.sampleRate,
                inputAudioFormat.channelCount,
                inputAudioFormat.encoding);
        // Reports two output channels whatever the input count, matching the pairs written in queueInput.
        return new AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, 2, inputAudioFormat.encoding);
    }

    public void setBoostLevels(float leftGain, float rightGain) {
        this.leftGain = leftGain;
        this.rightGain = rightGain;
    }
}
