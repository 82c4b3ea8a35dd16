/*
 * Scans a barcode or QR code with the camera and returns its text to the caller. onCreate reads
 * the requested mode bits and limits the shared MultiFormatReader to the matching formats.
 * surfaceCreated opens the camera on the preview surface and asks for a single preview frame.
 * onPreviewFrame either passes a decoded Result to scanResult, which finishes with result code 2,
 * or asks for one more frame. surfaceDestroyed releases the camera, and a setup failure goes to
 * scanError, which shows the message and closes.
 */
package com.syrevio.administrator.mykti.Activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.utils.Constant;
import com.syrevio.administrator.mykti.zxing.ScanListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描二维码或条码：相机的预览帧交给ZXing解码，第一个结果以结果码2返回
 */
public class CommonScanActivity extends AppCompatActivity implements ScanListener, SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; it is null whenever no camera is
     * held.
     */
    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        // The mode is a bit mask, and ALL_MODE is used when the caller passes none; each bit
        // tested below adds its formats, so a mode with both bits gives 11 barcode formats plus
        // QR_CODE.
        int mode = getIntent().getIntExtra(Constant.REQUEST_SCAN_MODE, Constant.REQUEST_SCAN_MODE_ALL_MODE);
        List<BarcodeFormat> formats = new ArrayList<>();
        if ((mode & Constant.REQUEST_SCAN_MODE_BARCODE_MODE) != 0) {
            formats.addAll(Arrays.asList(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
                    BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        }
        if ((mode & Constant.REQUEST_SCAN_MODE_QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        // The hints are set once here; decodeWithState reuses them on every frame, and reset() in
        // onPreviewFrame does not clear them.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera; the next call then
            // throws, and the catch sends the failure to scanError.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // This is a one-shot request, so only the next frame is delivered, and onPreviewFrame
            // must request each later frame itself.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            scanError(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Any pending preview callback is cleared before the preview stops and the camera is
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Clearing the field makes a second destroy call do nothing.
            camera = null;
        }
    }

    /**
     * Decodes the frame's luminance; a frame without a code asks for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The whole frame is decoded with no crop: the width and height come from the current
        // preview size, and the last false means no horizontal flip.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // Only a ReaderException (no code found, or a checksum or format error) leads to
            // another frame request; a result ends the activity through scanResult.
            scanResult(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))), new Bundle());
        } catch (ReaderException e) {
            camera.setOneShotPreviewCallback(this);
        } finally {
            // Runs after every attempt, whether it found a code or not, to clear the reader's
            // per-decode state.
            reader.reset();
        }
    }

    @Override
    public void scanResult(Result rawResult, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("result", rawResult.getText());
        // The caller gets result code 2, with the decoded text under the "result" extra and any
        // extras from the bundle.
        setResult(2, intent);
        finish();
    }

    @Override
    public void scanError(Exception e) {
        // A camera setup failure ends the scan without setting a result.
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        finish();
    }
}
