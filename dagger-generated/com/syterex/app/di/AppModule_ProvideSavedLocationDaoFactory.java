/*
 * Exposes AppModule's provideSavedLocationDao to Dagger; the factory holds an AppDatabase Provider
 * and, on each get(), reads the database and asks the module's shared INSTANCE for the DAO.
 */
package com.syterex.app.di;

import com.syterex.app.data.local.AppDatabase;
import com.syterex.app.data.local.SavedLocationDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSavedLocationDaoFactory implements Factory<SavedLocationDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideSavedLocationDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SavedLocationDao get() {
    return provideSavedLocationDao(dbProvider.get());
  }

  public static AppModule_ProvideSavedLocationDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideSavedLocationDaoFactory(dbProvider);
  }

  public static SavedLocationDao provideSavedLocationDao(AppDatabase db) {
    // checkNotNullFromProvides rejects a null return with a NullPointerException, so consumers of
    // SavedLocationDao never receive null from this path.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSavedLocationDao(db));
  }
}
