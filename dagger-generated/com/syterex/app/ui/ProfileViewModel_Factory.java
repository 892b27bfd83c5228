/*
 * Builds a ProfileViewModel from a Context and a CopilotApi. The factory keeps providers rather
 * than values, so each get() asks both providers again and returns a new view model. newInstance
 * builds one directly from values the caller already holds.
 */
package com.syterex.app.ui;

import android.content.Context;

import com.syterex.app.data.remote.CopilotApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CopilotApi> copilotApiProvider;

  public ProfileViewModel_Factory(Provider<Context> contextProvider,
      Provider<CopilotApi> copilotApiProvider) {
    this.contextProvider = contextProvider;
    this.copilotApiProvider = copilotApiProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Providers are asked in constructor order, context first; their own scoping decides whether
    // instances are shared between view models.
    return newInstance(contextProvider.get(), copilotApiProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CopilotApi> copilotApiProvider) {
    return new ProfileViewModel_Factory(contextProvider, copilotApiProvider);
  }

  public static ProfileViewModel newInstance(Context context, CopilotApi copilotApi) {
    return new ProfileViewModel(context, copilotApi);
  }
}
