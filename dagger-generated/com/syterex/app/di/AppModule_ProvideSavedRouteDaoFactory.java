/*
 * Exposes AppModule's provideSavedRouteDao to Dagger, taking the AppDatabase from a Provider each
 * time get() runs and passing it to the module through a static method callers may also use
 * directly.
 */
package com.syterex.app.di;

import com.syterex.app.data.local.AppDatabase;
import com.syterex.app.data.local.SavedRouteDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSavedRouteDaoFactory implements Factory<SavedRouteDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideSavedRouteDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SavedRouteDao get() {
    return provideSavedRouteDao(dbProvider.get());
  }

  public static AppModule_ProvideSavedRouteDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideSavedRouteDaoFactory(dbProvider);
  }

  public static SavedRouteDao provideSavedRouteDao(AppDatabase db) {
    // Throws a NullPointerException if the module returns null for the DAO.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSavedRouteDao(db));
  }
}
