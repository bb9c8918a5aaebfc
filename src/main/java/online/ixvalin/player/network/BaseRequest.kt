/*
 * Subclasses fill the shared params object, and toRequestBody serializes it as a UTF-8 JSON
 * request body.
 */
package online.ixvalin.player.network

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

open class BaseRequest {
    protected val params: JSONObject = JSONObject()
    open fun toRequestBody(): RequestBody {
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        return params.toString().toRequestBody(mediaType)
    }
}
