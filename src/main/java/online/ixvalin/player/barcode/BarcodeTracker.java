package online.ixvalin.player.barcode;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Generic tracker which is used for tracking or reading a barcode (constraint for barcode).
 *
 */
public class BarcodeTracker extends Tracker<Barcode> {

    /**
     * Implemented by the context given to the tracker; BarcodeActivity implements it.
     */
    public interface BarcodeGraphicTrackerCallback {
        void onDetectedBarcode(final Barcode barcode);
    }

    private BarcodeGraphicTrackerCallback callback;

    public BarcodeTracker(final Context context) {
        // Throws ClassCastException if the context does not implement
        // BarcodeGraphicTrackerCallback.
        callback = (BarcodeGraphicTrackerCallback) context;
    }

    /**
     * Reports a newly detected barcode that has a display value.
     */
    @Override public void onNewItem(int id, Barcode item) {
        // Barcodes with no decoded display value are ignored.
        if (item.displayValue != null) {
            callback.onDetectedBarcode(item);
        }
    }
}
