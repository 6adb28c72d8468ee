/*
 * Builds a whole WAV file in memory, a 44-byte header followed by the samples, and writes it to a
 * path in one write. The sample array is kept by reference, so changes made to it before write
 * appear in the file.
 */
package com.garviza.crisp.app;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes 16-bit PCM mono samples as a WAV file.
 */
public class WavWriter {
    /**
     * The engine's recording rate; its callers hand over samples only.
     */
    private static final int SAMPLE_RATE = 48000;
    private final short[] data;

    public WavWriter(short[] data) {
        this.data = data;
    }

    public void write(String path) throws IOException {
        // Each 16-bit sample takes two bytes; for example, one second at 48000 Hz is 96000 data
        // bytes.
        int size = data.length * 2;
        // Little-endian, as WAV requires for both the header fields and the PCM samples.
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, that is 36 header bytes plus the
        // data. The byte rate is 48000 × 2, the block align is 2 and the bit depth is 16.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (short s : data) b.putShort(s);
        // The file is created or overwritten, and try-with-resources closes it even if the write
        // throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(b.array());
        }
    }
}
