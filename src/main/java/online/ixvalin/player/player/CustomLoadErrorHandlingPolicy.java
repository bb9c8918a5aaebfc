/*
 * Error-handling policy for the media3 player that keeps the default policy's retry count but
 * replaces the delay between retries with a fixed value and runs an overridable hook each time a
 * retry delay is requested.
 */
package online.ixvalin.player.player;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import online.ixvalin.player.utils.Dlog;

public class CustomLoadErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {

    //region Publics
    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        Dlog.e(TAG, "getRetryDelayMsFor", "Network Error detected, retry in 1000 seconds");
        // The hook runs before the delay is returned, so a subclass sees one call per failed load
        // that the player asks about.
        processError();
        return 1000; //Retry every 1 second
    }

    public void processError() {
        //Override this method for custom content
    }
    //endregion

    //region Constants
    public static final String TAG = CustomLoadErrorHandlingPolicy.class.getSimpleName();
    //endregion

    //region Constructors
    public CustomLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        // The default policy still decides how many times a load is retried; only the delay is
        // changed here.
        super(minimumLoadableRetryCount);
    }
    //endregion

}
