/*
 * Supplies WorkboxMessageApi from DiProvidesModule.provideWorkboxStrategy and throws if that
 * returns null. The factory is stateless, so create always returns the single InstanceHolder
 * instance, and DaggerSdkComponent wraps it so the client is built once per component.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.client.workbox.WorkboxMessageApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WorkboxClientFactory implements Factory<WorkboxMessageApi> {
  @Override
  public WorkboxMessageApi get() {
    return provideWorkboxClient();
  }

  public static WorkboxClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WorkboxMessageApi provideWorkboxClient() {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideWorkboxStrategy());
  }

  public static final class InstanceHolder {
    public static final WorkboxClientFactory INSTANCE = new WorkboxClientFactory();
  }
}
