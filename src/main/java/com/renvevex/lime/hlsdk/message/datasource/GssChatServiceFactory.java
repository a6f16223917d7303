/*
 * Builds a GssDataSource around a GssHostCallbacks: get pulls the callbacks from the provider and
 * passes them to newInstance, which callers already holding the callbacks can also use directly.
 */
package com.renvevex.lime.hlsdk.message.datasource;

import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 *
 * GSS CHAT related code
 *
 */
public final class GssChatServiceFactory implements Factory<GssDataSource> {
  public final Provider<GssHostCallbacks> dataSourceProvider;

  public GssChatServiceFactory(Provider<GssHostCallbacks> dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public GssDataSource get() {
    // Each get constructs a new GssDataSource.
    return newInstance(dataSourceProvider.get());
  }

  public static GssChatServiceFactory create(
      Provider<GssHostCallbacks> dataSourceProvider) {
    return new GssChatServiceFactory(dataSourceProvider);
  }

  public static GssDataSource newInstance(GssHostCallbacks dataSource) {
    return new GssDataSource(dataSource);
  }
}
