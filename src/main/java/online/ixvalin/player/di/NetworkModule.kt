package online.ixvalin.player.di

import online.ixvalin.player.deviceLogs.repository.DeviceLogsRepository
import online.ixvalin.player.deviceLogs.repository.impl.DeviceLogsRetroRepoImpl
import online.ixvalin.player.network.ApiHelper
import online.ixvalin.player.network.IxvalinApi
import online.ixvalin.player.network.repository.AuditRepository
import online.ixvalin.player.network.repository.RemoteUpdateRepository
import online.ixvalin.player.utils.Utils
import org.koin.dsl.module

val networkModule = module {
    // Each injection builds a new repository, reading the stored ixvalin_guid preference at that
    // moment rather than once.
    factory<DeviceLogsRepository> {
        DeviceLogsRetroRepoImpl(
            get(),
            Utils.getPreference(get(), "ixvalin_guid", "") ?: "",
            get()
        )
    }
    factory { RemoteUpdateRepository(get()) }
    factory { AuditRepository(get()) }
    // Created once; initApi must run before getIxvalinApi, and every later lookup reuses that same
    // API.
    single<IxvalinApi> {
        ApiHelper.initApi(get())
        ApiHelper.ixvalinApi
    }
}
