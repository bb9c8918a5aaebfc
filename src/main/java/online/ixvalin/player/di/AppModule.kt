package online.ixvalin.player.di

import android.content.Context

import online.ixvalin.player.logCollector.LogCollector
import online.ixvalin.player.logCollector.impl.AndroidLogCollectorImpl
import online.ixvalin.player.storage.Storage
import online.ixvalin.player.storage.impl.AndroidStorageImpl

import org.koin.dsl.module

/**
 * Koin bindings for storage and log collection; each injection gets a new instance, and Storage is
 * built with the Koin-provided Context.
 */
val appModule = module {
    factory<Storage> { AndroidStorageImpl(get<Context>()) }
    factory<LogCollector> { AndroidLogCollectorImpl() }
}
