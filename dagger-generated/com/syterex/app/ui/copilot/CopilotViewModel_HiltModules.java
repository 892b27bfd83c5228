package com.syterex.app.ui.copilot;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CopilotViewModel_HiltModules {
  private CopilotViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds CopilotViewModel to a ViewModel map keyed by its class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CopilotViewModel.class)
    public abstract ViewModel binds(CopilotViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value marks CopilotViewModel as present under the same class key in a Boolean map.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CopilotViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
