/*
 * Supplies RoutesApi objects to Dagger; the factory keeps Providers for a Context and an
 * OkHttpClient and resolves them only when an instance is requested.
 */
package com.syterex.app.data.remote;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RoutesApi_Factory implements Factory<RoutesApi> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  public RoutesApi_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public RoutesApi get() {
    return newInstance(contextProvider.get(), clientProvider.get());
  }

  public static RoutesApi_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    return new RoutesApi_Factory(contextProvider, clientProvider);
  }

  /**
   * Static entry that skips the providers, letting a caller pass a ready Context and client; get()
   * feeds it fresh provider values each time.
   */
  public static RoutesApi newInstance(Context context, OkHttpClient client) {
    return new RoutesApi(context, client);
  }
}
