/*
 * Supplies the CoroutineScope from DiProvidesModule.provideCoroutineScope and throws if that
 * returns null. The factory is stateless, so create always returns the single InstanceHolder
 * instance, and DaggerSdkComponent wraps it so one scope exists per component.
 */
package com.renvevex.lime.hlsdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CoroutineScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideCoroutineScope();
  }

  public static CoroutineScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideCoroutineScope() {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideCoroutineScope());
  }

  public static final class InstanceHolder {
    public static final CoroutineScopeFactory INSTANCE = new CoroutineScopeFactory();
  }
}
