/*
 * Shows a full-screen, untitled dialog listing an application's name and version, the registered
 * FFD version and the POS version. newInstance serializes an Info to a JSON string in the fragment
 * arguments with the shared Gson. The lazy info property parses it back when onViewCreated first
 * reads it, so the values survive fragment recreation.
 */
package ru.lorvabex.evotorhelpers.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.retrofit.Serializer

/**
 * Диалоговое окно с информацией о контактных данных.
 */
class SupportInfoDialog : DialogFragment() {

    /**
     * Parsed once, on first access; with no arguments or no ARG_INFO string, fromJson yields null
     * and the RuntimeException surfaces inside onViewCreated.
     */
    private val info by lazy {
        GSON.fromJson<Info>(
                arguments?.getString(ARG_INFO),
                object : TypeToken<Info>() {}.type
        ) ?: throw RuntimeException("Отсутствуют контактные данные.")
    }

    companion object {

        private const val ARG_INFO = "ARG_INFO"
        private val GSON: Gson = Serializer.GSON

        /**
         * Use this factory rather than the constructor, since info is read only from the arguments
         * Bundle set here.
         */
        fun newInstance(info: Info) = SupportInfoDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_INFO, GSON.toJson(info))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return requireActivity().layoutInflater.inflate(R.layout.dialog_support, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvAppName)
        view.findViewById<TextView>(R.id.tvAppName).text = info.appName
        view.findViewById<TextView>(R.id.tvAppVersion).text = info.appVersion
        // A null or empty FFD version hides both the value and its label.
        if (!info.ffdVersion.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.tvFfdVersion).text = info.ffdVersion
        } else {
            view.findViewById<TextView>(R.id.tvFfdVersion).visibility = View.GONE
            view.findViewById<TextView>(R.id.tvFfd).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.tvEvoposVersion).text = info.evoPosVersion
    }

    class Info(
            val appName: String?,
            val appVersion: String?,
            val ffdVersion: String?,
            val evoPosVersion: String?
    )
}
