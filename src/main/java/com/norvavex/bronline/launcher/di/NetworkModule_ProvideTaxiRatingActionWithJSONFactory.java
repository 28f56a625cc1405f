/*
 * Supplies a TaxiRatingActionWithJSON from the NetworkModule passed in at construction; get calls
 * the static provider, which asks that module for a new value on each call.
 */
package com.norvavex.bronline.launcher.di;

import com.norvavex.bronline.game.gui.taxirating.TaxiRatingActionWithJSON;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideTaxiRatingActionWithJSONFactory implements Factory<TaxiRatingActionWithJSON> {
  public final NetworkModule module;

  public NetworkModule_ProvideTaxiRatingActionWithJSONFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public TaxiRatingActionWithJSON get() {
    return provideTaxiRatingActionWithJSON(module);
  }

  public static NetworkModule_ProvideTaxiRatingActionWithJSONFactory create(NetworkModule module) {
    return new NetworkModule_ProvideTaxiRatingActionWithJSONFactory(module);
  }

  public static TaxiRatingActionWithJSON provideTaxiRatingActionWithJSON(NetworkModule instance) {
    // A null from the module's method throws a NullPointerException here, so get never hands a
    // null to callers.
    return Preconditions.checkNotNullFromProvides(instance.provideTaxiRatingActionWithJSON());
  }
}
