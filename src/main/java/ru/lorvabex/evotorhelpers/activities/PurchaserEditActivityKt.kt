/*
 * Finds the fragment FragmentStateAdapter attached for the pager's current page, by its
 * "f"+position tag.
 */
@file:JvmName("PurchaserEditActivityKt")

package ru.lorvabex.evotorhelpers.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2

fun ViewPager2.findCurrentFragment(fragmentManager: FragmentManager): Fragment? =
    fragmentManager.findFragmentByTag("f$currentItem")
