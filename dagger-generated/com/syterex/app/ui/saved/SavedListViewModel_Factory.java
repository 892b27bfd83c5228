/*
 * Builds SavedListViewModel objects for Dagger. The constructor stores five providers, and get()
 * draws one value from each and passes them to newInstance, which calls the view model
 * constructor. create() is the static way to build the factory. newInstance can also be called
 * directly when the caller already holds all five dependencies.
 */
package com.syterex.app.ui.saved;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.syterex.app.data.remote.CopilotApi;
import com.syterex.app.data.remote.SyncManager;
import com.syterex.app.data.repo.LocationsRepository;
import com.syterex.app.data.repo.RouteRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SavedListViewModel_Factory implements Factory<SavedListViewModel> {
  private final Provider<LocationsRepository> locationsRepoProvider;

  private final Provider<RouteRepository> routeRepoProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<CopilotApi> copilotApiProvider;

  private final Provider<FusedLocationProviderClient> fusedProvider;

  public SavedListViewModel_Factory(Provider<LocationsRepository> locationsRepoProvider,
      Provider<RouteRepository> routeRepoProvider, Provider<SyncManager> syncManagerProvider,
      Provider<CopilotApi> copilotApiProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    this.locationsRepoProvider = locationsRepoProvider;
    this.routeRepoProvider = routeRepoProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.copilotApiProvider = copilotApiProvider;
    this.fusedProvider = fusedProvider;
  }

  @Override
  public SavedListViewModel get() {
    // Every provider is queried on each call, in constructor-argument order, so each get()
    // produces a new view model. Whether the dependencies handed in are shared instances depends
    // on how those providers are scoped.
    return newInstance(locationsRepoProvider.get(), routeRepoProvider.get(), syncManagerProvider.get(), copilotApiProvider.get(), fusedProvider.get());
  }

  public static SavedListViewModel_Factory create(
      Provider<LocationsRepository> locationsRepoProvider,
      Provider<RouteRepository> routeRepoProvider, Provider<SyncManager> syncManagerProvider,
      Provider<CopilotApi> copilotApiProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    return new SavedListViewModel_Factory(locationsRepoProvider, routeRepoProvider, syncManagerProvider, copilotApiProvider, fusedProvider);
  }

  public static SavedListViewModel newInstance(LocationsRepository locationsRepo,
      RouteRepository routeRepo, SyncManager syncManager, CopilotApi copilotApi,
      FusedLocationProviderClient fused) {
    // The arguments must stay in the same order as the SavedListViewModel constructor parameters,
    // or the values end up in the wrong parameters.
    return new SavedListViewModel(locationsRepo, routeRepo, syncManager, copilotApi, fused);
  }
}
