package com.syterex.app.ui;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified name of ProfileViewModel, or the key will not match.
   */
  public static String lazyClassKeyName = "com.syterex.app.ui.ProfileViewModel";

  // Keeps a reference to the key class.
  static ProfileViewModel keepFieldType;
}
