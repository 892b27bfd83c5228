/*
 * Supplies PlacesApi objects to Dagger, taking a Context and an OkHttpClient from two Providers
 * stored at construction; create() just wraps them and leaves all building to get().
 */
package com.syterex.app.data.remote;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class PlacesApi_Factory implements Factory<PlacesApi> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  public PlacesApi_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public PlacesApi get() {
    // Both providers are queried on each call and newInstance does a plain constructor call, so
    // every get() returns a new PlacesApi.
    return newInstance(contextProvider.get(), clientProvider.get());
  }

  public static PlacesApi_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    return new PlacesApi_Factory(contextProvider, clientProvider);
  }

  public static PlacesApi newInstance(Context context, OkHttpClient client) {
    return new PlacesApi(context, client);
  }
}
