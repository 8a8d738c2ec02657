package com.prilanix.ledflashlight;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prilanix.ledflashlight.util.UsefulForAll;

import java.io.IOException;

/**
 * Holds the back camera through the legacy Camera API and drives its LED. The preview is shown on
 * this (tiny) surface, which some devices need before the torch lights.
 */
public class CameraPreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Implemented by the screens that use the LED.
     */
    public interface Callback {
        void cameraReady(boolean ready);

        void cameraNotAvailable();

        void cameraFlashSupported(boolean supported);
    }

    private Camera mCamera;
    private Callback mCallback;
    private SurfaceHolder mHolder;

    public CameraPreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Opens the back camera when none is open, then reports flash support and readiness. Without
     * the camera permission the camera can't be opened.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
        if (mCamera == null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                try {
                    mCamera = Camera.open();
                } catch (RuntimeException e) {
                    mCamera = null;
                }
            }
            if (mCamera == null) {
                callback.cameraNotAvailable();
                return;
            }
            startPreview();
        }
        callback.cameraFlashSupported(UsefulForAll.supportsFlash(getContext(), mCamera));
        callback.cameraReady(true);
    }

    public void removeCallback() {
        mCallback = null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void lightOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void lightOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String flashMode) {
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(flashMode);
                mCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                // the camera was taken or released meanwhile
            }
        }
    }

    /**
     * Some devices switch the torch off when an autofocus run ends.
     */
    public void cancelCameraAutofocus() {
        if (mCamera != null) {
            try {
                mCamera.cancelAutoFocus();
            } catch (RuntimeException e) {
                // no preview running
            }
        }
    }

    public void stopPreviewAndReleaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                // the torch is still tried without a preview
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }
}
