/*
 * Hosts a tabbed settings screen. The inflated layout holds a ViewPager, which gets an adapter
 * built on the child fragment manager, and a TabLayout linked to that pager, so tab labels come
 * from the adapter's page titles. The adapter maps positions 0 to 5 to six settings pages, so
 * getItem, getPageTitle and getCount must agree on that range.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.fragments.settings.AdvancedSettingsFragment
import ru.lorvabex.evotor.restaurant.fragments.settings.CatalogsSettingsFragment
import ru.lorvabex.evotor.restaurant.fragments.settings.CheckBearFeatureFragment
import ru.lorvabex.evotor.restaurant.fragments.settings.GeneralSettingsFragment
import ru.lorvabex.evotor.restaurant.fragments.settings.PrintingSettingsFragment
import ru.lorvabex.evotor.restaurant.fragments.settings.VoiceTerminalSettingsFragment

class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // childFragmentManager makes the page fragments children of this fragment, so they follow
        // its lifecycle rather than the activity's.
        val fragmentPagerAdapter = FragmentsAdapter(childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = fragmentPagerAdapter

        val tabs = requireView().findViewById<TabLayout>(R.id.tabLayout)
        // setupWithViewPager fills the tabs from the pager's current adapter and its getPageTitle
        // values, and keeps the tab selection and page swiping in step, so the adapter must
        // already be set.
        tabs.setupWithViewPager(requireView().findViewById(R.id.viewPager))
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED, while
     * neighbouring pages the pager keeps alive stay STARTED.
     */
    class FragmentsAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * FragmentPagerAdapter calls this only when its manager has no fragment for the position
         * yet, so pages restored by the manager are reused. Any position outside 0 to 5 throws
         * NotImplementedError.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> GeneralSettingsFragment.newInstance()
                1 -> CatalogsSettingsFragment.newInstance()
                2 -> PrintingSettingsFragment.newInstance()
                3 -> VoiceTerminalSettingsFragment.newInstance()
                4 -> AdvancedSettingsFragment.newInstance()
                5 -> CheckBearFeatureFragment()
                else -> throw NotImplementedError()
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "Основные"
                1 -> "Справочники"
                2 -> "Принтеры"
                3 -> "ГОЛОСОВОЙ ЗАКАЗ"
                4 ->"Дополнительно"
                5 -> "Диагностика"
                else -> throw NotImplementedError()
            }
        }

        /**
         * Must equal the number of cases in getItem and getPageTitle: raising it without adding
         * cases makes the pager throw NotImplementedError for the extra position.
         */
        override fun getCount(): Int {
            return 6
        }
    }

}
