/*
 * Holds the view model's fully qualified class name as a string key, alongside a field of that
 * type.
 */
package com.syterex.app.ui.saved;

public final class SavedListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SavedListViewModel keepFieldType;

  public static String lazyClassKeyName = "com.syterex.app.ui.saved.SavedListViewModel";
}
