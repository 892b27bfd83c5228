/*
 * Fills three fields of an existing TripRecordingService: a TripRepository, a SyncManager and a
 * FusedLocationProviderClient, each drawn from its own Provider. injectMembers reads the providers
 * and assigns the fields directly, so the fields cannot be private and the service must already
 * exist before this runs.
 */
package com.syterex.app.service;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.syterex.app.data.remote.SyncManager;
import com.syterex.app.data.repo.TripRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TripRecordingService_MembersInjector implements MembersInjector<TripRecordingService> {
  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<FusedLocationProviderClient> fusedProvider;

  public TripRecordingService_MembersInjector(Provider<TripRepository> tripRepositoryProvider,
      Provider<SyncManager> syncManagerProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.fusedProvider = fusedProvider;
  }

  public static MembersInjector<TripRecordingService> create(
      Provider<TripRepository> tripRepositoryProvider, Provider<SyncManager> syncManagerProvider,
      Provider<FusedLocationProviderClient> fusedProvider) {
    return new TripRecordingService_MembersInjector(tripRepositoryProvider, syncManagerProvider, fusedProvider);
  }

  @Override
  public void injectMembers(TripRecordingService instance) {
    // Fields are set in a fixed order, repository then sync manager then location client, and a
    // provider that throws leaves the later fields unset.
    injectTripRepository(instance, tripRepositoryProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
    injectFused(instance, fusedProvider.get());
  }

  /**
   * Static setters let a caller inject one field with a chosen value, bypassing the providers.
   */
  public static void injectTripRepository(TripRecordingService instance,
      TripRepository tripRepository) {
    instance.tripRepository = tripRepository;
  }

  public static void injectSyncManager(TripRecordingService instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static void injectFused(TripRecordingService instance,
      FusedLocationProviderClient fused) {
    instance.fused = fused;
  }
}
