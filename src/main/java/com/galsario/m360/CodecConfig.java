package com.galsario.m360;

import com.galsario.utils.AppInfoUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The H.264 decoder configuration record (AVCDecoderConfigurationRecord, ISO/IEC 14496-15) sent
 * after the codec packet header: one SPS and one PPS, each as a bare NAL unit without start code
 * (VideoEncoder strips the 00 00 00 01 of csd-0 and csd-1).
 */
public class CodecConfig {

    private static final Logger logger = LoggerFactory.getLogger("ST-M360");

    private byte[] sps = new byte[0];
    private byte[] pps = new byte[0];
    private int version;
    private int profile;
    private int compatibility;
    private int level;
    private int lengthSize;

    public void setSps(byte[] sps) {
        this.sps = sps;
    }

    public void setPps(byte[] pps) {
        this.pps = pps;
    }

    /** configurationVersion, 1. */
    public void setVersion(int version) {
        this.version = version;
    }

    /** AVCProfileIndication, such as 100 for High. */
    public void setProfile(int profile) {
        this.profile = profile;
    }

    /** profile_compatibility, the constraint flags byte. */
    public void setCompatibility(int compatibility) {
        this.compatibility = compatibility;
    }

    /** AVCLevelIndication, such as 40 for level 4.0. */
    public void setLevel(int level) {
        this.level = level;
    }

    /** lengthSizeMinusOne: 3 means 4-byte NAL unit lengths. */
    public void setLengthSize(int lengthSize) {
        this.lengthSize = lengthSize;
    }

    /**
     * The record's length in bytes: 6 header bytes, 2 + SPS, 1 count byte, 2 + PPS.
     */
    public int size() {
        return 11 + sps.length + pps.length;
    }

    /**
     * Writes the record in one write: version, profile, compatibility, level,
     * 0xFC | lengthSizeMinusOne, 0xE0 | 1 SPS, 16-bit big-endian SPS length, SPS, 1 PPS, 16-bit
     * big-endian PPS length, PPS.
     */
    public void writeTo(OutputStream out) throws IOException {
        byte[] record = new byte[size()];
        int pos = 0;
        record[pos++] = (byte) version;
        record[pos++] = (byte) profile;
        record[pos++] = (byte) compatibility;
        record[pos++] = (byte) level;
        record[pos++] = (byte) (0xFC | (lengthSize & 0x03));
        record[pos++] = (byte) (0xE0 | 1);
        record[pos++] = (byte) ((sps.length >> 8) & 0xFF);
        record[pos++] = (byte) (sps.length & 0xFF);
        System.arraycopy(sps, 0, record, pos, sps.length);
        pos += sps.length;
        record[pos++] = (byte) 1;
        record[pos++] = (byte) ((pps.length >> 8) & 0xFF);
        record[pos++] = (byte) (pps.length & 0xFF);
        System.arraycopy(pps, 0, record, pos, pps.length);
        out.write(record);
    }

    /**
     * Debug helper: logs bytes[off] to bytes[off + len - 1] as hex at trace level.
     */
    public static void dump(byte[] bytes, int off, int len) {
        if (logger.isTraceEnabled()) {
            logger.trace("len:{} <{}>", len, AppInfoUtils.toHexString(bytes, off, len));
        }
    }
}
