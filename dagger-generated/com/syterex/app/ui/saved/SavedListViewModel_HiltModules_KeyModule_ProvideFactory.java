/*
 * Exposes the Boolean from SavedListViewModel_HiltModules.KeyModule.provide() as a Dagger Factory.
 * Both get() and the static provide() delegate to it, and create() returns a single shared
 * instance.
 */
package com.syterex.app.ui.saved;

import dagger.internal.Factory;

public final class SavedListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SavedListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SavedListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Nesting the instance in a holder class delays creating it until create() first reads it,
   * through the JVM's lazy class initialization.
   */
  private static final class InstanceHolder {
    private static final SavedListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SavedListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
