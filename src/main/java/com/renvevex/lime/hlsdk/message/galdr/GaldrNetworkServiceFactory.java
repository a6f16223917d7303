/*
 * Creates GaldrNetworkDataSourceImpl objects around an HLNetworkFacade. get resolves the facade
 * from its provider on each call and hands it to newInstance, which builds a new data source.
 * create only wraps the provider, so no facade is requested before get.
 */
package com.renvevex.lime.hlsdk.message.galdr;

import com.renvevex.lime.hlsdk.client.HLNetworkFacade;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GaldrNetworkServiceFactory implements Factory<GaldrNetworkDataSourceImpl> {
  public final Provider<HLNetworkFacade> hlNetworkFacadeProvider;

  public GaldrNetworkServiceFactory(Provider<HLNetworkFacade> hlNetworkFacadeProvider) {
    this.hlNetworkFacadeProvider = hlNetworkFacadeProvider;
  }

  @Override
  public GaldrNetworkDataSourceImpl get() {
    return newInstance(hlNetworkFacadeProvider.get());
  }

  public static GaldrNetworkServiceFactory create(
      Provider<HLNetworkFacade> hlNetworkFacadeProvider) {
    return new GaldrNetworkServiceFactory(hlNetworkFacadeProvider);
  }

  public static GaldrNetworkDataSourceImpl newInstance(HLNetworkFacade hlNetworkFacade) {
    return new GaldrNetworkDataSourceImpl(hlNetworkFacade);
  }
}
