/*
 * Runs the voice ordering screen full screen, keeping the display on and the system bars hidden.
 * The order fragment is added once; showCatalog and showOrder then switch between it and a catalog
 * fragment in the same container by showing, hiding and capping lifecycles instead of replacing,
 * so both instances survive. Both switches do nothing while state is saved or when a needed
 * fragment is missing.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import ru.lorvabex.evotor.restaurant.R

class VoiceOrderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupBackPressedHandler()
        applyImmersiveMode()
        setContentView(R.layout.activity_voice_order)
        // After recreation the fragment manager restores the fragment itself; commitNow makes it
        // findable by tag at once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.voiceOrderContainer, VoiceOrderFragment(), TAG_ORDER)
                .commitNow()
        }
    }

    /**
     * Reapplied whenever the window regains focus, so the bars are hidden again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveMode()
        }
    }

    private fun applyImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun setupBackPressedHandler() {
        // Consume back presses so the screen can't be left with the back button.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = Unit
            }
        )
    }

    fun showCatalog() {
        if (supportFragmentManager.isStateSaved) return
        val orderFragment = supportFragmentManager.findFragmentByTag(TAG_ORDER) ?: return
        val existingCatalog = supportFragmentManager.findFragmentByTag(TAG_CATALOG)
        // A catalog that exists and is not hidden is already on screen, so nothing is committed.
        if (existingCatalog?.isHidden == false) return

        // The order fragment stays added but is capped at CREATED, so it is stopped while the
        // catalog is up; a reused catalog is shown and allowed to resume again.
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setMaxLifecycle(orderFragment, Lifecycle.State.CREATED)
            .apply {
                if (existingCatalog == null) {
                    add(R.id.voiceOrderContainer, VoiceCatalogFragment(), TAG_CATALOG)
                } else {
                    show(existingCatalog)
                    setMaxLifecycle(existingCatalog, Lifecycle.State.RESUMED)
                }
            }
            .commit()
    }

    fun showOrder() {
        if (supportFragmentManager.isStateSaved) return
        val orderFragment = supportFragmentManager.findFragmentByTag(TAG_ORDER) ?: return
        val catalogFragment = supportFragmentManager.findFragmentByTag(TAG_CATALOG) ?: return
        if (catalogFragment.isHidden) return

        // The catalog is hidden and capped instead of removed, so the next showCatalog reuses it.
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .hide(catalogFragment)
            .setMaxLifecycle(catalogFragment, Lifecycle.State.CREATED)
            .setMaxLifecycle(orderFragment, Lifecycle.State.RESUMED)
            .commit()
    }

    companion object {
        private const val TAG_CATALOG = "voice_catalog"
        private const val TAG_ORDER = "voice_order"

        fun start(context: Context) {
            context.startActivity(Intent(context, VoiceOrderActivity::class.java))
        }
    }
}
