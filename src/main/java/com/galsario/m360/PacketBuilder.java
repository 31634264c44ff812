/*
 * Serializes one fixed 128-byte little-endian packet per writeTo call, from values set through
 * chained setters. Every packet carries a 16-byte header. Video packets also carry the target size
 * and a crop rectangle, which computeScale recomputes whenever the source or target size changes.
 * The buffer and all fields persist between calls, so a caller sets only what changes and writes
 * again.
 */
package com.galsario.m360;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketBuilder {
    final private Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * The ordinal is written at offset 4, so reordering these constants changes the bytes sent:
     * VIDEO_DATA is 0, VIDEO_CODEC is 1 and HEART_BEAT is 2.
     */
    public enum PacketType {
        VIDEO_DATA,
        VIDEO_CODEC,

        HEART_BEAT
    }

    private byte[] buffer = new byte[128];

    // common header
    private int tag;
    private PacketType packetType;
    private int sequence;
    private int timestamp;

    // video codec pkt
    // video data pkt
    private int targetWidth;
    private int targetHeight;
    private int sourceWidth;
    private int sourceHeight;

    // video data pkt
    private float offsetX;
    private float offsetY;
    private float scaledWidth;
    private float scaledHeight;

    public PacketBuilder setSourceSize(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;

        computeScale();
        return this;
    }

    public PacketBuilder setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;

        computeScale();
        return this;
    }

    public PacketBuilder setTag(int tag) {
        this.tag = tag;
        return this;
    }

    public PacketBuilder setPacketType(PacketType packetType) {
        this.packetType = packetType;
        return this;
    }

    public PacketBuilder setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public PacketBuilder setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            return;
        }

        // Zeroing first keeps bytes from an earlier video packet out of a later heartbeat, which
        // writes only the header.
        Arrays.fill(buffer, (byte) 0);
        putInt(tag, buffer, 0);
        // packetType must be set before writing; a null type fails here.
        putShort((short) packetType.ordinal(), buffer, 4);
        // Offset 6 holds 30 for heartbeats and 6 for both video types.
        putShort((short) (PacketType.HEART_BEAT == packetType ? 30 : 6), buffer, 6);
        putInt(sequence, buffer, 8);
        putInt(timestamp, buffer, 12);

        // HEART_BEAT has no case, so its bytes 16 to 127 stay zero.
        switch (packetType) {
            case VIDEO_CODEC:
                // fall through
                putFloat((float) targetWidth, buffer, 16);
                putFloat((float) targetHeight, buffer, 20);
            case VIDEO_DATA:
                putFloat((float) targetWidth, buffer, 40);
                putFloat((float) targetHeight, buffer, 44);

                putFloat(offsetX, buffer, 48);
                putFloat(offsetY, buffer, 52);
                putFloat(scaledWidth, buffer, 56);
                putFloat(scaledHeight, buffer, 60);
        }

        out.write(buffer);
    }

    private void putInt(int value, byte[] buffer, int offset) {
        // Low byte first: 0x01020304 is written as 04 03 02 01.
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private void putShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    private void putFloat(float value, byte[] buffer, int offset) {
        putInt(Float.floatToIntBits(value), buffer, offset);
    }

    private void computeScale() {
        // If any size is still zero, the previous crop values are kept; they are all zero until
        // both sizes have been set.
        if (sourceWidth == 0 || sourceHeight == 0 || targetWidth == 0 || targetHeight == 0) {
            return;
        }

        // Finds the largest target-shaped box that fits in the source, in source pixels, centred.
        // Example: source 1920x1200 and target 1280x720 give scale min(1.5, 1.667) = 1.5, a
        // 1920x1080 box, offsetX 0 and offsetY (1200-1080)/2 = 60.
        float scale = Math.min(
                (float) sourceWidth / targetWidth,
                (float) sourceHeight / targetHeight
        );
        scaledWidth = (float) targetWidth * scale;
        scaledHeight = (float) targetHeight * scale;

        offsetX = (sourceWidth - scaledWidth) / 2;
        offsetY = (sourceHeight - scaledHeight) / 2;
    }
}
