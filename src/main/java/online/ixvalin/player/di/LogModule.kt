package online.ixvalin.player.di

import android.content.Context

import online.ixvalin.player.logs.FileTimberLogger

import org.koin.dsl.module

import timber.log.Timber

/**
 * Koin logging setup: one shared FileTimberLogger, plus a fresh tree array pairing it with a debug
 * tree.
 */
val logModule = module {
    single { FileTimberLogger(get<Context>()) }
    factory { arrayOf<Timber.Tree>(Timber.DebugTree(), get<FileTimberLogger>()) }
}
