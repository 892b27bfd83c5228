/*
 * Builds TripReplayViewModel objects for Dagger. The constructor stores five providers, and get()
 * pulls one value from each and passes them to newInstance, which calls the view model
 * constructor. The SavedStateHandle provider lets each new view model receive its own saved-state
 * handle from the injection graph.
 */
package com.syterex.app.ui.trips;

import androidx.lifecycle.SavedStateHandle;

import com.syterex.app.data.MediaService;
import com.syterex.app.data.RoutePrefs;
import com.syterex.app.data.remote.CopilotApi;
import com.syterex.app.data.repo.TripRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TripReplayViewModel_Factory implements Factory<TripReplayViewModel> {
  private final Provider<TripRepository> tripRepoProvider;

  private final Provider<MediaService> mediaServiceProvider;

  private final Provider<CopilotApi> copilotApiProvider;

  private final Provider<RoutePrefs> routePrefsProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public TripReplayViewModel_Factory(Provider<TripRepository> tripRepoProvider,
      Provider<MediaService> mediaServiceProvider, Provider<CopilotApi> copilotApiProvider,
      Provider<RoutePrefs> routePrefsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.tripRepoProvider = tripRepoProvider;
    this.mediaServiceProvider = mediaServiceProvider;
    this.copilotApiProvider = copilotApiProvider;
    this.routePrefsProvider = routePrefsProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public TripReplayViewModel get() {
    // The providers are read on every call, in constructor order, so each get() builds a fresh
    // view model. Any sharing of the dependencies comes only from the providers' scoping.
    return newInstance(tripRepoProvider.get(), mediaServiceProvider.get(), copilotApiProvider.get(), routePrefsProvider.get(), savedStateHandleProvider.get());
  }

  public static TripReplayViewModel_Factory create(Provider<TripRepository> tripRepoProvider,
      Provider<MediaService> mediaServiceProvider, Provider<CopilotApi> copilotApiProvider,
      Provider<RoutePrefs> routePrefsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // The static factory method only wraps the constructor and does not call any of the providers.
    return new TripReplayViewModel_Factory(tripRepoProvider, mediaServiceProvider, copilotApiProvider, routePrefsProvider, savedStateHandleProvider);
  }

  public static TripReplayViewModel newInstance(TripRepository tripRepo, MediaService mediaService,
      CopilotApi copilotApi, RoutePrefs routePrefs, SavedStateHandle savedStateHandle) {
    // The arguments must follow the TripReplayViewModel constructor order. Swapping two parameters
    // of different types fails to compile, but the mapping should still stay aligned.
    return new TripReplayViewModel(tripRepo, mediaService, copilotApi, routePrefs, savedStateHandle);
  }
}
