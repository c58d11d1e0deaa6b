package com.britelin.deye.control;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

/**
 * A basic Camera preview class
 */
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
    private final boolean CAMERA_PREVIEW_DEBUG = false;
    private static final String LOCAL_TAG = "CameraPreview";
    private static final String TAG = "Multishot";

    private Camera mCamera;
    public SurfaceTexture mSurfaceTexture;
    private float surfaceH;
    private float surfaceW;
    private Camera.Size previewSize;
    private float previewH;
    private float previewW;
    private float zoom;

    public CameraPreview(Context context, Camera camera, float zoom) {
        super(context);
        mCamera = camera;
        this.zoom = zoom;

        Log.d("camera", "zoom " + zoom);

        // Install a SurfaceTextureListener so we get notified when the surface is ready
        setSurfaceTextureListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed here as well as in onSurfaceTextureAvailable, because either the view size or
        // the preview size may arrive first. The guard in calculateMatrix waits until both are
        // known.
        calculateMatrix();
        Log.d("camera", "w " + w + " h " + h + " oldw " + oldw + " oldh " + oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // The texture has to be attached before startPreview. The preview size is read only
            // once the preview is running.
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();

            Camera.Parameters cParams = mCamera.getParameters();
            previewSize = cParams.getPreviewSize();
            mSurfaceTexture = surface;
            calculateMatrix();
        } catch (IOException | RuntimeException e) {
            Log.d(null, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void calculateMatrix() {
        // Runs only once a preview size exists and neither size is 0x0. Otherwise the divisions
        // below would produce infinities.
        if (previewSize != null && (previewSize.height != 0 || previewSize.width != 0) && (getWidth() != 0 || getHeight() != 0)) {
            surfaceH = getHeight();
            surfaceW = getWidth();

            previewH = previewSize.height;
            previewW = previewSize.width;

            Log.d("[1-CheckSize]", String.valueOf(surfaceH) + " " + String.valueOf(surfaceW) + " " + String.valueOf(previewH) + " " + String.valueOf(previewW));

            // Calculate the scale between the screen resolution and the CameraPreview.
            Matrix matrix = new Matrix();

            // Example: preview 1280x720 in a 1080x1920 view gives scaleX ≈ 1.185 and scaleY =
            // 0.375.
            float scaleX = previewW / surfaceW;
            float scaleY = previewH / surfaceH;

            Log.d("[scales]", String.valueOf(scaleX) + " " + String.valueOf(scaleY));
            // Scale the TextureView to fit in the CameraPreview, also changing the AspectRatio
            matrix.postScale(scaleX, scaleY);

            // Crop the video centered, then set the Rectangle aspectRatio to be
            // the same of the CameraPreview.
            float resize = surfaceH / previewH;

            Log.d("[resize]", String.valueOf(resize));

            // Crop the image so it will be the square inside the rectangle we want.
            matrix.postScale(resize, resize);
            Log.d("[2-CheckSize]", String.valueOf(previewW * resize / 2.0f) + " " + String.valueOf(previewH * resize / 2.0f));

            // With the same numbers, resize ≈ 2.667 and offsetX = (3413.3 - 1920) / 2 ≈ 746.7 px,
            // which centres the crop horizontally.
            float offsetX = (previewW * resize - previewH * resize) / 2.0f;
            float offsetY = 0;

            // Translate the image so we will have the portion we want...
            matrix.postTranslate(-offsetX, offsetY);

            // Rotate image of 90 degrees to be compatible with screen orientation
            matrix.postRotate(90, surfaceW / 2f, surfaceH / 2f);

            // Apply the zoom factor
            matrix.postScale(zoom, zoom);

            // Apply the new matrix
            setTransform(matrix);
        }
    }
}
