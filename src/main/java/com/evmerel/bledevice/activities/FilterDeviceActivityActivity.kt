/*
 * Lets the user toggle selection on a list of filter device entries passed in by the caller, then
 * hands the edited list back. init reads the list from the launching intent, and the adapter shows
 * that list. onFilterItemClick flips isSelect on the shared objects in place. Done returns the
 * whole list with a change flag as RESULT_OK, while back leaves without setting a result.
 */
package com.evmerel.bledevice.activities

import base.BaseActivity
import interfaces.FilterItemListener
import app.ui.util.extraArrayList
import app.ui.util.extraArrayListChange
import app.ui.util.extraBundle
import app.ui.util.extraListChange
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import adapters.FilterDeviceAdapter
import com.common.module.view.CustomRecyclerView
import com.evmerel.bledevice.R
import com.evmerel.bledevice.datalayers.models.FilterDeviceModel

class FilterDeviceActivityActivity : BaseActivity(), FilterItemListener, View.OnClickListener {

    private var adapter: FilterDeviceAdapter? = null
    /**
     * Replaced in init by the list from the intent; the adapter and returnResult both use that
     * same list object.
     */
    private var filterDevices = ArrayList<FilterDeviceModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
    override fun getLayoutResId(): Int? =R.layout.activity_filter_device
    private fun init() {
        setupToolbar()
        // The caller must put a bundle under extraBundle holding an ArrayList under
        // extraArrayList. A missing bundle or list makes this cast throw. This runs before
        // setupAdapter, which takes the list.
        filterDevices = intent.getBundleExtra(extraBundle)?.getSerializable(extraArrayList) as ArrayList<FilterDeviceModel>
        setupAdapter()
        setupListeners()
    }

    private fun setupAdapter() {
        adapter = FilterDeviceAdapter(this, this, filterDevices)
        findViewById<CustomRecyclerView>(R.id.rvFilterDevices).setAdapter(adapter)
    }

    private fun setupListeners() {
        findViewById<AppCompatTextView>(R.id.tvDone).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(this)
    }


    override fun onClick(v: View?) {

        when(v?.id){
            R.id.tvDone->{
                returnResult()

            }
            R.id.ivBack->{
                // Back finishes without setResult, so the caller gets RESULT_CANCELED and the
                // toggles are dropped.
                onBackPressed()
            }
        }
    }


    private fun returnResult() {
        // The class named here only builds the intent; setResult sends just its extras to the
        // caller. The full list goes back, selected and unselected entries alike, under
        // extraArrayListChange, with extraListChange set to true.
        val intent = Intent(this, FilterDeviceActivityActivity::class.java)
            .putExtra(extraArrayListChange, filterDevices)
            .putExtra(extraListChange, true)
        setResult(RESULT_OK,intent)
        finish()
    }

    private fun setupToolbar() {
        applyStatusBarStyle()
        findViewById<Toolbar>(R.id.toolbar)!!.setPadding(
            0,
            getStatusBarHeight(this),
            0,
            0
        )
        findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.toolbar_title)!!.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvDone)!!.visibility = View.VISIBLE

        findViewById<AppCompatTextView>(R.id.tvDone)!!.text=getString(R.string.done)

        findViewById<AppCompatTextView>(R.id.toolbar_title)!!.text = getString(R.string.filter_device_with_mac_id)
    }
    /**FilterCallback*/
    override fun onFilterItemClick(filterDeviceModel: FilterDeviceModel, position: Int) {
        // Flips the flag on the object the adapter shows, so only that row is redrawn; nothing
        // reaches the caller until Done.
        filterDeviceModel.isSelect=!filterDeviceModel.isSelect
        adapter?.notifyItemChanged(position)
    }
}
