/*
 * Frame layout that inflates a RecyclerView with loading and empty containers and switches which
 * one is visible. Callers set the adapter on recyclerView, can fill the loading and empty slots,
 * and then call refresh or updateState after data changes. The list is shown when the adapter has
 * items, and the empty view otherwise.
 */
package com.selladex.lib_base.widgets.recycler

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.selladex.lib_base.R

class RecyclerViewWrap(
    context: Context,
    attr: AttributeSet?
) : FrameLayout(context, attr) {


    init {
        inflate(context, R.layout.custom_wrap_recyclerview, this)
    }

    val recyclerView: RecyclerView
        get() = findViewById(R.id.rv_list)

    fun setLoadingView(@LayoutRes layoutId: Int) {
        findViewById<FrameLayout>(R.id.fl_loading).removeAllViews()
        inflate(context, layoutId, findViewById(R.id.fl_loading))
    }

    fun setEmptyView(@LayoutRes layoutId: Int, onClickListener: OnClickListener?) {
        findViewById<FrameLayout>(R.id.fl_empty).removeAllViews()
        // A layout id of zero or less leaves the empty slot blank but still attaches the click
        // listener.
        if (layoutId > 0) inflate(context, layoutId, findViewById(R.id.fl_empty))
        findViewById<FrameLayout>(R.id.fl_empty).setOnClickListener(onClickListener)
    }

    fun showEmpty() {
        findViewById<RecyclerView>(R.id.rv_list).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_empty).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_loading).visibility = View.GONE
    }

    fun showList() {
        findViewById<RecyclerView>(R.id.rv_list).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_empty).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_loading).visibility = View.GONE
    }

    fun refresh() {
        // The state is chosen from the current itemCount before the adapter is notified.
        updateState()
        findViewById<RecyclerView>(R.id.rv_list).adapter?.notifyDataSetChanged()
    }

    fun updateState() {
        // A missing adapter counts as zero items, so it shows the empty view.
        if ((findViewById<RecyclerView>(R.id.rv_list).adapter?.itemCount ?: 0) > 0) {
            showList()
        } else {
            showEmpty()
        }
    }
}
