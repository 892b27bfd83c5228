package com.syterex.app.ui.copilot;

public final class CopilotViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal the fully qualified name of CopilotViewModel, or the key will not match.
   */
  public static String lazyClassKeyName = "com.syterex.app.ui.copilot.CopilotViewModel";

  // Keeps a reference to the key class.
  static CopilotViewModel keepFieldType;
}
