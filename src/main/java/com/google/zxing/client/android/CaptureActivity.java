/*
 * Runs a camera preview and passes frames, one at a time, to a single background thread that
 * decodes them with zxing's QR reader. The volatile busy flag links the two threads.
 * onPreviewFrame sets it before queuing a frame, and decode clears it when the frame holds no
 * code. Once a code is found it stays set, so new frames and openCamera are both refused. On a
 * hit, the camera is closed on the UI thread and a QrProvisionController takes over: its saved
 * callback ends the activity with RESULT_PROVISIONED, and its timeout callback clears busy and
 * reopens the camera to scan again. The camera is opened on resume or when permission is granted,
 * and released on pause.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valnorel.Logger;
import valnorel.QrProvisionController;

/**
 * Scans a provisioning QR code: each camera preview frame is decoded with zxing until a code is
 * found, which then drives QR provisioning. Ends with 2009 once a provisioned account is saved.
 */
public class CaptureActivity extends BaseAppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback,
        QrProvisionController.CredentialsSavedListener, QrProvisionController.RequestTimeoutListener {

    public static final int RESULT_PROVISIONED = 2009;

    /**
     * A single thread, so frames are decoded in order and the one QRCodeReader below is only ever
     * used by one thread at a time; it is stopped in onDestroy.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Null whenever no camera is held; closeCamera resets it to null so that openCamera can open
     * the camera again.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    // Set while a frame is decoded and after a code is found, so frames meanwhile are skipped.
    private volatile boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);
        SurfaceView preview = findViewById(R.id.preview_view);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission, the camera is opened later from onRequestPermissionsResult, or
        // the activity finishes if the user refuses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // refused and finishes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow also drops any frame still waiting in the queue and interrupts the running
        // task.
        decoder.shutdownNow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The surface may appear before or after the camera opens; whichever comes second attaches
        // the preview, here or in openCamera.
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a camera opened later does not try to attach a destroyed surface.
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Skips frames while one is being decoded or after a code was found, so frames do not pile
        // up in the executor queue.
        if (busy) {
            return;
        }
        busy = true;
        // The size is read here, on the callback thread and before closeCamera can release the
        // camera, and is passed by value to the decode thread.
        Camera.Size size = camera.getParameters().getPreviewSize();
        decoder.execute(() -> decode(data, size.width, size.height));
    }

    @Override
    public void onCredentialsSaved() {
        setResult(RESULT_PROVISIONED);
        finish();
    }

    @Override
    public void onRequestTimeout() {
        Toast.makeText(this, R.string.provisioning_error, Toast.LENGTH_LONG).show();
        // Clears the flag left set by the found code; without this, openCamera would return at
        // once and the scan would not restart.
        busy = false;
        openCamera();
    }

    private void decode(byte[] data, int width, int height) {
        try {
            // The whole frame is the luminance area. With the default NV21 preview format, the
            // first width*height bytes are the Y plane, and that is all PlanarYUVLuminanceSource
            // reads.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            // Camera and controller work is moved to the UI thread; busy stays set, so no further
            // frame is decoded meanwhile.
            runOnUiThread(() -> onCodeFound(result));
        } catch (ReaderException e) {
            // No code in this frame, so the next frame is allowed through.
            busy = false;
        } finally {
            // Resets the reader after every attempt, hit or miss, before the next frame uses it
            // again.
            reader.reset();
        }
    }

    private void onCodeFound(Result result) {
        // Closed first so that no frames arrive during provisioning; openCamera also refuses while
        // busy stays set.
        closeCamera();
        QrProvisionController controller = new QrProvisionController(this);
        controller.setScanResult(result);
        controller.setCredentialsListener(this);
        controller.setTimeoutListener(this);
        controller.startProvisioning();
    }

    private void openCamera() {
        // Returns if the camera is already open or a found code is being provisioned.
        if (camera != null || busy) {
            return;
        }
        try {
            // Camera.open() returns null on a device without a back-facing camera and throws when
            // the camera is in use or not allowed; both cases end in the null check below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logger.log("CaptureActivity", "Camera not opened: " + e.getMessage());
        }
        if (camera == null) {
            Toast.makeText(this, R.string.capture_no_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated attaches it later.
        if (surfaceHolder != null) {
            showPreview();
        }
        camera.startPreview();
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Logger.log("CaptureActivity", "No preview display: " + e.getMessage());
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before release so that no frame reaches onPreviewFrame for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
