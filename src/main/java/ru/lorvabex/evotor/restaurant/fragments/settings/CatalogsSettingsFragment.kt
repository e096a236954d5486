/*
 * Manages catalog synchronisation with the server and opens the local tables editor. The toggle
 * button either starts enabling sync after a confirmation or, while sync is on, shows warnings
 * before offering to turn it off; dialog answers return through onDialogResult by fragment tag.
 * Enabling uploads local tables, stores the server's tables and sets isOnlineMode, after which
 * updateViews hides the editor button and relabels the toggle.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import retrofit2.Response
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.TablesActivity
import ru.lorvabex.evotor.restaurant.data.ActivityOnlineModeRequest
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.data.cloud.DataResponse
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.AlertDialogFragment
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment
import ru.lorvabex.helpers.retrofit.Callback
import ru.lorvabex.helpers.retrofit.CommonHandler

class CatalogsSettingsFragment : BaseSettingsFragment(), DialogCallback {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_catalogs_settings, container, false)
    }

    /**
     * Counts warning presses while sync is on and is never reset, so the sixth press opens the
     * disable confirmation and every later press in this instance opens it directly.
     */
    private var clickCounter = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateViews()

        requireView().findViewById<Button>(R.id.btn_open_tables).setOnClickListener {
            startActivity(Intent(requireContext(), TablesActivity::class.java))
        }

        requireView().findViewById<Button>(R.id.btn_on_line_mode).setOnClickListener {
            if (settingsHelper.isOnlineMode) {
                // Presses one to five each show a warning and increment the counter; at 5, a press
                // opens the yes/no dialog whose OK arrives as TAG_CONFIRM_SYNC_DIALOG.
                if (clickCounter == 5) {
                    YesNoDialogFragment.newInstance(
                        "Синхронизация справочников",
                        "Отключение синхронизации справочников может привести к потере информации."
                    ).apply {
                        setTargetFragment(this@CatalogsSettingsFragment, 0)
                        show(this@CatalogsSettingsFragment.parentFragmentManager, TAG_CONFIRM_SYNC_DIALOG)
                    }
                    return@setOnClickListener
                }
                clickCounter++
                AlertDialogFragment.newInstance(
                    "Внимание",
                    "Отключение синхронизации справочников может привести к некорректной работе приложения."
                ).show(parentFragmentManager, null)

                updateViews()
            } else {
                YesNoDialogFragment.newInstance(
                    "Внимание",
                    "После активации синхронизации, редактировать справочники на терминале будет нельзя - только через Личный кабинет.",
                    "Включить синхронизацию",
                    "Отмена"
                ).apply {
                    setTargetFragment(this@CatalogsSettingsFragment, 0)
                    show(this@CatalogsSettingsFragment.parentFragmentManager, TAG_ENABLE_SYNC)
                }
            }
        }
    }

    /**
     * The tables editor is offered only offline, since the enable dialog warns that catalogs
     * cannot be edited on the terminal once sync is on.
     */
    fun updateViews() {
        requireView().findViewById<Button>(R.id.btn_open_tables).visibility =
            if (!settingsHelper.isOnlineMode) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.btn_on_line_mode).text = if (settingsHelper.isOnlineMode)
            "Отключить синхронизацию" else "Активировать синхронизацию"
    }

    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        if (resultCode != Activity.RESULT_OK) return
        when (fragment.tag) {
            TAG_ENABLE_SYNC -> {
                startSync()
            }
            TAG_CONFIRM_SYNC_DIALOG -> {
                // Disabling is local only: the flag flips, no server call is made and stored
                // tables stay.
                settingsHelper.isOnlineMode = false
                LogHelper.postToastMessage(requireContext(), "Синхронизация столов отключена")
                updateViews()
            }
        }
    }

    /**
     * Sends every locally stored table in one request; sync turns on only when the response
     * carries a tables list, so a success without one changes nothing and shows no message.
     */
    fun startSync() {
        val writableDatabase = databaseHelper.writableDatabase
        val tables = Table.select(writableDatabase)
        ServerAPI.API.activateOnlineMode(
            ActivityOnlineModeRequest(
                tables
            )
        ).enqueue(CommonHandler(requireContext(),
            object : Callback<DataResponse> {
                override fun onSuccess(responseBody: DataResponse?, response: Response<DataResponse>) {
                    if (responseBody?.tables != null) {
                        Table.importFromRequest(writableDatabase, responseBody.tables)
                        settingsHelper.isOnlineMode = true
                        // The callback runs after the request completes, when the view or context
                        // may be gone, hence null checks instead of requireView or requireContext.
                        if (view != null) updateViews()
                        context?.let { LogHelper.postToastMessage(it, "Режим успешно активирован") }
                    }
                }

                override fun onError(t: Throwable): Boolean {
                    context?.let { LogHelper.postToastMessage(it, "Ошибка загрузки") }
                    // Shows its own toast, then leaves the return value to Callback's default
                    // handling.
                    return super.onError(t)
                }
            }))
    }

    override fun onResume() {
        super.onResume()
        // Reading the count on each resume picks up changes made in TablesActivity, which this tab
        // launches.
        val writableDatabase = databaseHelper.writableDatabase
        requireView().findViewById<TextView>(R.id.tv_table_count).setText(
            getString(R.string.tables_count_text, Table.getCount(writableDatabase))
        )
    }

    /**
     * Nothing to persist: every change here is written to settingsHelper at once by the dialog and
     * network handlers.
     */
    override fun save() {

    }

    companion object {
        const val TAG_CONFIRM_SYNC_DIALOG = "TAG_CONFIRM_SYNC_DIALOG"

        const val TITLE = "Справочники"
        const val TAG_ENABLE_SYNC = "TAG_ENABLE_SYNC"

        fun newInstance(): CatalogsSettingsFragment =
                CatalogsSettingsFragment()
    }
}
