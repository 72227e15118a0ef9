/*
 * Shows the country models from ConfigManager in a dialog and reports the one the user taps.
 * onCreate inflates the layout and hands its RecyclerView to setupList. setupList wraps each
 * CountryModel in a BaseSelectModel, pre-checks the row whose code equals curCode, and binds the
 * name, code and check mark for each row. A row click dismisses the dialog first and then passes
 * that row's CountryModel to onCountrySelected.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.manager.ConfigManager
import com.selladex.lib_base.widgets.recycler.BaseSelectModel
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.renlevex.app.R
import com.renlevex.app.manager.CountryModel

class CountryPickerDialog(
    mContext: Context,
    private val curCode: String,
    var onCountrySelected: ((CountryModel) -> Unit)
) : AlertDialog(mContext, R.style.DefDialogStyle) {

    /**
     * mContext is a plain constructor parameter, not a property, so it is kept here for the layout
     * manager and adapter built in setupList.
     */
    val hostContext: Context = mContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_country)
        val rvCountry = findViewById<RecyclerView>(R.id.rv_country)
        setupList(rvCountry)
    }


    private fun setupList(rv: RecyclerView?) {
        // If the layout has no rv_country view, no list is built and the dialog shows no rows.
        if (rv == null) return
        rv.layoutManager = LinearLayoutManager(hostContext)
        val models = ConfigManager.loadCountryModels()
        val dataList = models.map { BaseSelectModel(false, it) }
        val lis = ArrayList(dataList)
        // The row of the current code is pre-checked; if no row has that code, none is checked.
        lis.firstOrNull { it.mData.code == curCode }?.selected = true
        rv.adapter = SimpleBaseAdapter(
            hostContext,
            R.layout.item_country,
            lis,
            object : SimpleBaseAdapter.AdapterListener<BaseSelectModel<CountryModel>> {
                override fun onViewCreated(holder: BaseViewHolder<BaseSelectModel<CountryModel>>) {
                    super.onViewCreated(holder)
                    holder.setClickListener(holder.itemView)
                }

                override fun onBind(
                    holder: BaseViewHolder<BaseSelectModel<CountryModel>>,
                    item: BaseSelectModel<CountryModel>,
                    position: Int
                ) {
                    holder.findView<TextView>(R.id.tv_name)?.text = item.mData.name
                    holder.findView<TextView>(R.id.tv_country_code)?.text = item.mData.code
                    // INVISIBLE rather than GONE keeps the check mark's space reserved on
                    // unchecked rows too.
                    holder.findView<View>(R.id.iv_check)?.visibility =
                        if (item.selected) View.VISIBLE else View.INVISIBLE
                }

                override fun onClick(
                    holder: BaseViewHolder<BaseSelectModel<CountryModel>>,
                    item: BaseSelectModel<CountryModel>,
                    view: View
                ) {
                    super.onClick(holder, item, view)
                    dismiss()
                    onCountrySelected.invoke(item.mData)
                }
            })
    }


}
