/*
 * Supplies LocationsRepository objects to Dagger from a single SavedLocationDao Provider; the DAO
 * is resolved only when get() runs, and each call constructs a new repository around it.
 */
package com.syterex.app.data.repo;

import com.syterex.app.data.local.SavedLocationDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocationsRepository_Factory implements Factory<LocationsRepository> {
  private final Provider<SavedLocationDao> daoProvider;

  public LocationsRepository_Factory(Provider<SavedLocationDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public LocationsRepository get() {
    return newInstance(daoProvider.get());
  }

  public static LocationsRepository_Factory create(Provider<SavedLocationDao> daoProvider) {
    return new LocationsRepository_Factory(daoProvider);
  }

  /**
   * Lets a caller build the repository directly from a DAO without going through a Provider.
   */
  public static LocationsRepository newInstance(SavedLocationDao dao) {
    return new LocationsRepository(dao);
  }
}
