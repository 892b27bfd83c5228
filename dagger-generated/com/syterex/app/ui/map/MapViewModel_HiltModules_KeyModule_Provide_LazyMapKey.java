package com.syterex.app.ui.map;

public final class MapViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal the fully qualified name of MapViewModel, or the key will not match.
   */
  public static String lazyClassKeyName = "com.syterex.app.ui.map.MapViewModel";

  // Keeps a reference to the key class.
  static MapViewModel keepFieldType;
}
