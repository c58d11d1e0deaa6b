/*
 * Lets the user enter a device code, either typed into a text field or filled in from a QR code
 * that the embedded camera reader view decodes. Decoded text is written into the field, and
 * choosing the save menu item copies the field's current text into mCode before calling
 * saveNewDevice. The reader's camera preview is stopped in onPause and restarted in onResume,
 * except on the first resume after onCreate, which the justCreated flag tracks. Tapping the
 * container hides the soft keyboard through the host MainActivity.
 */
package com.britelin.deye.fragment.device;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.fragment.DeyeFragment;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class AddDeviceFragment extends DeyeFragment implements QRCodeReaderView.OnQRCodeReadListener {
    private final boolean FEATURE_ENABLED = false;

    public static final String FRAGMENT_ID = "AddDeviceFragment";
    private EditText mInputCode;
    private String mCode = "";
    private QRCodeReaderView mQrCodeReaderView;
    private LinearLayout mLinearLayout;

    /**
     * True from onCreate until the first onResume, so only resumes that follow an onPause restart
     * the preview that onPause stopped.
     */
    private boolean justCreated;

    public AddDeviceFragment() {}

    public static AddDeviceFragment newInstance() {
        return new AddDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        justCreated = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_device_fragment_layout, container, false);

        mInputCode = (EditText) v.findViewById(R.id.code);
        // Shows a Done action on the soft keyboard for the code field.
        mInputCode.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mQrCodeReaderView = (QRCodeReaderView) v.findViewById(R.id.qrcode_view);
        mQrCodeReaderView.setOnQRCodeReadListener(this);

        mLinearLayout = (LinearLayout) v.findViewById(R.id.add_device_container);
        // Tapping anywhere in the container hides the keyboard; the cast assumes the host activity
        // is MainActivity.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).hideKeyboard();
            }
        });

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Assumes the menu contains menu_save; findItem returns null otherwise and setVisible
        // would throw.
        menu.findItem(R.id.menu_save).setVisible(true);
    }


    private void saveNewDevice() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case R.id.menu_save:
                // Reads the field at save time, so whichever came last, typing or a QR decode, is
                // what gets saved.
                mCode = mInputCode.getText().toString();
                saveNewDevice();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    // Called when a QR is decoded
    // "text" : the text encoded in QR
    // "points" : points where QR control points are placed in View
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Replaces anything the user typed; nothing is stored until save is chosen.
        mInputCode.setText(text);
    }

    @Override
    public void cameraNotFound() {

    }

    @Override
    public void QRCodeNotFoundOnCamImage() {

    }

    @Override
    public void onPause() {
        super.onPause();
        mQrCodeReaderView.getCameraManager().stopPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume skips startPreview and only clears the flag.
        if (justCreated) {
            justCreated = false;
        } else {
            mQrCodeReaderView.getCameraManager().startPreview();
        }
        ((MainActivity) getActivity()).currentFragment = this;
        getActivity().setTitle(R.string.fragment_title_add_device);
    }
}
