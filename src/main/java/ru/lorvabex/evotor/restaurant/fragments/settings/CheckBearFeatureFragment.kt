/*
 * Builds an on-demand diagnostic report of what a device needs for selling keg beer, and shows it
 * in the fragment's text view. When the check button is tapped, buildReport composes one styled
 * SpannedString. It first checks through tapActivityEnabled whether a specific activity handles
 * the create-position intent action, then appends one block from AppInfo.buildInfo per entry of
 * appInfoList, which compares installed package versions against minimums. Any exception while
 * building is caught in the click listener and shown as an alert dialog. The non-null binding
 * getter throws until onCreateView has set _binding.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.os.Bundle
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.core.text.inSpans
import androidx.core.text.scale
import androidx.fragment.app.Fragment

import ru.lorvabex.evotor.restaurant.databinding.FragmentCheckBearFeatureBinding
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.helpers.PackageHelper

class CheckBearFeatureFragment : Fragment() {

    companion object {

        const val TITLE = "Диагностика"

        fun newInstance() = CheckBearFeatureFragment()
    }

    private var _binding: FragmentCheckBearFeatureBinding? = null
    private val binding: FragmentCheckBearFeatureBinding
        get() = _binding!!

    /**
     * The report lists these entries in this order; each requiredVersionCode is parsed into a
     * PackageHelper.Version only when an installed app's version is compared.
     */
    val appInfoList: List<AppInfo> = listOf(
        AppInfo(
            name = "Алкоголь",
            packageName = "ru.evotor.egais.ui",
            requiredVersionCode = "2.6.7.4"
        ),
        AppInfo(
            name = "Evotor POS",
            packageName = "ru.atol.tabletpos",
            requiredVersionCode = "8.13.0"
        ),
        AppInfo(
            name = "EvoKkmDriver ",
            packageName = "ru.evotor.drivers.kkm",
            requiredVersionCode = "4.2.0"
        ),
        AppInfo(
            name = "PaidUpdates",
            packageName = "ru.evotor.paidupdates",
            requiredVersionCode = "2.9.2"
        ),
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentCheckBearFeatureBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every tap rebuilds the report from scratch, so tapping again after installing or
        // updating an app shows the current state.
        binding.startCheckBtn.setOnClickListener {
            try {
                binding.textView.text = buildReport()
                // The description is hidden only after a successful build, because an exception
                // skips this line.
                binding.descriptionTv.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                LogHelper.postAlertDialog(requireContext(), e.localizedMessage)
            }
        }
    }

    // True when the beer tap selection activity is among the handlers of the create-position action
    private fun tapActivityEnabled(): Boolean {
        val pm = requireContext().packageManager
        // Flags of 0 return every activity that handles the action; firstOrNull matches on the
        // fully qualified class name and yields null when none match.
        val activity: ResolveInfo? = pm
            .queryIntentActivities(Intent("ru.evotor.createPosition"), 0)
            .firstOrNull {
                it.activityInfo.name == "ru.evotor.beer_marked_keg.ui.ChooseBeerTapActivity"
            }

        // False both when no handler matched and when the match has no activityInfo.
        return activity?.activityInfo != null
    }

    /**
     * Each appendLine runs inside its spans, so the trailing newline is covered too and the
     * centered alignment applies to the whole paragraph; the tap status is red only when
     * unavailable, and each app block is followed by an extra blank line.
     */
    private fun buildReport(): SpannedString {
        return buildSpannedString {

            bold {
                scale(1.3f) {
                    alignCenter {
                        appendLine("Минимальные требования")
                    }
                }
            }

            scale(1.2f) {
                alignCenter {
                    appendLine("для торговли пива в кегах")
                }
            }

            append("\n\n")

            bold { append("Activity выбора кранов\n") }

            if (tapActivityEnabled()) {
                append("доступна\n")
            } else {
                color(Color.RED) {
                    append("недоступна\n")
                }
            }

            append("--------------------------------\n\n")

            // requireContext throws if the fragment is detached, but the report is only built from
            // a click while the view exists.
            appInfoList.forEach {
                append(it.buildInfo(requireContext()))
                append("\n")
            }


        }
    }


    /**
     * Holds one required app and renders its status block; the minimum version string stays
     * private and is shown only in the update warning.
     */
    class AppInfo(
        val name: String,
        val packageName: String,
        private val requiredVersionCode: String,
    ) {

        private fun getRegVersion(): PackageHelper.Version = PackageHelper.Version(requiredVersionCode)

        /**
         * Uses the compareTo of PackageHelper.Version through the >= operator, so the ordering is
         * whatever that class defines.
         */
        private fun isActualVersion(v: PackageHelper.Version): Boolean =
            v >= this.getRegVersion()

        fun buildInfo(context: Context) =
            buildSpannedString {

                bold { appendLine(name) }

                // The install check and version lookup use the evotorhelpers PackageHelper,
                // written fully qualified to tell it apart from the imported PackageHelper that
                // supplies Version.
                if (ru.lorvabex.evotorhelpers.PackageHelper.isPackageInstalled(context, packageName)) {
                    val version = ru.lorvabex.evotorhelpers.PackageHelper.getVersionName(context, packageName)
                    // With a null version name, the block holds only the bold name, with no
                    // version line and no warning; an outdated version adds a blank line, the red
                    // warning, and a closing newline.
                    if (version != null) {
                        appendLine("version: $version")
                        if (!isActualVersion(PackageHelper.Version(version))) {
                            appendLine()
                            color(Color.RED) {
                                append("Необходимо обновить приложение до версии $requiredVersionCode")
                            }
                            appendLine()
                        }
                    }
                } else {
                    appendLine("не установлено")
                }
            }
    }


}


/**
 * Wraps whatever builderAction appends in a centered AlignmentSpan, and returns the same builder
 * so it nests like bold, scale and color from core-ktx.
 */
inline fun SpannableStringBuilder.alignCenter(builderAction: SpannableStringBuilder.() -> Unit): SpannableStringBuilder {
    inSpans(
        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
    ) {
        builderAction()
    }
    return this
}
