// Stand-in for the QR code reader view (not served from the registries; it reads the camera, a device):
// a plain view that scans nothing. The code is typed instead.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {
    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    public static class CameraManager {
        public void startPreview() {
        }

        public void stopPreview() {
        }
    }

    private final CameraManager mCameraManager = new CameraManager();

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }
}
