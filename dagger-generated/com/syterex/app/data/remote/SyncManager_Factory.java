/*
 * Supplies SyncManager objects to Dagger, combining a Context and an OkHttpClient obtained from
 * Providers; create() stores the providers and get() performs the construction.
 */
package com.syterex.app.data.remote;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class SyncManager_Factory implements Factory<SyncManager> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  public SyncManager_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public SyncManager get() {
    // Each call reads both providers and runs the SyncManager constructor through newInstance, so
    // two calls give two distinct SyncManager objects even if the providers return shared
    // dependencies.
    return newInstance(contextProvider.get(), clientProvider.get());
  }

  public static SyncManager_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    return new SyncManager_Factory(contextProvider, clientProvider);
  }

  public static SyncManager newInstance(Context context, OkHttpClient client) {
    return new SyncManager(context, client);
  }
}
