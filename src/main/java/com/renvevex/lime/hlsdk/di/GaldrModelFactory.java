/*
 * Supplies the GaldrSessionStore from DiProvidesModule.provideGalderRepository and throws if that
 * returns null. The factory is stateless, so create always returns the single InstanceHolder
 * instance, and DaggerSdkComponent wraps it so one store exists per component.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GaldrModelFactory implements Factory<GaldrSessionStore> {
  @Override
  public GaldrSessionStore get() {
    return provideGaldrModel();
  }

  public static GaldrModelFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GaldrSessionStore provideGaldrModel() {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideGalderRepository());
  }

  public static final class InstanceHolder {
    public static final GaldrModelFactory INSTANCE = new GaldrModelFactory();
  }
}
