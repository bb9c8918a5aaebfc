/*
 * Supplies the MultiProcessor with a new BarcodeTracker for each barcode it begins tracking; every
 * tracker is built from the same stored Context, which BarcodeTracker casts to its callback.
 */
package online.ixvalin.player.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private Context context;

    public BarcodeTrackerFactory(final Context context) {
        this.context = context;
    }

    @Override public Tracker<Barcode> create(final Barcode barcode) {
        return new BarcodeTracker(context);
    }
}
