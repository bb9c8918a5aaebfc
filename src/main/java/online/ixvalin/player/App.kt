/*
 * Boots process-wide setup when the application is created: it starts Koin with three modules,
 * plants the Timber trees that container supplies, and configures Sentry to tag each event it
 * sends and drop debug-level ones.
 */
package online.ixvalin.player

import android.app.Application
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import online.ixvalin.player.di.appModule
import online.ixvalin.player.di.logModule
import online.ixvalin.player.di.networkModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.GlobalContext
import timber.log.Timber

class App : Application(), KoinComponent {
    override fun onCreate() {
        super.onCreate()
        GlobalContext.startKoin {
            androidContext(applicationContext)
            modules(listOf(appModule, networkModule, logModule))
        }
        // Must follow startKoin, because the tree array is resolved from the container it starts;
        // the spread operator passes each tree to plant separately.
        Timber.plant(*this.get<Array<Timber.Tree>>())

        SentryAndroid.init(this) { options ->
            // An empty DSN keeps Sentry off; a placeholder one makes init throw "Invalid DSN".
            options.dsn = ""
            // Set tracesSampleRate to 1.0 to capture 100% of transactions for performance
            // monitoring.
            options.tracesSampleRate = 1.0
            options.environment = "prod-master"
            options.setTracesSampler {
                null
            }
            options.setBeforeSend { event, hint ->
                event.setTag("Master", "https://player.example")
                // Returning null discards the event, so DEBUG-level events are never sent.
                if (SentryLevel.DEBUG == event.level) {
                    null
                } else {
                    event
                }
            }
        }
    }
}
