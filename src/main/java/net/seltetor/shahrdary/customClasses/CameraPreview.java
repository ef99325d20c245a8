/*
 * A SurfaceView that shows a live preview from a Camera the caller has already opened. It
 * registers itself as its own holder callback, starts the preview once the surface exists and
 * stops it when the surface is destroyed. Opening and releasing the camera stay with the caller.
 */
package net.seltetor.shahrdary.customClasses;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import net.seltetor.shahrdary.helper.Utils;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // setPreviewDisplay needs a created surface, which is why this runs here and not in
            // the constructor. An IOException is only logged, and then no preview appears.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Utils.log("Camera preview : " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.stopPreview();
    }
}
