/*
 * Declares the SDK-wide dependency graph: Factory2 creates it from a Context, and it exposes
 * shared services, injects TelestrationManager and hands out factories for the service, activity
 * and chat child components.
 */
package com.renvevex.lime.hlsdk.di;

import android.content.Context;

import com.renvevex.lime.hlsdk.client.workbox.WorkboxManager;
import com.renvevex.lime.hlsdk.client.workbox.WorkboxMessageApi;
import com.renvevex.lime.hlsdk.message.di.GssChatSubcomponent;
import com.renvevex.lime.hlsdk.message.galdr.GaldrFileRepository;
import com.renvevex.lime.hlsdk.message.galdr.GaldrSessionRepository;
import com.renvevex.lime.hlsdk.misc.ImageRepository;
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import dagger.BindsInstance;
import dagger.Component;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

/**
 * Bindings marked with this scope, such as those in MessageBindingsModule, are built once per
 * component instance.
 */
@SdkScope
@Component(modules = { DiProvidesModule.class, MessageSubcomponentModule.class, MessageBindingsModule.class, ViewModelBuilderModule.class, ViewModelBindingsModule.class })
public interface SdkComponent {
    @Component.Factory
    interface Factory2 {
        // With @BindsInstance, the Context passed in will be available in the graph
        SdkComponent create(@BindsInstance Context context);
    }

    // Sets fields on a TelestrationManager the caller has already built; the component does not
    // construct it.
    void inject(TelestrationManager telestrationManager);

    ImageRepository getSettingsStore();
    Context getContext();
    // Each factory getter yields child components that draw on this component's shared objects.
    ServiceSubcomponent.Factory2 getServiceComponentFactory();
    ActivitySubcomponent.Factory2 getActivityComponentFactory();
    CoroutineScope getCoroutineScope();
    WorkboxMessageApi getWorkboxClient();
    WorkboxManager getWorkboxManager();
    MediaStoreWriter getUtilities();
    AppNameRepository getAppNameRepository();
    GssChatSubcomponent.Factory2 getMessageComponentFactory();

    // The dispatcher from DiProvidesModule.provideIoDispatcher, also used to build ImageRepository
    // and MediaStoreWriter.
    CoroutineDispatcher getCoroutineDispatcher();

    GaldrFileRepository getGaldrMessageFacade();

    GaldrSessionStore getGaldrModel();

    GaldrSessionRepository getGaldrMessageService();
}
