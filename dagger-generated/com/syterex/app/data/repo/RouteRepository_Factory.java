/*
 * Supplies RouteRepository objects to Dagger, which need two data-access objects: a RouteDao and a
 * SavedRouteDao. Both arrive as Providers at construction, and create() only stores them.
 */
package com.syterex.app.data.repo;

import com.syterex.app.data.local.RouteDao;
import com.syterex.app.data.local.SavedRouteDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RouteRepository_Factory implements Factory<RouteRepository> {
  private final Provider<RouteDao> daoProvider;

  private final Provider<SavedRouteDao> savedRouteDaoProvider;

  public RouteRepository_Factory(Provider<RouteDao> daoProvider,
      Provider<SavedRouteDao> savedRouteDaoProvider) {
    this.daoProvider = daoProvider;
    this.savedRouteDaoProvider = savedRouteDaoProvider;
  }

  @Override
  public RouteRepository get() {
    // The RouteDao provider is read before the SavedRouteDao provider, matching the constructor's
    // argument order; each call makes a new repository.
    return newInstance(daoProvider.get(), savedRouteDaoProvider.get());
  }

  public static RouteRepository_Factory create(Provider<RouteDao> daoProvider,
      Provider<SavedRouteDao> savedRouteDaoProvider) {
    return new RouteRepository_Factory(daoProvider, savedRouteDaoProvider);
  }

  public static RouteRepository newInstance(RouteDao dao, SavedRouteDao savedRouteDao) {
    return new RouteRepository(dao, savedRouteDao);
  }
}
