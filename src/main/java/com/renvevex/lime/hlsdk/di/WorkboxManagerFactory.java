/*
 * Supplies WorkboxManager from DiProvidesModule.provideWorkboxRoute and throws if that returns
 * null. The factory is stateless, so create always returns the single InstanceHolder instance, and
 * DaggerSdkComponent wraps it so the manager is built once per component.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.client.workbox.WorkboxManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WorkboxManagerFactory implements Factory<WorkboxManager> {
  @Override
  public WorkboxManager get() {
    return provideWorkboxManager();
  }

  public static WorkboxManagerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WorkboxManager provideWorkboxManager() {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideWorkboxRoute());
  }

  public static final class InstanceHolder {
    public static final WorkboxManagerFactory INSTANCE = new WorkboxManagerFactory();
  }
}
