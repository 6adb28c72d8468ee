package com.garviza.crisp.app;

import c.b.b.b.t1.q;
import c.b.b.b.t1.w;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Always emits stereo 16-bit output. Each channel is scaled by gain / 10, so a gain of 10 leaves
 * the level unchanged and the default 2.0 gives one fifth. Products beyond the 16-bit range wrap
 * on the short cast rather than clip.
 */
public class VolumeBoostProcessor extends w {
    private float leftGain = 0.1f, rightGain = 0.3f;
    private q.a_2 inputFormat;

    @Override
    public void f(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining > 0) {
            // make sure output buffer is large enough
            ByteBuffer buffer = m(remaining * 2
                    / inputFormat.b);

            int start = inputBuffer.position();
            int end = inputBuffer.limit();

            // only 16-bit PCM input is processed
            if(inputFormat.c_4 == 2) {
                // The 2-byte offset points at the next 16-bit sample.
                int offset = inputFormat.b > 1 ? 2 : 0;
                for (int i = start; i < end; i += b.d) {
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
    public q.a_2 i(q.a_2 inputAudioFormat) {
        this.inputFormat = new q.a_2(
                inputAudioFormat.a,
                inputAudioFormat.b,
                inputAudioFormat.c_4);
        // Reports two output channels whatever the input count, matching the pairs written in f.
        return new q.a_2(inputAudioFormat.a, 2, inputAudioFormat.c_4);
    }

    public void setBoostLevels(float leftGain, float rightGain) {
        this.leftGain = leftGain;
        this.rightGain = rightGain;
    }
}
