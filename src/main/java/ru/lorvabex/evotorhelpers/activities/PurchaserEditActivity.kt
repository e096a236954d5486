/*
 * Hosts a three-tab editor that turns an optional Purchaser into a new one, a removal, or a
 * cancel. Launcher and Input carry the Purchaser to the activity as Gson JSON, and parseResult
 * decodes the reply. onCreate registers the observers, builds the pager, then passes the decoded
 * Purchaser to viewModel.start, whose isLoading signal selects the matching tab. Save asks the
 * visible fragment to validate and build a Purchaser, and closeAndApplyResult sends it back as
 * JSON. Tab positions 0 to 2 must agree across createFragment, the tab labels and the
 * type-to-position mapping in the observer.
 */
package ru.lorvabex.evotorhelpers.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.reflect.TypeToken
import ru.evotor.framework.receipt.Purchaser
import ru.evotor.framework.receipt.PurchaserType
import ru.lorvabex.evotorhelpers.databinding.ActivityPurchaserEditBinding
import ru.lorvabex.evotorhelpers.fragments.EntrepreneurFragment
import ru.lorvabex.evotorhelpers.fragments.LegalEntityFragment
import ru.lorvabex.evotorhelpers.fragments.NaturalPersonFragment
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.evotorhelpers.viewmodels.EditPurchaserViewModel

class PurchaserEditActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PURCHASER = "EXTRA_PURCHASER"

        private const val RESULT_PURCHASER = "RESULT_PURCHASER"
        private const val RESULT_EDIT_PURCHASER = "RESULT_EDIT_PURCHASER"

    }

    class Launcher : ActivityResultContract<Input, PaymentResult>() {
        override fun createIntent(context: Context, input: Input): Intent {
            return input.toIntent(context)
        }

        /**
         * OK with no purchaser means removal: Gson writes a null purchaser as the JSON "null",
         * which decodes back to null.
         */
        override fun parseResult(resultCode: Int, result: Intent?): PaymentResult {
            return if (resultCode == RESULT_OK) {
                result?.getStringExtra(RESULT_PURCHASER)?.let {
                    PaymentResult(RESULT_OK, Serializer.GSON.fromJson(it, object : TypeToken<Purchaser>() {}.type))
                } ?: PaymentResult(RESULT_OK, null)
            } else {
                PaymentResult(RESULT_CANCELED, null)
            }
        }
    }

    class PaymentResult(val result: Int, val purchaser: Purchaser?)

    data class Input(val purchaser: Purchaser?) {
        fun toIntent(context: Context): Intent {
            return Intent(context, PurchaserEditActivity::class.java)
                .putExtra(EXTRA_PURCHASER, Serializer.GSON.toJson(purchaser))
        }
    }

    lateinit var binding: ActivityPurchaserEditBinding

    /**
     * Decodes the extra again on every read; it is read in onCreate and again for the remove
     * button's visibility.
     */
    private val purchaser: Purchaser?
        get() = intent.extras?.let {
            it.getString(EXTRA_PURCHASER)?.let { json ->
                Serializer.GSON.fromJson<Purchaser>(json, object : TypeToken<Purchaser>() {}.type)
            }
        }

    private val viewModel: EditPurchaserViewModel by viewModels()

    /**
     * Lazy, so each fragment is built only once the pager first asks for its page.
     */
    internal val naturalPersonFragment by lazy { NaturalPersonFragment() }
    internal val entrepreneurFragment by lazy { EntrepreneurFragment() }
    internal val legalEntityFragment by lazy { LegalEntityFragment() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPurchaserEditBinding.inflate(layoutInflater)

        setContentView(binding.root)

        configureObservers()
        configureUI()

        viewModel.start(purchaser)
    }

    private fun configureUI() {
        binding.pager.adapter = object : FragmentStateAdapter(this@PurchaserEditActivity) {
            override fun getItemCount(): Int {
                // Must match the three positions handled below and the tab labels.
                return 3
            }

            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> legalEntityFragment
                    1 -> entrepreneurFragment
                    2 -> naturalPersonFragment
                    else -> throw RuntimeException("Отсутсвует режим работы фрагмента")
                }
            }
        }

        TabLayoutMediator(binding.tabLayout, binding.pager) { tab, position ->
            tab.text = when (position) {
                0 -> "ЮР. ЛИЦО"
                1 -> "ИП"
                else -> "ФИЗ. ЛИЦО"
            }
        }.attach()

        binding.saveBtn.setOnClickListener {
            // Finds the page by the tag FragmentStateAdapter gives it, so it only works with this
            // adapter's default item ids.
            val currentFragment = binding.pager.findCurrentFragment(supportFragmentManager)
            if (currentFragment !is IPurchaserBuilder) {
                throw Exception("fragment must implemented IPurchaserBuilder")
            }
            // A null result keeps the screen open, so the fragment is left to report what is
            // invalid.
            currentFragment.validateAndComposePurchaser()?.let {
                closeAndApplyResult(RESULT_OK, it)
            }

        }

        binding.buttonCancel.setOnClickListener {
            closeAndApplyResult(RESULT_CANCELED, null)
        }

        binding.buttonRemove.setOnClickListener {
            closeAndApplyResult(RESULT_OK, null)
        }

        // Removing only makes sense when a purchaser was passed in to edit.
        binding.buttonRemove.visibility = if (purchaser != null) View.VISIBLE else View.GONE

    }

    private fun configureObservers() {
        viewModel.isLoading.observe(this){
            // Same order as createFragment: legal entity 0, entrepreneur 1, natural person 2.
            val position = when (viewModel.purchaser?.type) {
                PurchaserType.LEGAL_ENTITY -> 0
                PurchaserType.ENTREPRENEUR -> 1
                PurchaserType.NATURAL_PERSON -> 2
                null -> 3
            }
            // setCurrentItem is only applied once the pager has been laid out; otherwise the
            // switch waits for the next layout pass.
            if (ViewCompat.isLaidOut(binding.pager) && !binding.pager.isLayoutRequested) {
                binding.pager.setCurrentItem(position, false)
            } else {
              binding.pager.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                  override fun onLayoutChange(
                      view: View,
                      left: Int,
                      top: Int,
                      right: Int,
                      bottom: Int,
                      oldLeft: Int,
                      oldTop: Int,
                      oldRight: Int,
                      oldBottom: Int
                  ) {
                      // Removed first so that later layout changes do not reset the tab the user
                      // has picked.
                      view.removeOnLayoutChangeListener(this)
                      binding.pager.setCurrentItem(position, false)
                  }

              })
            }
        }

    }


    private fun closeAndApplyResult(resultCode: Int, purchaser: Purchaser?) {
        val intent = Intent()
        intent.putExtra(RESULT_PURCHASER, Serializer.GSON.toJson(purchaser))
        // The result code is stored in the extras as well as passed to setResult.
        intent.putExtra(RESULT_EDIT_PURCHASER, resultCode)
        setResult(resultCode, intent)
        finish()
    }
}
