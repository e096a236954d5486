/*
 * Gives each settings tab lazily created settings and database helpers, usable once the fragment
 * has a context, and calls the tab's save() on pause, before the superclass handler runs.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import androidx.fragment.app.Fragment
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper

/**
 * Базовая вкладка настроек: данные вкладки сохраняются при уходе с неё.
 */
abstract class BaseSettingsFragment : Fragment() {

	protected val settingsHelper: SettingsHelper by lazy {
		SettingsHelper.getInstance(requireContext())
	}
	protected val databaseHelper: DatabaseHelper by lazy {
		DatabaseHelper.getInstance(requireContext())
	}
	abstract fun save()

	override fun onPause() {
		save()
		super.onPause()
	}
}
