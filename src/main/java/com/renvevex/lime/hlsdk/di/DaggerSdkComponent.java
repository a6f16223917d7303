/*
 * Implements the SDK's dependency graph: factory() creates SdkComponentImpl from an application
 * Context, its initialize wires a chain of providers, and the service, activity and message child
 * components read that object's providers to fill fields on InCallService, InCallActivity and
 * ChatBoxFragment. Providers wrapped in DoubleCheck build their object once per SdkComponentImpl
 * (or per MessageComponentImpl), while the rest build a new object on every get. The child
 * components share nothing with one another except the parent's providers, and they rely on the
 * parent having finished initialize, which its constructor does before any child factory can be
 * reached.
 */
package com.renvevex.lime.hlsdk.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.renvevex.lime.hlsdk.client.HLNetworkFacade;
import com.renvevex.lime.hlsdk.client.workbox.WorkboxManager;
import com.renvevex.lime.hlsdk.client.workbox.WorkboxMessageApi;
import com.renvevex.lime.hlsdk.controllers.ControllerFactory;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.controllers.InCallViewModel;
import com.renvevex.lime.hlsdk.message.AttachmentRepository;
import com.renvevex.lime.hlsdk.message.ChatMessageRepository;
import com.renvevex.lime.hlsdk.message.ChatMessageSender;
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData;
import com.renvevex.lime.hlsdk.message.di.GssChatSubcomponent;
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatRepositoryImpl;
import com.renvevex.lime.hlsdk.message.galdr.GaldrFileRepository;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSourceImpl;
import com.renvevex.lime.hlsdk.message.galdr.GaldrSessionRepository;
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxFragment;
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxViewModel;
import com.renvevex.lime.hlsdk.message.datasource.GssDataSource;
import com.renvevex.lime.hlsdk.misc.ImageRepository;
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore;
import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks;
import com.renvevex.lime.hlsdk.models.renderer.telestration.DrawableKnowledgeFactory;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager_MembersInjector;
import com.renvevex.lime.hlsdk.services.InCallService;
import com.renvevex.lime.hlsdk.services.InCallService_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public final class DaggerSdkComponent {
  /**
   * Each call returns a new factory, and each create on it builds an independent graph with its
   * own cached objects.
   */
  public static SdkComponent.Factory2 factory() {
    return new SdkComponentFactory();
  }

  public static final class SdkComponentFactory implements SdkComponent.Factory2 {
    @Override
    public SdkComponent create(Context appContext) {
      // A null Context is rejected here, before any provider is built.
      Preconditions.checkNotNull(appContext);
      return new SdkComponentImpl(appContext);
    }
  }

  public static final class SdkComponentImpl implements SdkComponent {
    /**
     * Self-reference handed to the child-component factories so they can read this graph's
     * providers.
     */
    public final SdkComponentImpl sdkComponent = this;

    /**
     * Returned directly by getContext and passed to DrawableKnowledgeFactory; appContextProvider
     * wraps this same object.
     */
    public final Context appContext;

    public Provider<HLNetworkFacade> networkFacadeProvider;

    public Provider<GaldrNetworkDataSourceImpl> galdrNetworkDataSourceImplProvider;

    /**
     * Cached view over galdrNetworkDataSourceImplProvider: the first get builds the implementation
     * and later gets return it.
     */
    public Provider<GaldrFileRepository> bindGaldrMessageFacadeProvider;

    public Provider<GaldrSessionStore> galdrModelProvider;

    /**
     * Uncached; each get builds a new GaldrChatRepositoryImpl, so shared use goes through
     * bindGaldrMessageServiceProvider.
     */
    public Provider<GaldrChatRepositoryImpl> galdrChatRepositoryImplProvider;

    public Provider<GaldrSessionRepository> bindGaldrMessageServiceProvider;

    public Provider<CoroutineScope> coroutineScopeProvider;

    public Provider<CoroutineDispatcher> provideIoDispatcherProvider;

    public Provider<Context> appContextProvider;

    public Provider<ImageRepository> settingsStoreProvider;

    public Provider<MediaStoreWriter> utilitiesProvider;

    public Provider<AppNameRepository> appNameRepositoryProvider;

    public Provider<WorkboxManager> workboxManagerProvider;

    public Provider<WorkboxMessageApi> workboxClientProvider;

    public Provider<GssHostCallbacks> gssVideoManagerProvider;

    public Provider<GssDataSource> gssChatServiceProvider;

    /**
     * Uncached: each get from ControllerFactory yields a new InCallViewModel.
     */
    public Provider<InCallViewModel> inCallViewModelProvider;

    /**
     * Uncached: each get yields a new AttachmentRepository built from the cached GssDataSource and
     * MediaStoreWriter.
     */
    public Provider<AttachmentRepository> messageRepositoryProvider;

    public SdkComponentImpl(Context appContextParam) {
      this.appContext = appContextParam;

      // Runs in the constructor so every provider is set before any getter or child component can
      // use it.
      initialize(appContextParam);

    }

    public final LimeViewModelFactory getLimeViewModelFactory() {
      // A new map and factory on every call, holding only InCallViewModel; the raw cast lets the
      // typed provider sit in a map of ViewModel providers.
      return new LimeViewModelFactory(ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(InCallViewModel.class, (Provider) inCallViewModelProvider));
    }

    /**
     * Order matters: each provider is built from providers assigned on earlier lines, so moving a
     * line above the ones it reads would hand a null provider to its factory; for example
     * utilitiesProvider needs appContextProvider and provideIoDispatcherProvider, both set just
     * before it.
     */
    @SuppressWarnings("unchecked")
    public final void initialize(final Context appContextParam) {
      this.networkFacadeProvider = DoubleCheck.provider(NetworkFacadeFactory.create());
      this.galdrNetworkDataSourceImplProvider = new com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkServiceFactory(networkFacadeProvider);
      // The raw cast lets a provider of the implementation stand in for the GaldrFileRepository
      // binding, and DoubleCheck caches that one instance.
      this.bindGaldrMessageFacadeProvider = DoubleCheck.provider((Provider) galdrNetworkDataSourceImplProvider);
      this.galdrModelProvider = DoubleCheck.provider(GaldrModelFactory.create());
      this.galdrChatRepositoryImplProvider = new com.renvevex.lime.hlsdk.message.galdr.GaldrSessionRepositoryFactory(galdrModelProvider);
      this.bindGaldrMessageServiceProvider = DoubleCheck.provider((Provider) galdrChatRepositoryImplProvider);
      this.coroutineScopeProvider = DoubleCheck.provider(CoroutineScopeFactory.create());
      this.provideIoDispatcherProvider = DoubleCheck.provider(DispatcherFactory.create());
      // InstanceFactory returns the very Context given to create on every get, so it needs no
      // caching.
      this.appContextProvider = InstanceFactory.create(appContextParam);
      this.settingsStoreProvider = DoubleCheck.provider(new com.renvevex.lime.hlsdk.misc.ImageProcessorFactory(appContextProvider, provideIoDispatcherProvider));
      this.utilitiesProvider = DoubleCheck.provider(new com.renvevex.lime.hlsdk.misc.MediaStoreWriterFactory(appContextProvider, provideIoDispatcherProvider));
      this.appNameRepositoryProvider = DoubleCheck.provider(AppNameRepositoryFactory.create(appContextProvider));
      this.workboxManagerProvider = DoubleCheck.provider(WorkboxManagerFactory.create());
      this.workboxClientProvider = DoubleCheck.provider(WorkboxClientFactory.create());
      this.gssVideoManagerProvider = DoubleCheck.provider(GssModelFactory.create());
      this.gssChatServiceProvider = DoubleCheck.provider(new com.renvevex.lime.hlsdk.message.datasource.GssChatServiceFactory(gssVideoManagerProvider));
      // Left uncached, so each request for InCallViewModel builds a fresh one.
      this.inCallViewModelProvider = new ControllerFactory(appContextProvider, settingsStoreProvider, utilitiesProvider);
      this.messageRepositoryProvider = new MessageRepositoryFactory(gssChatServiceProvider, utilitiesProvider);
    }

    @Override
    public void inject(TelestrationManager telestrationManager) {
      injectTelestrationManager(telestrationManager);
    }

    public final TelestrationManager injectTelestrationManager(TelestrationManager instance) {
      // The TelestrationManager gets a newly built DrawableKnowledgeFactory on each injection.
      TelestrationManager_MembersInjector.injectDrawableKnowledgeFactory(instance, getDrawableKnowledgeFactory());
      return instance;
    }

    public final DrawableKnowledgeFactory getDrawableKnowledgeFactory() {
      // Only the scope, Context and GssHostCallbacks are shared here; getMessageRepository builds
      // a fresh AttachmentRepository, so two injections never share one.
      return new DrawableKnowledgeFactory(getMessageRepository(), coroutineScopeProvider.get(), appContext, gssVideoManagerProvider.get());
    }

    @Override
    public ImageRepository getSettingsStore() {
      // This and the getters below return the object cached by DoubleCheck, so two calls to
      // getSettingsStore return the same ImageRepository.
      return settingsStoreProvider.get();
    }

    @Override
    public Context getContext() {
      return appContext;
    }

    @Override
    public AppNameRepository getAppNameRepository() {
      return appNameRepositoryProvider.get();
    }

    @Override
    public CoroutineScope getCoroutineScope() {
      return coroutineScopeProvider.get();
    }

    @Override
    public WorkboxMessageApi getWorkboxClient() {
      return workboxClientProvider.get();
    }

    @Override
    public WorkboxManager getWorkboxManager() {
      return workboxManagerProvider.get();
    }

    @Override
    public MediaStoreWriter getUtilities() {
      return utilitiesProvider.get();
    }

    @Override
    public CoroutineDispatcher getCoroutineDispatcher() {
      return provideIoDispatcherProvider.get();
    }

    @Override
    public GaldrFileRepository getGaldrMessageFacade() {
      return bindGaldrMessageFacadeProvider.get();
    }

    @Override
    public GaldrSessionStore getGaldrModel() {
      return galdrModelProvider.get();
    }

    @Override
    public GaldrSessionRepository getGaldrMessageService() {
      return bindGaldrMessageServiceProvider.get();
    }

    @Override
    public ServiceSubcomponent.Factory2 getServiceComponentFactory() {
      // A new factory object per call, yet every subcomponent it creates reads the same parent
      // providers.
      return new ServiceComponentFactory(sdkComponent);
    }

    @Override
    public ActivitySubcomponent.Factory2 getActivityComponentFactory() {
      return new ActivityComponentFactory(sdkComponent);
    }

    @Override
    public GssChatSubcomponent.Factory2 getMessageComponentFactory() {
      return new MessageComponentFactory(sdkComponent);
    }

    public final AttachmentRepository getMessageRepository() {
      // Calls the provides method directly instead of messageRepositoryProvider; both paths build
      // a new AttachmentRepository per call from the cached GssDataSource and MediaStoreWriter.
      return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideGssRepository(gssChatServiceProvider.get(), utilitiesProvider.get()));
    }

    public final Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> getMapOfClassOfAndProviderOfViewModel() {
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(InCallViewModel.class, (Provider) inCallViewModelProvider);
    }
  }

  public static final class ServiceComponentFactory implements ServiceSubcomponent.Factory2 {
    public final SdkComponentImpl sdkComponent;

    public ServiceComponentFactory(SdkComponentImpl sdkComponent) {
      this.sdkComponent = sdkComponent;
    }

    @Override
    public ServiceSubcomponent create() {
      // Service subcomponents hold no providers of their own and only read from the parent.
      return new ServiceComponentImpl(sdkComponent);
    }
  }

  public static final class ActivityComponentFactory implements ActivitySubcomponent.Factory2 {
    public final SdkComponentImpl sdkComponent;

    public ActivityComponentFactory(SdkComponentImpl sdkComponent) {
      this.sdkComponent = sdkComponent;
    }

    @Override
    public ActivitySubcomponent create() {
      return new ActivityComponentImpl(sdkComponent);
    }
  }

  public static final class MessageComponentFactory implements GssChatSubcomponent.Factory2 {
    public final SdkComponentImpl sdkComponent;

    public MessageComponentFactory(SdkComponentImpl sdkComponent) {
      this.sdkComponent = sdkComponent;
    }

    @Override
    public GssChatSubcomponent create(GssChatScopeData data) {
      // A null GssChatScopeData is rejected before the subcomponent is built.
      Preconditions.checkNotNull(data);
      // Each create yields a separate MessageComponentImpl, so what it caches is per chat scope,
      // not per SDK.
      return new MessageComponentImpl(sdkComponent, data);
    }
  }

  public static final class ServiceComponentImpl implements ServiceSubcomponent {
    public final SdkComponentImpl sdkComponent;

    public final ServiceComponentImpl serviceComponentImpl = this;

    public ServiceComponentImpl(SdkComponentImpl sdkComponent) {
      this.sdkComponent = sdkComponent;
    }

    public final InCallService injectInCallService(InCallService instance) {
      // The service receives the component-wide AppNameRepository, the same instance the activity
      // gets.
      InCallService_MembersInjector.injectAppNameRepository(instance, sdkComponent.appNameRepositoryProvider.get());
      return instance;
    }

    @Override
    public void inject(InCallService service) {
      injectInCallService(service);
    }
  }

  public static final class ActivityComponentImpl implements ActivitySubcomponent {
    public final SdkComponentImpl sdkComponent;

    public final ActivityComponentImpl activityComponentImpl = this;

    public ActivityComponentImpl(SdkComponentImpl sdkComponent) {
      this.sdkComponent = sdkComponent;
    }

    public final InCallActivity injectInCallActivity(InCallActivity instance) {
      // The activity shares the cached AppNameRepository but gets a freshly built view model
      // factory that can only produce InCallViewModel.
      instance.appNameRepository = sdkComponent.appNameRepositoryProvider.get();
      instance.viewModelFactory = sdkComponent.getLimeViewModelFactory();
      return instance;
    }

    @Override
    public void inject(InCallActivity inCallActivity) {
      injectInCallActivity(inCallActivity);
    }
  }

  public static final class MessageComponentImpl implements GssChatSubcomponent {
    public final SdkComponentImpl sdkComponent;

    public final MessageComponentImpl messageComponentImpl = this;

    public Provider<ChatMessageSender> chatMessageSenderProvider;

    public Provider<ChatMessageRepository> chatMessageRepositoryProvider;

    public Provider<ChatBoxViewModel> gssChatViewModelFactoryProvider;

    public MessageComponentImpl(SdkComponentImpl sdkComponent, GssChatScopeData data) {
      this.sdkComponent = sdkComponent;

      initialize(data);

    }

    /**
     * Reads sdkComponent's providers, which are already set because the parent's constructor ran
     * its initialize before this factory could be obtained.
     */
    public final void initialize(final GssChatScopeData data) {
      // Cached per subcomponent: every get within this chat scope returns the same
      // ChatMessageSender.
      this.chatMessageSenderProvider = DoubleCheck.provider(new com.renvevex.lime.hlsdk.message.di.ChatMessageSenderFactory(sdkComponent.gssChatServiceProvider));
      this.chatMessageRepositoryProvider = DoubleCheck.provider(new com.renvevex.lime.hlsdk.message.di.ChatMessageRepositoryFactory(sdkComponent.messageRepositoryProvider, sdkComponent.gssChatServiceProvider));
      // Uncached, so each get builds a new ChatBoxViewModel sharing this scope's sender and chat
      // repository but with a fresh AttachmentRepository from the parent's uncached
      // messageRepositoryProvider.
      this.gssChatViewModelFactoryProvider = new com.renvevex.lime.hlsdk.message.datasource.GssChatViewModelFactory(chatMessageSenderProvider, sdkComponent.messageRepositoryProvider, chatMessageRepositoryProvider);
    }

    public final ChatBoxFragment injectMessageActivity(ChatBoxFragment instance) {
      // Unlike the activity's, this factory knows both InCallViewModel and ChatBoxViewModel.
      instance.viewModelFactory = getLimeViewModelFactory();
      // A new AttachmentRepository per injected fragment, distinct from the one inside any
      // ChatBoxViewModel.
      instance.resourceRepository = sdkComponent.getMessageRepository();
      return instance;
    }

    @Override
    public void inject(ChatBoxFragment messageActivity) {
      injectMessageActivity(messageActivity);
    }

    public final LimeViewModelFactory getLimeViewModelFactory() {
      return new LimeViewModelFactory(getMapOfClassOfAndProviderOfViewModel());
    }

    public final Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> getMapOfClassOfAndProviderOfViewModel() {
      // Two entries, the parent's InCallViewModel provider and this scope's ChatBoxViewModel
      // provider; ImmutableMap.of throws on a duplicate key.
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(InCallViewModel.class, (Provider) sdkComponent.inCallViewModelProvider, ChatBoxViewModel.class, (Provider) gssChatViewModelFactoryProvider);
    }
  }
}
