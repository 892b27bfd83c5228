/*
 * Supplies TripRepository objects to Dagger from a TripDao Provider; create() wraps the provider,
 * and every get() reads it and constructs a new repository via newInstance.
 */
package com.syterex.app.data.repo;

import com.syterex.app.data.local.TripDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TripRepository_Factory implements Factory<TripRepository> {
  private final Provider<TripDao> daoProvider;

  public TripRepository_Factory(Provider<TripDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public TripRepository get() {
    // No caching happens here; the provider alone decides whether the DAO is shared.
    return newInstance(daoProvider.get());
  }

  public static TripRepository_Factory create(Provider<TripDao> daoProvider) {
    return new TripRepository_Factory(daoProvider);
  }

  public static TripRepository newInstance(TripDao dao) {
    return new TripRepository(dao);
  }
}
