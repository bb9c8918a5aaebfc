/*
 * Builds the statistics upload body from an AuditInfo. Records are serialized by Gson, then
 * reparsed into a JSONArray so they nest as an array, not a string.
 */
package online.ixvalin.player.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import online.ixvalin.player.entities.AuditInfo
import online.ixvalin.player.entities.Record

import org.json.JSONArray

class SendStatisticsRequest(info: AuditInfo) : BaseRequest() {
    init {
        params.put("id", info.id)
        params.put("ip", info.ip)
        val type = object: TypeToken<List<Record>>(){}.type
        val jsonString = Gson().toJson(info.records, type)
        params.put("records", JSONArray(jsonString))
    }
}
