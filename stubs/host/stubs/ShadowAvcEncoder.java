package stubs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's H.264 (AVC) hardware encoder behind MediaCodec (listed in
 * robolectric.properties; it builds on Robolectric's ShadowMediaCodec, which keeps the buffer
 * queues). It takes its picture from an input surface, as screen encoders do: createInputSurface
 * gives the surface, and once started the screen is composed into it at the configured frame
 * rate until end of input or stop. Its output is a real Baseline-profile H.264 stream for the
 * configured size: SPS and PPS (csd-0, csd-1, each with its 4-byte start code) in the output
 * format, an IDR picture first and then every I-frame interval, P pictures between, each access
 * unit padded with filler data to the configured bit rate as a constant-bit-rate encoder does.
 * Under Robolectric nothing draws pixels, so every picture it codes is the blank (mid-grey) screen.
 */
@Implements(MediaCodec.class)
public class ShadowAvcEncoder extends ShadowMediaCodec {

    public static final String NAME = "stand-in.avc.encoder";
    private static final byte[] START = {0, 0, 0, 1};
    private static final int OUTPUT_SIZE = 256 * 1024;

    /** Encodes one picture: the input holds frame number, width, height, access unit size, IDR. */
    private static final CodecConfig AVC = new CodecConfig(20, OUTPUT_SIZE, new CodecConfig.Codec() {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.remaining() < 20) {
                return; // end of stream: no picture
            }
            int frame = in.getInt();
            int width = in.getInt();
            int height = in.getInt();
            int size = Math.min(in.getInt(), out.remaining());
            boolean idr = in.getInt() != 0;
            byte[] slice = slice(width, height, frame, idr);
            out.put(START).put(slice);
            int filler = size - out.position() - 5 - 1;
            if (filler > 0) {
                out.put(START).put((byte) 0x0C);
                for (int i = 0; i < filler; i++) {
                    out.put((byte) 0xFF);
                }
                out.put((byte) 0x80);
            }
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(join(START, sps(format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT)))));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(join(START, pps())));
        }
    });

    private volatile Thread screen;
    private volatile boolean composing;
    private MediaFormat format;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
            addEncoder(name, AVC);
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        format = getInputFormat();
        return new Surface();
    }

    @Implementation
    protected String getCanonicalName() {
        return NAME;
    }

    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        return MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {baseline})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        if (format != null) {
            composing = true;
            screen = new Thread(this::compose, "screen-to-encoder");
            screen.setDaemon(true);
            screen.start();
        }
    }

    /** Feeds a picture of the screen to the encoder at the frame rate; drops it when the encoder is full. */
    private void compose() {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int fps = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        int unit = Math.max(64, format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / fps);
        int gop = Math.max(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * fps);
        long period = 1_000_000_000L / fps;
        long next = System.nanoTime();
        int frame = 0;
        int idrs = 0;
        while (composing) {
            int index = native_dequeueInputBuffer(0);
            if (index >= 0) {
                boolean idr = frame % gop == 0;
                ByteBuffer in = getBuffer(true, index);
                in.clear();
                // P pictures count frames since the IDR; IDRs count themselves
                in.putInt(idr ? idrs++ : frame % gop).putInt(width).putInt(height).putInt(unit).putInt(idr ? 1 : 0);
                native_queueInputBuffer(index, 0, 20, System.nanoTime() / 1000, idr ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                frame++;
            }
            next += period;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void stopComposing() {
        composing = false;
        Thread t = screen;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        screen = null;
    }

    /** End of input: no more pictures; the end-of-stream buffer follows the pending ones. */
    @Implementation
    protected void signalEndOfInputStream() {
        stopComposing();
        int index = native_dequeueInputBuffer(-1);
        if (index >= 0) {
            native_queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implementation
    protected void native_stop() {
        stopComposing();
    }

    @Implementation
    protected void native_release() {
        stopComposing();
    }

    // ---- H.264 bitstream (ITU-T H.264: Baseline profile, CAVLC) ----

    /** Level for the picture size in macroblocks: 3.1 up to 720p, 4.0 up to 1080p, else 5.1. */
    static int level(int width, int height) {
        int mbs = ((width + 15) / 16) * ((height + 15) / 16);
        return mbs <= 3600 ? 31 : mbs <= 8192 ? 40 : 51;
    }

    public static byte[] sps(int width, int height) {
        int mbW = (width + 15) / 16;
        int mbH = (height + 15) / 16;
        Bits b = new Bits();
        b.u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, level(width, height));
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0); // sps id, log2_max_frame_num - 4, poc type 2, 1 ref frame, no gaps
        b.ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1); // size, frame_mbs_only, direct_8x8_inference
        boolean crop = mbW * 16 != width || mbH * 16 != height;
        b.u(1, crop ? 1 : 0);
        if (crop) {
            b.ue(0).ue((mbW * 16 - width) / 2).ue(0).ue((mbH * 16 - height) / 2);
        }
        b.u(1, 0); // no VUI
        return b.trailing();
    }

    public static byte[] pps() {
        Bits b = new Bits();
        b.u(8, 0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0);
        b.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    /** One slice covering the picture: an IDR of intra 16x16 DC macroblocks, or a P picture of skipped ones. */
    static byte[] slice(int width, int height, int frame, boolean idr) {
        int mbs = ((width + 15) / 16) * ((height + 15) / 16);
        Bits b = new Bits();
        if (idr) {
            b.u(8, 0x65).ue(0).ue(7).ue(0).u(4, 0).ue(frame & 1).u(1, 0).u(1, 0).se(0).ue(1);
            for (int i = 0; i < mbs; i++) {
                b.ue(3).ue(0).se(0).u(1, 1); // I_16x16 DC, chroma DC, qp delta 0, no DC coefficients
            }
        } else {
            b.u(8, 0x41).ue(0).ue(5).ue(0).u(4, frame & 15).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1);
            b.ue(mbs); // every macroblock skipped
        }
        return b.trailing();
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A NAL unit written bit by bit, with emulation prevention bytes. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;
        private int zeros;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) {
                    put(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        private void put(int b) {
            if (zeros >= 2 && b <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }

        byte[] trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }
}
