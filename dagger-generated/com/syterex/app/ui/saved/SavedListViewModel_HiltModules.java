/*
 * Registers SavedListViewModel with Hilt in two maps keyed by its class. The ViewModelComponent
 * map supplies an instance on request. The ActivityRetainedComponent key set lets the view model
 * factory recognise the class as Hilt-injectable. Both entries must use the same class key, or the
 * lookup fails.
 */
package com.syterex.app.ui.saved;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SavedListViewModel_HiltModules {
  /**
   * Private, so the holder class is never instantiated.
   */
  private SavedListViewModel_HiltModules() {
  }

  /**
   * Installed per ViewModel scope, so each ViewModelComponent can build its own
   * SavedListViewModel.
   */
  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds SavedListViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SavedListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SavedListViewModel vm);
  }

  /**
   * Installed in the activity-retained scope, so the key set is available outside any single
   * ViewModelComponent.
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
    @LazyClassKey(SavedListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
