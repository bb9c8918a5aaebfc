/*
 * ViewModel that holds the latest device info as LiveData. update publishes new info only when
 * forced, when it differs from the current value, or when the available memory has changed enough
 * in total.
 */
package online.ixvalin.player.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import online.ixvalin.player.entities.DeviceInfo;
import online.ixvalin.player.utils.Dlog;

import org.apache.commons.lang3.ObjectUtils;

public class DeviceInfoModel extends ViewModel {

    //region Constants
    private static final String TAG = DeviceInfoModel.class.getSimpleName();
    /**
     * Threshold of 10 MB, in bytes, for the combined change in available internal and SD memory.
     */
    public static final int TRACKABLE_B = 10 * 1024 * 1024;
    //endregion

    //region "Getters & Setters"

    public MutableLiveData<DeviceInfo> getInfo() {
        return info;
    }

    //endregion

    //region Publics
    public void update(final DeviceInfo info, boolean isOverride) {
        final DeviceInfo previousInfo = this.info.getValue();
        final long availIntMem = info.getAvail_int_mem();
        final long availSDMem = info.getAvail_sd_mem();
        // With no previous value, the whole available amount counts as the change, so 8 MB
        // internal plus 4 MB SD gives 12 MB, which is above the threshold.
        final long intMemMinusPrevious = previousInfo != null ? Math.abs(previousInfo.getAvail_int_mem() - availIntMem) : availIntMem;
        final long sdMemMinusPrevious = previousInfo != null ? Math.abs(previousInfo.getAvail_sd_mem() - availSDMem) : availSDMem;

        // postValue delivers the value on the main thread later, so update can be called from any
        // thread, but getValue on a following call may not yet show a value posted just before.
        if (isOverride
                || (intMemMinusPrevious + sdMemMinusPrevious) > TRACKABLE_B
                || ObjectUtils.notEqual(previousInfo, info))
            this.info.postValue(info);
        else
            Dlog.i(TAG, "update", "Device info hasn't been changed");
    }
    //endregion

    //region Privates
    private MutableLiveData<DeviceInfo> info = new MutableLiveData<>();
    //endregion

}
