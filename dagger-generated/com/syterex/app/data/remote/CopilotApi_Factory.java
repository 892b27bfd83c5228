/*
 * Supplies CopilotApi objects to Dagger from a Context and an OkHttpClient held as Providers;
 * create() only wraps the providers, and the object is built when get() runs.
 */
package com.syterex.app.data.remote;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class CopilotApi_Factory implements Factory<CopilotApi> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  public CopilotApi_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public CopilotApi get() {
    // Both providers are read on every call, context first, and newInstance always constructs a
    // new CopilotApi, so nothing is cached at this level.
    return newInstance(contextProvider.get(), clientProvider.get());
  }

  public static CopilotApi_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider) {
    return new CopilotApi_Factory(contextProvider, clientProvider);
  }

  public static CopilotApi newInstance(Context context, OkHttpClient client) {
    return new CopilotApi(context, client);
  }
}
