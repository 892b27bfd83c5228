/*
 * Builds TripsViewModel objects for Dagger from nine providers: repositories, importers, remote
 * API and sync clients, and a Context. The constructor only stores the providers. get() draws one
 * value from each and passes them to newInstance, which calls the TripsViewModel constructor.
 * create() is the static way to build the factory. newInstance serves callers that already hold
 * all nine dependencies.
 */
package com.syterex.app.ui.trips;

import android.content.Context;

import com.syterex.app.data.importer.GpxImporter;
import com.syterex.app.data.importer.TimelineImporter;
import com.syterex.app.data.remote.CopilotApi;
import com.syterex.app.data.remote.CopilotSuggestions;
import com.syterex.app.data.remote.RoutesApi;
import com.syterex.app.data.remote.SyncManager;
import com.syterex.app.data.repo.RouteRepository;
import com.syterex.app.data.repo.TripRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TripsViewModel_Factory implements Factory<TripsViewModel> {
  private final Provider<TripRepository> tripRepoProvider;

  private final Provider<RouteRepository> routeRepoProvider;

  private final Provider<TimelineImporter> timelineImporterProvider;

  private final Provider<GpxImporter> gpxImporterProvider;

  private final Provider<CopilotApi> copilotApiProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<CopilotSuggestions> copilotSuggestionsProvider;

  private final Provider<RoutesApi> routesApiProvider;

  /**
   * The Context comes through a provider like every other dependency, so this factory has no say
   * in which Context is supplied; that is decided where the binding is declared.
   */
  private final Provider<Context> appContextProvider;

  public TripsViewModel_Factory(Provider<TripRepository> tripRepoProvider,
      Provider<RouteRepository> routeRepoProvider,
      Provider<TimelineImporter> timelineImporterProvider,
      Provider<GpxImporter> gpxImporterProvider, Provider<CopilotApi> copilotApiProvider,
      Provider<SyncManager> syncManagerProvider,
      Provider<CopilotSuggestions> copilotSuggestionsProvider,
      Provider<RoutesApi> routesApiProvider, Provider<Context> appContextProvider) {
    this.tripRepoProvider = tripRepoProvider;
    this.routeRepoProvider = routeRepoProvider;
    this.timelineImporterProvider = timelineImporterProvider;
    this.gpxImporterProvider = gpxImporterProvider;
    this.copilotApiProvider = copilotApiProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.copilotSuggestionsProvider = copilotSuggestionsProvider;
    this.routesApiProvider = routesApiProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public TripsViewModel get() {
    // All nine providers are called on each invocation, in the same order as the constructor
    // parameters, and a new TripsViewModel is returned every time. If any provider throws, no view
    // model is built and the exception reaches the caller.
    return newInstance(tripRepoProvider.get(), routeRepoProvider.get(), timelineImporterProvider.get(), gpxImporterProvider.get(), copilotApiProvider.get(), syncManagerProvider.get(), copilotSuggestionsProvider.get(), routesApiProvider.get(), appContextProvider.get());
  }

  /**
   * This only stores the providers. None of them are called until get() runs.
   */
  public static TripsViewModel_Factory create(Provider<TripRepository> tripRepoProvider,
      Provider<RouteRepository> routeRepoProvider,
      Provider<TimelineImporter> timelineImporterProvider,
      Provider<GpxImporter> gpxImporterProvider, Provider<CopilotApi> copilotApiProvider,
      Provider<SyncManager> syncManagerProvider,
      Provider<CopilotSuggestions> copilotSuggestionsProvider,
      Provider<RoutesApi> routesApiProvider, Provider<Context> appContextProvider) {
    return new TripsViewModel_Factory(tripRepoProvider, routeRepoProvider, timelineImporterProvider, gpxImporterProvider, copilotApiProvider, syncManagerProvider, copilotSuggestionsProvider, routesApiProvider, appContextProvider);
  }

  /**
   * Parameter order mirrors the TripsViewModel constructor. Adding or reordering a constructor
   * dependency means updating this method, get(), create() and the constructor above together.
   */
  public static TripsViewModel newInstance(TripRepository tripRepo, RouteRepository routeRepo,
      TimelineImporter timelineImporter, GpxImporter gpxImporter, CopilotApi copilotApi,
      SyncManager syncManager, CopilotSuggestions copilotSuggestions, RoutesApi routesApi,
      Context appContext) {
    return new TripsViewModel(tripRepo, routeRepo, timelineImporter, gpxImporter, copilotApi, syncManager, copilotSuggestions, routesApi, appContext);
  }
}
