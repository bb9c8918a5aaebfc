/*
 * Holds the app version and build URL that Gson reads from the remote update config.
 */
package online.ixvalin.player.model.version

import com.google.gson.annotations.SerializedName

data class RemoteUpdateModel(
    @SerializedName("actualAppVersion")
    var actualAppVersion: String? = null,

    @SerializedName("actualAppVersionBuildUrl")
    var actualAppVersionBuildUrl: String? = null
)
