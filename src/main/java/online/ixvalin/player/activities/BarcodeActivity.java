package online.ixvalin.player.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import online.ixvalin.player.R;
import online.ixvalin.player.barcode.BarcodeTracker;
import online.ixvalin.player.barcode.BarcodeTrackerFactory;
import online.ixvalin.player.camera.CameraPreview;
import online.ixvalin.player.camera.CameraSource;
import online.ixvalin.player.utils.Dlog;

/**
 * Full-screen QR scanner. The first detected code is put into the result intent under
 * PROP_BARCODE, and then the activity finishes. BARCODE_REQUEST_CODE and PROP_BARCODE are public
 * for callers that start it for a result.
 */
public final class BarcodeActivity extends AppCompatActivity implements BarcodeTracker.BarcodeGraphicTrackerCallback {

    private static final String TAG = "BarcodeActivity";
    private CameraPreview mCameraPreview;
    private CameraSource mCameraSource;
    final String BACK_LOG_TAG = "back logs";
    final String FILE_NAME_BACK_LOG = "back_logs_dzvinok";


    /**
     * Request code passed to the Play services error dialog. It is kept distinct from the camera
     * permission code.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Must match the check in onRequestPermissionsResult. Any other code is handed to super, and
     * no camera source is built.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    public static final int BARCODE_REQUEST_CODE = 2014;
    public static final String PROP_BARCODE = "Barcode";

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        setContentMain();
    }

    /**
     * The camera source is built here only if permission is already held. Otherwise it is built in
     * onRequestPermissionsResult once the user grants it.
     */
    private void setContentMain() {

        mCameraPreview = findViewById(R.id.camera_preview);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (rc == PackageManager.PERMISSION_GRANTED) {
            onCreateCameraSource(true, false);
        } else {
            onRequestCameraPermission();
        }
    }

    /**
     * Barcode graphic tracker interface to get barcode
     *
     * @param barcode - scanned barcode entity
     */
    @Override public void onDetectedBarcode(final Barcode barcode) {
        // A null barcode is skipped without finishing, so scanning goes on and a later detection
        // can still produce a result.
        if (barcode == null) {
            Dlog.w(TAG, "onDetectedBarcode", "Unable to get barcode");
            return;
        }

        // The whole Barcode is returned as a Parcelable extra under PROP_BARCODE.
        setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra(PROP_BARCODE, barcode));
        finish();
    }

    private void onRequestCameraPermission() {
        Dlog.i(TAG, "onRequestCameraPermission", "Requesting camera permission");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                RC_HANDLE_CAMERA_PERM);
    }

    @SuppressLint("InlinedApi")
    private void onCreateCameraSource(final boolean autoFocus, final boolean useFlash) {
        Context context = getApplicationContext();

        // Only QR codes are detected
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // The factory gets this activity, not the application context, because each tracker casts
        // its context to BarcodeGraphicTrackerCallback.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        MultiProcessor<Barcode> multiProcessor = new MultiProcessor.Builder<>(barcodeFactory).build();

        barcodeDetector.setProcessor(multiProcessor);

        // A non-operational detector is only reported. The camera source is still built below
        // either way.
        if (!barcodeDetector.isOperational()) {
            // The detector may not be operational until GMS has downloaded its native libraries.
            Dlog.w(TAG, "onCreateCameraSource", "Detector dependencies are not yet available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver this only reads the current sticky broadcast, and nothing stays
            // registered. A non-null result means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Dlog.w(TAG, "onCreateCameraSource", getString(R.string.toast_low_storage));
                Toast.makeText(this, R.string.toast_low_storage, Toast.LENGTH_LONG).show();
            }
        }

        // Creates the camera source with the display size as the requested preview size.
        DisplayMetrics metrics = new DisplayMetrics();
        // The display size in pixels is passed below as the requested preview size.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
                .setRequestedFps(24.0f);

        builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);

        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Starts the camera.
     */
    @Override protected void onResume() {
        super.onResume();
        // onResume also runs after the permission dialog closes. If permission is still pending,
        // mCameraSource is null and the start returns early.
        onStartCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override protected void onPause() {
        // Only stops the camera. The source is kept so onResume can start it again without
        // rebuilding it.
        super.onPause();
        if (mCameraPreview != null) {
            mCameraPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (mCameraPreview != null) {
            // This also clears the preview's reference to the camera source.
            mCameraPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Dlog.i(TAG, "onRequestPermissionsResult", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, from an interrupted request, falls through and is handled as a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Dlog.i(TAG, "onRequestPermissionsResult", "Camera permission granted");
            // we have permission, so create the camerasource
            boolean autoFocus = true;
            boolean useFlash = false;
            onCreateCameraSource(autoFocus, useFlash);
            return;
        }

        Dlog.w(TAG, "onRequestPermissionsResult",
                "Permission not granted: " + (grantResults.length > 0 ? grantResults[0] : ""));

        // The scanner cannot work without the camera, so confirming the dialog closes the
        // activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_camera_permission)
                .setMessage(R.string.dialog_message_camera_permission)
                .setPositiveButton(R.string.ixvalin_ok, listener)
                .show();
    }

    @SuppressLint("MissingPermission")
    private void onStartCameraSource() throws SecurityException {
        // Check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        // The error dialog is only shown. The method still goes on to start the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dialog.show();
        }

        // Null while permission has not been granted yet, or after an earlier start failed.
        if (mCameraSource == null) {
            Dlog.w(TAG, "onStartCameraSource", "Unable to get camera source");
            return;
        }

        try {
            mCameraPreview.start(mCameraSource);

        } catch (IOException e) {
            Dlog.e(TAG, "onStartCameraSource", "Unable to start camera source", e);
            // Releasing and clearing the source makes later onResume calls return early instead of
            // reusing the failed source.
            mCameraSource.release();
            mCameraSource = null;
        }
    }
}
