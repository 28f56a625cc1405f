package com.norvavex.bronline.launcher.di

import com.norvavex.bronline.game.gui.taxirating.TaxiRatingActionWithJSON
import dagger.Module
import dagger.Provides

@Module
class NetworkModule {
    @Provides
    fun provideTaxiRatingActionWithJSON(): TaxiRatingActionWithJSON = TaxiRatingActionWithJSON()
}
