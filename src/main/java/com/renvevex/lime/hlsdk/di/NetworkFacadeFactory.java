package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.client.HLNetworkFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetworkFacadeFactory implements Factory<HLNetworkFacade> {
  @Override
  public HLNetworkFacade get() {
    return provideNetworkFacade();
  }

  public static NetworkFacadeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  // A null from the module throws here.
  public static HLNetworkFacade provideNetworkFacade() {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideNetworkFacade());
  }

  public static final class InstanceHolder {
    public static final NetworkFacadeFactory INSTANCE = new NetworkFacadeFactory();
  }
}
