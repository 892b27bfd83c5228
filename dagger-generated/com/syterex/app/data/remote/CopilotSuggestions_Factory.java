/*
 * Supplies CopilotSuggestions, which needs no dependencies, through one shared factory instance;
 * each get() still builds a new object.
 */
package com.syterex.app.data.remote;

import dagger.internal.Factory;

public final class CopilotSuggestions_Factory implements Factory<CopilotSuggestions> {
  @Override
  public CopilotSuggestions get() {
    return newInstance();
  }

  public static CopilotSuggestions_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CopilotSuggestions newInstance() {
    return new CopilotSuggestions();
  }

  /**
   * The holder class is loaded, and INSTANCE made, only when create() first reads it.
   */
  private static final class InstanceHolder {
    private static final CopilotSuggestions_Factory INSTANCE = new CopilotSuggestions_Factory();
  }
}
