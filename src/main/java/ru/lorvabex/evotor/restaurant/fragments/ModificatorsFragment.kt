/*
 * Shows a grid of modifiers for one product and forwards taps to the order positions panel of the
 * host OrderEditActivity. newInstance stores the product UUID in the arguments, and stores the
 * parent UUIDs there as a JSON string. onCreateView inflates the binding and builds the
 * RecyclerView with its adapter. It then calls Modificator.findModificators with those arguments
 * and passes the result to the adapter. The Done button and item taps only act when the host
 * activity is an OrderEditActivity; otherwise they do nothing.
 */
package ru.lorvabex.evotor.restaurant.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.reflect.TypeToken

import ru.lorvabex.evotor.restaurant.OrderEditActivity
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.adapters.GridWithExraDecoration
import ru.lorvabex.evotor.restaurant.adapters.ModificatorsAdapter
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.databinding.FragmentModificatorsBinding

class ModificatorsFragment : Fragment(), ModificatorsAdapter.Listener {

    private var _binding: FragmentModificatorsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it after _binding has been
     * cleared throws.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: ModificatorsAdapter
    private val databaseHelper by lazy { DatabaseHelper.getInstance(requireContext()) }

    private val productUuid: String?
        get() = arguments?.getString(ARG_PRODUCT_UUID)

    /**
     * Decoded from the JSON argument on every read. A missing argument gives an empty array.
     */
    private val parentUuids: Array<String>
        get() = arguments?.getString(ARG_PRODUCT_PARENT_UUID)?.let {
            ServerAPI.GSON.fromJson(
                it,
                object : TypeToken<Array<String>>() {}.type
            )
        } ?: arrayOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentModificatorsBinding.inflate(inflater, container, false)
        // initViews must run before loadModificators, because it creates the adapter that
        // loadModificators fills.
        initViews()
        loadModificators()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment stops referencing the destroyed view hierarchy.
        _binding = null
    }

    private fun initViews() {
        setupRecyclerView()
        binding.buttonDone.setOnClickListener {
            (activity as? OrderEditActivity)?.resetPanel(false)
        }
    }

    private fun setupRecyclerView() {
        // Uses three columns in landscape and two otherwise. The item decoration receives the same
        // count so its spacing matches the grid.
        val numColumns =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                3
            } else {
                2
            }

        adapter = ModificatorsAdapter(this)

        binding.recyclerView.let {
            it.layoutManager = GridLayoutManager(requireContext(), numColumns)
            it.adapter = adapter
            it.addItemDecoration(GridWithExraDecoration(numColumns, 2, false))
        }
    }

    private fun loadModificators() {
        val db = databaseHelper.writableDatabase
        val properties = Modificator.findModificators(db, productUuid, parentUuids)
        adapter.setData(properties.toList())
    }

    companion object {
        const val ARG_PRODUCT_UUID = "ARG_PRODUCT_UUID"
        const val ARG_PRODUCT_PARENT_UUID = "ARG_PRODUCT_PARENT_UUID"

        fun newInstance(productUuid: String?, parentUuids: Array<String>): ModificatorsFragment {
            return ModificatorsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PRODUCT_UUID, productUuid)
                    putString(ARG_PRODUCT_PARENT_UUID, ServerAPI.GSON.toJson(parentUuids))
                }
            }
        }
    }

    override fun onRecyclerViewItemClicked(item: Modificator) {
        (activity as? OrderEditActivity)?.orderPositionsFragment?.addModificator(item)
    }
}
