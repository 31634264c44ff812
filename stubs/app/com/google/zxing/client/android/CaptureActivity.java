package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Stand-in for zxing's barcode scanner activity (the camera is a device). The camera's frame is the
 * picture file named by the system property "capture.frame"; it is decoded with zxing core. A code
 * found returns RESULT_OK with SCAN_RESULT, SCAN_RESULT_FORMAT and SCAN_RESULT_BYTES; no readable
 * code returns RESULT_CANCELED without data, as when the user leaves the scanner.
 */
public class CaptureActivity extends Activity {

    public static final String FRAME_PROPERTY = "capture.frame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Result result = decode(System.getProperty(FRAME_PROPERTY));
        if (result != null) {
            Intent data = new Intent("com.google.zxing.client.android.SCAN");
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            data.putExtra("SCAN_RESULT_BYTES", result.getRawBytes());
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static Result decode(String frame) {
        try {
            // javax.imageio gives the file's real pixels whatever graphics mode the host runs.
            BufferedImage image = frame == null ? null : ImageIO.read(new File(frame));
            if (image == null) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (Exception e) {
            return null;
        }
    }
}
