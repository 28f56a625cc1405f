package ru.alvonex.launcher.ui

import ru.alvonex.launcher.model.BootstrapResponse

/**
 * Последний bootstrap, полученный SplashActivity, для главного экрана.
 */
object BootstrapHolder {
    @Volatile
    private var latest: BootstrapResponse? = null

    fun setLatest(bootstrap: BootstrapResponse) {
        latest = bootstrap
    }

    fun getLatest(): BootstrapResponse? = latest
}
