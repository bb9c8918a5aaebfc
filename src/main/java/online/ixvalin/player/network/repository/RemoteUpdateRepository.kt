package online.ixvalin.player.network.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import online.ixvalin.player.model.version.RemoteUpdateModel
import online.ixvalin.player.network.IxvalinApi

class RemoteUpdateRepository(private val api: IxvalinApi) {

    // Emits the remote version info only when the response has a body
    fun getActualData(): Flow<RemoteUpdateModel> = flow {
        // With no body the flow completes empty; a failing call throws to the collector.
        api.getActualVersion().body()?.let { emit(it) }
    }.flowOn(Dispatchers.IO)

}
