/*
 * Converts DeviceLogsModel to and from JSON with Gson's streaming API. write emits the three
 * fields in a fixed order. read walks one object and remembers the last key seen. For each known
 * key it copies the model with the parsed value, turning booleans and nulls into numbers and
 * skipping the values of unknown keys.
 */
package online.ixvalin.player.deviceLogs.converter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import online.ixvalin.player.deviceLogs.model.DeviceLogsModel

class DeviceLogsModelTypeAdapter : TypeAdapter<DeviceLogsModel>() {

    @Throws(IOException::class)
    override fun write(out: JsonWriter?, value: DeviceLogsModel?) {
        // A null writer writes nothing, and a null model writes all three keys with JSON null
        // values.
        out?.beginObject()
        out?.name("logsCollection")
        out?.value(value?.logsCollection)
        out?.name("logsCollectionUploadInterval")
        out?.value(value?.logsCollectionUploadInterval)
        out?.name("logsCollectionRetentionTime")
        out?.value(value?.logsCollectionRetentionTime)
        out?.endObject()
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader?): DeviceLogsModel {
        // Starts from zeros, so a key missing from the JSON leaves its field at 0 or 0L rather
        // than null.
        var dlm = DeviceLogsModel(0, 0L, 0L)
        reader?.beginObject()
        var fieldname: String? = null

        while (reader != null && reader.hasNext()) {
            var token: JsonToken = reader.peek()

            // Each pass reads one name and then one value, so fieldname always holds the key of
            // the value about to be read.
            if (token === JsonToken.NAME) {
                fieldname = reader.nextName()
            }

            if ("logsCollection" == fieldname) {
                token = reader.peek()
                when (token) {
                    // A boolean maps true to 1 and false to 0, so {"logsCollection": true} gives
                    // logsCollection = 1; a JSON null also gives 0.
                    JsonToken.BOOLEAN -> dlm = dlm.copy(logsCollection = if (reader.nextBoolean()) 1 else 0)
                    JsonToken.NULL -> {
                        reader.nextNull()
                        dlm = dlm.copy(logsCollection = 0)
                    }
                    else -> dlm = dlm.copy(logsCollection = reader.nextInt())
                }
            }

            if ("logsCollectionUploadInterval" == fieldname) {
                token = reader.peek()
                when (token) {
                    JsonToken.NULL -> {
                        reader.nextNull()
                        dlm = dlm.copy(logsCollectionUploadInterval = 0L)
                    }
                    JsonToken.NUMBER -> dlm = dlm.copy(logsCollectionUploadInterval = reader.nextLong())
                    else -> {
                        reader.skipValue()
                        dlm = dlm.copy(logsCollectionUploadInterval = 0L)
                    }
                }
            }

            if ("logsCollectionRetentionTime" == fieldname) {
                token = reader.peek()
                when (token) {
                    JsonToken.NULL -> {
                        reader.nextNull()
                        dlm = dlm.copy(logsCollectionRetentionTime = 0L)
                    }
                    JsonToken.NUMBER -> dlm = dlm.copy(logsCollectionRetentionTime = reader.nextLong())
                    else -> {
                        reader.skipValue()
                        dlm = dlm.copy(logsCollectionRetentionTime = 0L)
                    }
                }
            }

            // The value of a key not read above is skipped, so the loop goes on to the next name.
            if (fieldname != "logsCollection" && fieldname != "logsCollectionUploadInterval"
                && fieldname != "logsCollectionRetentionTime") {
                reader.skipValue()
            }
        }

        reader?.endObject()
        return dlm
    }
}
