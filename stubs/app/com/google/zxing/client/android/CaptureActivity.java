package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for zxing's barcode scanner activity (the camera is a device). It returns no result.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
