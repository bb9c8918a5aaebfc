/*
 * Checks that Gson with DeviceLogsModelTypeAdapter skips unknown keys, whether nested or flat, and
 * still reads the known ones.
 */
package online.ixvalin.player.deviceLogs.converter;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import online.ixvalin.player.deviceLogs.model.DeviceLogsModel;

public class DeviceLogsModelTypeAdapterTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DeviceLogsModel.class, new DeviceLogsModelTypeAdapter()).create();

    @Test(timeout = 5000)
    public void unknownKeysAreSkippedAndTheKnownOnesRead() {
        // true reads as 1, the interval keeps 60, and the non-numeric retention string ends up as
        // 0; the 5-second timeout fails a skip that never ends.
        final DeviceLogsModel model = gson.fromJson("{\"extra\":{\"a\":[1,2]},\"logsCollection\":true,"
                + "\"logsCollectionUploadInterval\":60,\"note\":\"x\",\"logsCollectionRetentionTime\":\"soon\"}", DeviceLogsModel.class);
        assertEquals(new DeviceLogsModel(1, 60L, 0L), model);
    }
}
