/*
 * Encodes whatever is drawn on an input Surface into H.264 with MediaCodec and streams the result
 * to an EncoderListener. start sizes and rates the encoder from the device's high-quality
 * camcorder profile and the chosen Quality, hands the new Surface to the listener, starts the
 * codec and then starts a DrainThread. That thread delivers SPS and PPS once the output format is
 * known, then each encoded chunk, then end of stream. stop reverses this: it releases the surface,
 * tells the listener with a null surface, signals end of input, waits for the drain thread and
 * releases the codec. FileDumpListener can sit in front of another listener to save the stream to
 * files.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class VideoEncoder {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    public static final String avcMime = MediaFormat.MIMETYPE_VIDEO_AVC;

    public enum Quality {
        HIGH,
        LOW
    }

    public enum Resolution {
        RES_720P,
        RES_1080P,
        RES_2160P,
        RES_4320P,
        RES_8640P
    }

    /**
     * HIGH is the default; setQuality only takes effect at the next start.
     */
    private Quality quality = Quality.HIGH; // default high quality

    private Surface surface;
    private MediaCodec codec;
    private DrainThread drainThread;

    private EncoderListener listener;

    /**
     * onSurfaceCreated runs on the thread calling start or stop, and null means the surface is
     * gone; the other callbacks run on the drain thread.
     */
    public interface EncoderListener {
        void onSurfaceCreated(Surface surface);

        void onCodecConfig(byte[] sps, byte[] pps);

        /**
         * data is a scratch array that is reused for the next chunk, so a listener that keeps the
         * bytes past this call must copy them.
         */
        void onData(byte[] data, int offset, int size, long presentationTimeUs);

        void onEndOfStream();
    }

    /**
     * Writes each encoded chunk, plus its size and timestamp, to two files in external storage,
     * and passes every callback on to the next listener, which may be null.
     */
    public static class FileDumpListener implements EncoderListener {

        private EncoderListener next;

        private FileOutputStream dumpStream;
        private DataOutputStream indexStream;


        public FileDumpListener(EncoderListener nextListener) {
            next = nextListener;
        }

        @Override
        public void onSurfaceCreated(Surface surface) {
            // Files are opened only for a real surface, so the null sent by stop opens nothing;
            // the streams are closed only in onEndOfStream. If opening fails, the trace is printed
            // and any missing stream is skipped later.
            if (surface != null) {
                // Each new surface opens the same paths again, which truncates the previous dump.
                String h264FilePath = Environment.getExternalStorageDirectory() + File.separator + "m360.tx.h264";
                String idxFilePath = Environment.getExternalStorageDirectory() + File.separator + "m360.tx.index";
                try {
                    dumpStream = new FileOutputStream(h264FilePath);
                    indexStream = new DataOutputStream(new FileOutputStream(idxFilePath));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (next != null) {
                next.onSurfaceCreated(surface);
            }
        }

        @Override
        public void onCodecConfig(byte[] sps, byte[] pps) {
            if (next != null) {
                next.onCodecConfig(sps, pps);
            }
        }

        @Override
        public void onData(byte[] data, int offset, int size, long presentationTimeUs) {
            // The index gets one record per chunk: a 4-byte size, then an 8-byte pts in
            // microseconds, both big-endian through DataOutputStream. Write errors are printed and
            // the chunk is still forwarded.
            try {
                if (indexStream != null) {
                    indexStream.writeInt(size);
                    indexStream.writeLong(presentationTimeUs);
                }

                if (dumpStream != null) {
                    dumpStream.write(data, offset, size);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (next != null) {
                next.onData(data, offset, size, presentationTimeUs);
            }
        }

        @Override
        public void onEndOfStream() {
            try {
                if (indexStream != null) {
                    indexStream.close();
                }

                if (dumpStream != null) {
                    dumpStream.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (next != null) {
                next.onEndOfStream();
            }
        }
    }

    public synchronized void start(int width, int height) {
        logger.trace("+ width:{} height:{} quality:{}", width, height, quality);

        int maxWidth;
        int maxHeight;
        int fps;
        int maxBitRate;
        // The profile supplies the device's upper limits. Without one, the encoder is capped at
        // 1920x1080 and 30 fps, with no bit-rate cap.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        if (camcorderProfile != null) {
            maxWidth = camcorderProfile.videoFrameWidth;
            maxHeight = camcorderProfile.videoFrameHeight;
            fps = camcorderProfile.videoFrameRate;
            maxBitRate = camcorderProfile.videoBitRate;
        }
        else {
            maxWidth = 1920;
            maxHeight = 1080;
            fps = 30;
            maxBitRate = Integer.MAX_VALUE;
        }

        // Example: a 1080x1920 request with a 1920x1080 profile gets limits of 1080x1920, so the
        // portrait frame is not clipped.
        if (height > width) {
            // portrait: swap the limits
            int temp = maxWidth;
            maxWidth = maxHeight;
            maxHeight = temp;
        }
        logger.debug("max {}x{}@{} bitRate:{}", maxWidth, maxHeight, fps, maxBitRate);

        // Tiers go by pixel count: above 640*480*3 = 921600 is 1080P, and above 1920*1088 =
        // 2088960 is 2160P. So 1280x720 (921600) stays 720P, 1920x1080 (2073600) is 1080P and
        // 3840x2160 is 2160P.
        Resolution resolution = Resolution.RES_720P;
        if (width * height > 640 * 480 * 3) {
            resolution = Resolution.RES_1080P;
        }
        if (width * height > 1920 * 1088) {
            resolution = Resolution.RES_2160P;
        }

        // Mbps for 720P, 1080P and 2160P: HIGH gives 4, 10 and 25, and LOW gives 2, 5 and 12.5.
        float targetMbps = 4.0F;
        switch (quality) {
            case HIGH:
                switch (resolution) {
                    case RES_1080P:
                        targetMbps = 10F;
                        break;
                    case RES_2160P:
                        targetMbps = 25F;
                        break;
                }
                break;
            case LOW:
                switch (resolution) {
                    case RES_720P:
                        targetMbps = 2F;
                        break;
                    case RES_1080P:
                        targetMbps = 5F;
                        break;
                    case RES_2160P:
                        targetMbps = 12.5F;
                        break;
                }
                break;
            default:
        }

        // Each dimension is clipped to its own limit separately. The bit rate is the tier target
        // capped by the profile, so LOW 1080P asks for 5000000 bit/s unless the profile's rate is
        // lower. Frame rate is capped at 30 and a key frame is requested every 60 seconds. The
        // surface color format is what allows createInputSurface to be used.
        MediaFormat format = MediaFormat.createVideoFormat(avcMime, Math.min(maxWidth, width), Math.min(maxHeight, height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.min(fps, 30));
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.min((int) (targetMbps * 1000000), maxBitRate));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        logger.debug("current {}", format);

        boolean started = false;
        try {
            codec = MediaCodec.createEncoderByType(avcMime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // A surface left over from an earlier start is released before it is replaced.
            if (surface != null) {
                surface.release();
            }
            surface = codec.createInputSurface();
            // The listener gets the surface before codec.start, so it can attach its renderer
            // before encoding begins.
            if (listener != null) {
                listener.onSurfaceCreated(surface);
            }

            codec.start();
            started = true;
        }
        catch (MediaCodec.CodecException e) {
            logger.warn("MediaCodec got codec error\n", e);
        }
        catch (IllegalArgumentException e) {
            logger.warn("Failed to create MediaCodec\n", e);
        }
        catch (IllegalStateException e) {
            logger.warn("MediaCodec not in configured state\n", e);
        }
        catch (IOException e) {
            logger.error("Failed to create MediaCodec\n", e);
        }
        catch (NullPointerException e) {
            logger.error("Failed to create MediaCodec with null type\n", e);
        }

        // Nothing to drain: the encoder could not be set up.
        if (!started) {
            // The failed codec is released and cleared, so a later stop sees no codec and returns
            // early.
            if (codec != null) {
                codec.release();
                codec = null;
            }
            return;
        }

        // The capability listing is only logged, for diagnosis.
        MediaCodecInfo codecInfo = codec.getCodecInfo();
        MediaCodecInfo.CodecProfileLevel[] profileLevels = codecInfo.getCapabilitiesForType(avcMime).profileLevels;
        StringBuilder sb = new StringBuilder();
        sb.append("name=<").append(codecInfo.getName()).append("> ");
        sb.append("mime=<").append(avcMime).append("> ");
        if (profileLevels != null && profileLevels.length != 0) {
            sb.append("profileLevels=<");
            for (int i = 0; i < profileLevels.length; i++) {
                MediaCodecInfo.CodecProfileLevel profileLevel = profileLevels[i];
                sb.append("[profile=").append(profileLevel.profile).append(" level=").append(profileLevel.level).append("] ");
            }
            sb.append(">");
        }
        logger.debug("Supported MediaCodec Info {}", sb);

        // The thread gets its own references to the codec and listener, so a later setListener
        // does not redirect this session's output.
        drainThread = new DrainThread(codec, listener);
        drainThread.start();

        logger.trace("-");
    }

    public synchronized void stop() {
        logger.trace("+");

        // Calling stop before a successful start, or calling it twice, returns here.
        if (codec == null) {
            logger.trace("- not configure yet");
            return;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }
        // The null tells the listener that the surface it was given has been released.
        if (listener != null) {
            listener.onSurfaceCreated(null);
        }

        // stopDrain blocks until the drain thread exits, normally after it has delivered the
        // remaining output and onEndOfStream, so codec.stop below does not race with it.
        if (drainThread != null) {
            drainThread.stopDrain();
            drainThread = null;
        }

        try {
            codec.stop();
        }
        catch (IllegalStateException e) {
            logger.warn("MediaCodec not in executing state\n", e);
        }

        codec.release();
        codec = null;
        logger.trace("-");
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public void setListener(EncoderListener encoderListener) {
        this.listener = encoderListener;
    }

    private class DrainThread extends Thread {
        private final MediaCodec codec;
        private final EncoderListener listener;

        public DrainThread(MediaCodec codec, EncoderListener listener) {
            this.codec = codec;
            this.listener = listener;
        }

        @Override
        public void run() {
            // A negative timeout makes dequeueOutputBuffer wait indefinitely, so the loop ends
            // only on the end-of-stream flag or a codec exception.
            final int drainTimeoutUs = -1;
            // The scratch buffer starts at 1 KB and grows to the largest chunk seen; it never
            // shrinks.
            int allocSize = 1024;
            byte[] tempBuffer = new byte[allocSize];
            int frameCount = 0;
            logger.info("+");
            // getOutputBuffer(int) is a Lollipop API, so on older releases the thread ends at once
            // by throwing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new UnsupportedOperationException();
            }

            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (true) {
                    int outIndex = codec.dequeueOutputBuffer(bufferInfo, drainTimeoutUs);
                    if (outIndex < 0) {
                        switch (outIndex) {
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                logger.debug("INFO_TRY_AGAIN_LATER");
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat format = codec.getOutputFormat();
                                logger.debug("INFO_OUTPUT_FORMAT_CHANGED mime:{} width:{} height:{}", format.getString(MediaFormat.KEY_MIME), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
                                ByteBuffer spsBuffer = format.getByteBuffer("csd-0");
                                ByteBuffer ppsBuffer = format.getByteBuffer("csd-1");

                                // csd-0 and csd-1 hold the SPS and PPS, each prefixed by a 4-byte
                                // start code. The prefix is dropped so the listener gets bare NAL
                                // units; for example, a 20-byte csd-0 yields a 16-byte sps.
                                byte[] sps = new byte[spsBuffer.capacity() - 4];
                                spsBuffer.position(4);  // skip nalu unit 00 00 00 01
                                spsBuffer.get(sps, 0, sps.length);

                                byte[] pps = new byte[ppsBuffer.capacity() - 4];
                                ppsBuffer.position(4);  // skip nalu unit 00 00 00 01
                                ppsBuffer.get(pps, 0, pps.length);

                                if (listener != null) {
                                    listener.onCodecConfig(sps, pps);
                                }

                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                logger.debug("INFO_OUTPUT_BUFFERS_CHANGED");
                                break;
                            default:
                                throw new AssertionError("Unexpected result:" + outIndex);
                        }
                    }
                    else {
                        // Zero-size outputs, such as a bare end-of-stream buffer, are released
                        // without calling onData.
                        if (bufferInfo.size > 0) {
                            frameCount++;
                            if (allocSize < bufferInfo.size) {
                                allocSize = bufferInfo.size;
                                tempBuffer = new byte[allocSize];
                            }

                            ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                            // The buffer's position is already at bufferInfo.offset.
                            buffer.get(tempBuffer, 0, bufferInfo.size);

                            if (listener != null) {
                                listener.onData(tempBuffer, 0, bufferInfo.size, bufferInfo.presentationTimeUs);
                            }
                        }

                        // The buffer is released only after its bytes have been copied out,
                        // because the codec may reuse it afterwards.
                        codec.releaseOutputBuffer(outIndex, false);

                        // A config chunk that carries data has already gone to onData above; this
                        // branch only logs it.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
                            // the codec config data was already delivered when we got
                            // the INFO_OUTPUT_FORMAT_CHANGED status.
                            logger.trace("FLAG_CODEC_CONFIG");
                        }
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                            logger.trace("FLAG_KEY_FRAME");
                        }

                        // End of stream arrives after stopDrain signals end of input;
                        // onEndOfStream is then delivered once and the thread ends.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                            logger.info("FLAG_END_OF_STREAM exit output loop");
                            if (listener != null) {
                                listener.onEndOfStream();
                            }
                            break;  // out of while
                        }
                    }
                }
            }
            catch (MediaCodec.CodecException e) {
                logger.warn("MediaCodec got codec error\n", e);
            }
            catch (IllegalStateException e) {
                logger.warn("MediaCodec not in executing state\n", e);
            }

            logger.info("-");
        }

        public void stopDrain() {
            logger.trace("+");
            try {
                // Ends input on the codec's input surface. The codec then flushes pending frames
                // and marks its last output with the end-of-stream flag that ends run.
                codec.signalEndOfInputStream();
            }
            catch (MediaCodec.CodecException e) {
                logger.warn("MediaCodec got codec error\n", e);
            }
            catch (IllegalStateException e) {
                logger.warn("MediaCodec not in executing state\n", e);
            }

            try {
                // Waits for this thread to finish, so stop returns only after draining is over.
                join();
            }
            catch (InterruptedException e) {
                logger.error("Failed to join thread\n", e);
            }
            logger.trace("-");
        }
    }
}
