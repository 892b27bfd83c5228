/*
 * Holds the view model's fully qualified class name as a string key, alongside a field of that
 * type.
 */
package com.syterex.app.ui.trips;

public final class TripsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TripsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.syterex.app.ui.trips.TripsViewModel";
}
