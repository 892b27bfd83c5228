/*
 * Creates CopilotViewModel instances from nine dependencies: the Android context, the copilot API,
 * the route, location and trip repositories, route preferences, suggestions, the sync manager and
 * the fused location client. The factory keeps one Provider per dependency and resolves them only
 * inside get(), so each call pulls the current instances and constructs a fresh view model. create
 * wraps a set of providers in a factory. newInstance holds the only constructor call; get() uses
 * it, and callers that already have the values can use it directly.
 */
package com.syterex.app.ui.copilot;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.syterex.app.data.RoutePrefs;
import com.syterex.app.data.remote.CopilotApi;
import com.syterex.app.data.remote.CopilotSuggestions;
import com.syterex.app.data.remote.SyncManager;
import com.syterex.app.data.repo.LocationsRepository;
import com.syterex.app.data.repo.RouteRepository;
import com.syterex.app.data.repo.TripRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CopilotViewModel_Factory implements Factory<CopilotViewModel> {
  /**
   * Each field is a Provider, not a value, so nothing is resolved when the factory is built;
   * resolution waits for get().
   */
  private final Provider<Context> contextProvider;

  private final Provider<CopilotApi> copilotApiProvider;

  private final Provider<RouteRepository> routeRepoProvider;

  private final Provider<LocationsRepository> locationsRepoProvider;

  private final Provider<RoutePrefs> routePrefsProvider;

  private final Provider<TripRepository> tripRepoProvider;

  private final Provider<CopilotSuggestions> suggestionsProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<FusedLocationProviderClient> fusedProvider;

  public CopilotViewModel_Factory(Provider<Context> contextProvider,
      Provider<CopilotApi> copilotApiProvider, Provider<RouteRepository> routeRepoProvider,
      Provider<LocationsRepository> locationsRepoProvider, Provider<RoutePrefs> routePrefsProvider,
      Provider<TripRepository> tripRepoProvider,
      Provider<CopilotSuggestions> suggestionsProvider, Provider<SyncManager> syncManagerProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    this.contextProvider = contextProvider;
    this.copilotApiProvider = copilotApiProvider;
    this.routeRepoProvider = routeRepoProvider;
    this.locationsRepoProvider = locationsRepoProvider;
    this.routePrefsProvider = routePrefsProvider;
    this.tripRepoProvider = tripRepoProvider;
    this.suggestionsProvider = suggestionsProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.fusedProvider = fusedProvider;
  }

  @Override
  public CopilotViewModel get() {
    // All nine providers are asked in constructor parameter order. Because every parameter has a
    // distinct type, a mismatched order would fail to compile rather than silently swap values.
    return newInstance(contextProvider.get(), copilotApiProvider.get(), routeRepoProvider.get(), locationsRepoProvider.get(), routePrefsProvider.get(), tripRepoProvider.get(), suggestionsProvider.get(), syncManagerProvider.get(), fusedProvider.get());
  }

  public static CopilotViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CopilotApi> copilotApiProvider, Provider<RouteRepository> routeRepoProvider,
      Provider<LocationsRepository> locationsRepoProvider, Provider<RoutePrefs> routePrefsProvider,
      Provider<TripRepository> tripRepoProvider,
      Provider<CopilotSuggestions> suggestionsProvider, Provider<SyncManager> syncManagerProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    // Only stores the providers; no dependency is requested until get() runs.
    return new CopilotViewModel_Factory(contextProvider, copilotApiProvider, routeRepoProvider, locationsRepoProvider, routePrefsProvider, tripRepoProvider, suggestionsProvider, syncManagerProvider, fusedProvider);
  }

  public static CopilotViewModel newInstance(Context context, CopilotApi copilotApi,
      RouteRepository routeRepo, LocationsRepository locationsRepo, RoutePrefs routePrefs,
      TripRepository tripRepo, CopilotSuggestions suggestions, SyncManager syncManager,
      FusedLocationProviderClient fused) {
    // Takes resolved values, so callers that obtain the dependencies themselves can bypass the
    // providers entirely.
    return new CopilotViewModel(context, copilotApi, routeRepo, locationsRepo, routePrefs, tripRepo, suggestions, syncManager, fused);
  }
}
