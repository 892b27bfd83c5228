/*
 * Registers TripReplayViewModel with Hilt through two class-keyed map entries. One entry binds the
 * instance inside ViewModelComponent. The other adds the class key to the
 * ActivityRetainedComponent key set, which the view model factory consults. Removing either entry
 * stops Hilt from creating this view model.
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

public final class TripReplayViewModel_HiltModules {
  private TripReplayViewModel_HiltModules() {
  }

  /**
   * Scoped to ViewModelComponent, so each new ViewModel scope produces its own
   * TripReplayViewModel.
   */
  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds TripReplayViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TripReplayViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TripReplayViewModel vm);
  }

  /**
   * Contributes only membership to the key set; it lives in the activity-retained scope alongside
   * the view model factory.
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
    @LazyClassKey(TripReplayViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
