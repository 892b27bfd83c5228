/*
 * Exposes AppModule's provideRouteDao to Dagger: get() resolves the AppDatabase from its Provider
 * and hands it to the static method, which asks the module for the DAO.
 */
package com.syterex.app.di;

import com.syterex.app.data.local.AppDatabase;
import com.syterex.app.data.local.RouteDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRouteDaoFactory implements Factory<RouteDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideRouteDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RouteDao get() {
    return provideRouteDao(dbProvider.get());
  }

  public static AppModule_ProvideRouteDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideRouteDaoFactory(dbProvider);
  }

  public static RouteDao provideRouteDao(AppDatabase db) {
    // A null DAO from the module method raises a NullPointerException here instead of being passed
    // on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRouteDao(db));
  }
}
