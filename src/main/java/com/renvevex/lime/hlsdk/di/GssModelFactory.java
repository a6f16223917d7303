/*
 * Supplies the GssHostCallbacks from DiProvidesModule.provideGssVideoManager and throws if that
 * returns null. The factory is stateless, so create always returns the single InstanceHolder
 * instance, and DaggerSdkComponent wraps it so one object exists per component.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GssModelFactory implements Factory<GssHostCallbacks> {
  @Override
  public GssHostCallbacks get() {
    return provideGssModel();
  }

  public static GssModelFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GssHostCallbacks provideGssModel() {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideGssVideoManager());
  }

  public static final class InstanceHolder {
    public static final GssModelFactory INSTANCE = new GssModelFactory();
  }
}
