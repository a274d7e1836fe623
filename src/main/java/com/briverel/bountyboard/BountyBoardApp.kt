package com.briverel.bountyboard

import android.app.Application
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.SettingsStore
import com.briverel.bountyboard.data.push.PushNotifier
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Application entry point. The server base URL is persisted and must be available
 * synchronously when Retrofit is wired up, so it is read once from the SettingsStore
 * via runBlocking at startup.
 */
class BountyBoardApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Blocks startup until the stored base URL is read once, because AppContainer needs a
        // concrete URL before it builds the HTTP client.
        val initialBaseUrl = runBlocking {
            SettingsStore(this@BountyBoardApp).baseUrl.first()
        }
        container = AppContainer(this, initialBaseUrl)
        PushNotifier.ensureChannels(this)
    }
}
