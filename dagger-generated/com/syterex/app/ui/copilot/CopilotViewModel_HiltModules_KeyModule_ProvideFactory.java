/*
 * Supplies, as a Factory, the constant true that KeyModule contributes for CopilotViewModel's key.
 * create returns one shared instance kept in a nested holder class, which is built on first
 * access.
 */
package com.syterex.app.ui.copilot;

import dagger.internal.Factory;

public final class CopilotViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CopilotViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CopilotViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CopilotViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CopilotViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
