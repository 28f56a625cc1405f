package com.norvavex.bronline.launcher.di

import org.junit.Assert.assertNotNull
import org.junit.Test

class NetworkModuleFactoryTest {
    @Test
    fun factoryProvidesTheModulesTaxiRatingAction() {
        assertNotNull(NetworkModule_ProvideTaxiRatingActionWithJSONFactory.create(NetworkModule()).get())
    }
}
