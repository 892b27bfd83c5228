/*
 * Registers TripsViewModel with Hilt using the same paired map entries. The ViewModelComponent
 * binding yields the instance. The ActivityRetainedComponent key set marks the class as
 * injectable. LazyClassKey on both entries lets the keys match by class name.
 */
package com.syterex.app.ui.trips;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TripsViewModel_HiltModules {
  private TripsViewModel_HiltModules() {
  }

  /**
   * Each ViewModelComponent resolves TripsViewModel from this binding.
   */
  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds TripsViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TripsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TripsViewModel vm);
  }

  /**
   * The key set lives in the activity-retained scope and holds class keys with constant true
   * values.
   */
  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key matters here; the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TripsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
