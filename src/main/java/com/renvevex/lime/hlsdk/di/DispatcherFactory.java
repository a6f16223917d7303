/*
 * Supplies the CoroutineDispatcher from DiProvidesModule.provideIoDispatcher and throws if that
 * returns null. The factory is stateless, so create always returns the single InstanceHolder
 * instance, and DaggerSdkComponent wraps it so one dispatcher exists per component.
 */
package com.renvevex.lime.hlsdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideDispatcher();
  }

  public static DispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideDispatcher() {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideIoDispatcher());
  }

  public static final class InstanceHolder {
    public static final DispatcherFactory INSTANCE = new DispatcherFactory();
  }
}
