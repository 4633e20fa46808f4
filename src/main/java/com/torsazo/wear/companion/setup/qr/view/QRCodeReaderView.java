package com.torsazo.wear.companion.setup.qr.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.Map;

/**
 * The camera finder: shows the back camera's preview and decodes each preview frame (NV21) with
 * ZXing's QR reader while scanning is on; a read code goes to the listener with the frame and the
 * camera's parameters. Without a camera the listener's cameraNotFound is called.
 */
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, byte[] frame, Camera.Parameters parameters);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    private static final Map<DecodeHintType, Object> HINTS = Collections.<DecodeHintType, Object>singletonMap(
            DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));

    private final QRCodeReader mReader = new QRCodeReader();
    private OnQRCodeReadListener mListener;
    private Camera mCamera;
    private volatile boolean mCanScan = true;

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        mListener = listener;
    }

    public void setCanScan(boolean canScan) {
        mCanScan = canScan;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            if (mListener != null) {
                mListener.cameraNotFound();
            }
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (java.io.IOException e) {
            releaseCamera();
            if (mListener != null) {
                mListener.cameraNotFound();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        decodeFrame(data, size.width, size.height, parameters);
    }

    /**
     * Decodes one preview frame (NV21: its first width * height bytes are the luminance). Does
     * nothing while scanning is off.
     */
    public void decodeFrame(byte[] frame, int width, int height, Camera.Parameters parameters) {
        if (!mCanScan || mListener == null) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0,
                width, height, false);
        Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (ReaderException e) {
            mListener.QRCodeNotFoundOnCamImage();
            return;
        } finally {
            mReader.reset();
        }
        mListener.onQRCodeRead(result.getText(), frame, parameters);
    }
}
