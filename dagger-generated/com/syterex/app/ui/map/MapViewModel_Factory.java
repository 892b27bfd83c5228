/*
 * Creates MapViewModel instances from twelve dependencies: the location, route and trip
 * repositories, the routes, places and copilot APIs, copilot suggestions, the media service, route
 * preferences, the voice recorder, the sync manager and the fused location client. One Provider
 * per dependency is kept, and each is resolved only in get(). Every get() therefore builds a new
 * view model from whatever instances those providers return at that moment. create wraps providers
 * into a factory. newInstance holds the only constructor call and serves both get() and callers
 * that already hold the values.
 */
package com.syterex.app.ui.map;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.syterex.app.data.MediaService;
import com.syterex.app.data.RoutePrefs;
import com.syterex.app.data.remote.CopilotApi;
import com.syterex.app.data.remote.CopilotSuggestions;
import com.syterex.app.data.remote.PlacesApi;
import com.syterex.app.data.remote.RoutesApi;
import com.syterex.app.data.remote.SyncManager;
import com.syterex.app.data.repo.LocationsRepository;
import com.syterex.app.data.repo.RouteRepository;
import com.syterex.app.data.repo.TripRepository;
import com.syterex.app.util.VoiceRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MapViewModel_Factory implements Factory<MapViewModel> {
  /**
   * Fields hold providers rather than resolved objects, so building the factory resolves nothing,
   * and a failing provider only fails once get() runs.
   */
  private final Provider<LocationsRepository> locationsRepoProvider;

  private final Provider<RouteRepository> routeRepoProvider;

  private final Provider<RoutesApi> routesApiProvider;

  private final Provider<PlacesApi> placesApiProvider;

  private final Provider<CopilotSuggestions> copilotSuggestionsProvider;

  private final Provider<CopilotApi> copilotApiProvider;

  private final Provider<MediaService> mediaServiceProvider;

  private final Provider<RoutePrefs> routePrefsProvider;

  private final Provider<TripRepository> tripRepoProvider;

  private final Provider<VoiceRecorder> voiceRecorderProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<FusedLocationProviderClient> fusedProvider;

  /**
   * create passes its arguments in this same parameter order. Because all twelve types are
   * distinct, a swap between the two shows up as a compile error rather than a wrong wiring.
   */
  public MapViewModel_Factory(Provider<LocationsRepository> locationsRepoProvider,
      Provider<RouteRepository> routeRepoProvider, Provider<RoutesApi> routesApiProvider,
      Provider<PlacesApi> placesApiProvider,
      Provider<CopilotSuggestions> copilotSuggestionsProvider,
      Provider<CopilotApi> copilotApiProvider, Provider<MediaService> mediaServiceProvider,
      Provider<RoutePrefs> routePrefsProvider, Provider<TripRepository> tripRepoProvider,
      Provider<VoiceRecorder> voiceRecorderProvider, Provider<SyncManager> syncManagerProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    this.locationsRepoProvider = locationsRepoProvider;
    this.routeRepoProvider = routeRepoProvider;
    this.routesApiProvider = routesApiProvider;
    this.placesApiProvider = placesApiProvider;
    this.copilotSuggestionsProvider = copilotSuggestionsProvider;
    this.copilotApiProvider = copilotApiProvider;
    this.mediaServiceProvider = mediaServiceProvider;
    this.routePrefsProvider = routePrefsProvider;
    this.tripRepoProvider = tripRepoProvider;
    this.voiceRecorderProvider = voiceRecorderProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.fusedProvider = fusedProvider;
  }

  @Override
  public MapViewModel get() {
    // Java evaluates the arguments left to right, in constructor order. If one provider throws,
    // the providers to its right are never asked and no MapViewModel is created.
    return newInstance(locationsRepoProvider.get(), routeRepoProvider.get(), routesApiProvider.get(), placesApiProvider.get(), copilotSuggestionsProvider.get(), copilotApiProvider.get(), mediaServiceProvider.get(), routePrefsProvider.get(), tripRepoProvider.get(), voiceRecorderProvider.get(), syncManagerProvider.get(), fusedProvider.get());
  }

  public static MapViewModel_Factory create(Provider<LocationsRepository> locationsRepoProvider,
      Provider<RouteRepository> routeRepoProvider, Provider<RoutesApi> routesApiProvider,
      Provider<PlacesApi> placesApiProvider,
      Provider<CopilotSuggestions> copilotSuggestionsProvider,
      Provider<CopilotApi> copilotApiProvider, Provider<MediaService> mediaServiceProvider,
      Provider<RoutePrefs> routePrefsProvider, Provider<TripRepository> tripRepoProvider,
      Provider<VoiceRecorder> voiceRecorderProvider, Provider<SyncManager> syncManagerProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    // No dependency is touched here; resolution is deferred to get().
    return new MapViewModel_Factory(locationsRepoProvider, routeRepoProvider, routesApiProvider, placesApiProvider, copilotSuggestionsProvider, copilotApiProvider, mediaServiceProvider, routePrefsProvider, tripRepoProvider, voiceRecorderProvider, syncManagerProvider, fusedProvider);
  }

  public static MapViewModel newInstance(LocationsRepository locationsRepo,
      RouteRepository routeRepo, RoutesApi routesApi, PlacesApi placesApi,
      CopilotSuggestions copilotSuggestions, CopilotApi copilotApi, MediaService mediaService,
      RoutePrefs routePrefs, TripRepository tripRepo, VoiceRecorder voiceRecorder,
      SyncManager syncManager, FusedLocationProviderClient fused) {
    // Static and free of providers, so tests or other factories can build the view model from
    // values they already hold.
    return new MapViewModel(locationsRepo, routeRepo, routesApi, placesApi, copilotSuggestions, copilotApi, mediaService, routePrefs, tripRepo, voiceRecorder, syncManager, fused);
  }
}
