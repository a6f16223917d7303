/*
 * Dagger module with the SDK-level bindings. Several of them are built on the one
 * HLClient.hlGaldrClient: the network facade, the shared workbox client and the session store. It
 * also provides the app-name repository, the GSS callbacks object, the IO dispatcher and a
 * supervisor coroutine scope, all with SdkScope. The attachment repository qualified with @Gss is
 * left unscoped.
 */
package com.renvevex.lime.hlsdk.di

import android.content.Context
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLGaldrNetworkFacade
import com.renvevex.lime.hlsdk.client.HLNetworkFacade
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.client.workbox.WorkboxManager
import com.renvevex.lime.hlsdk.client.workbox.WorkboxMessageApi
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.message.datasource.GssDataSource
import com.renvevex.lime.hlsdk.message.datasource.ResourceUriResolver
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepositoryImplementation
import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore
import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import dagger.Module
import dagger.Provides
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Module
object DiProvidesModule {
    // The account-server calls go through the SDK's account client.
    @SdkScope
    @Provides
    @JvmStatic
    fun provideNetworkFacade(): HLNetworkFacade {
        return HLGaldrNetworkFacade(HLClient.hlGaldrClient)
    }

    @SdkScope
    @Provides
    @JvmStatic
    fun provideAppNameRepository(appContext: Context): AppNameRepository =
        AppNameRepositoryImplementation(appContext)


    /**
     * Binds the HLGssVideoManager object itself, so every injection gets that same instance
     * whatever the scope.
     */
    @SdkScope
    @Provides
    @JvmStatic
    fun provideGssVideoManager(): GssHostCallbacks = HLGssVideoManager

    /**
     * Lazy, so HLClient.hlGaldrClient is first read when either workbox binding is requested. The
     * module object then keeps this instance for the life of the process, past any single SdkScope
     * component.
     */
    private val workboxClient by lazy { HLWorkboxClient(HLClient.hlGaldrClient) }

    /**
     * This and the WorkboxMessageApi binding share one HLWorkboxClient instance, and so one
     * current workbox.
     */
    @SdkScope
    @Provides
    @JvmStatic
    fun provideWorkboxRoute(): WorkboxManager = workboxClient

    @SdkScope
    @Provides
    @JvmStatic
    fun provideWorkboxStrategy(): WorkboxMessageApi = workboxClient

    @SdkScope
    @Provides
    @JvmStatic
    fun provideGalderRepository(): GaldrSessionStore = HLClient.hlGaldrClient.getGaldrChatManager()

    /**
     * Dispatchers.IO is a shared pool, so the scope here only caches the reference to it.
     */
    @SdkScope
    @Provides
    @JvmStatic
    fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    /**
     * Provides a CoroutineScope for manual management.
     *
     * You must cancel this scope manually if needed.
     */
    @SdkScope
    @Provides
    @JvmStatic
    fun provideCoroutineScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * With no scope annotation, each injection builds a new ResourceUriResolver over the given
     * data source and file cache.
     */
    @Provides
    @JvmStatic
    @Gss
    fun provideGssRepository(
        networkDataSource: GssDataSource, localFileCache: MediaStoreWriter
    ): AttachmentRepository {
        return ResourceUriResolver(
            networkDataSource = networkDataSource,
            localFileCache = localFileCache
        )
    }

}
