/*
 * ViewHolder that keeps the bound item and a listener, relays clicks on chosen child views to that
 * listener, and caches view lookups by id. The optional initializer runs once at construction, so
 * it can call setClickListener or findView before any bind. Until bind runs, clicks are ignored
 * and long clicks return false.
 */
package com.selladex.lib_base.widgets.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.HashMap

open class BaseViewHolder<D>(
    view: View,
    initializer: ((BaseViewHolder<D>) -> Unit)?
) : RecyclerView.ViewHolder(view) {

    var listener: ItemEventListener<D>? = null
    private val views = HashMap<Int, View?>()
    var data:D? = null
        private set

    init {
        initializer?.invoke(this)
    }

    fun bind(data: D, listener: ItemEventListener<D>) {
        this.data = data
        this.listener = listener

    }

    fun setClickListener(view: View?) {
        view?.setOnClickListener { v ->
            val data = data
            val listener = listener
            if (data != null && listener != null) {
                listener.onClick(v, data, this)
            }
        }
    }

    fun setLongClickListener(view: View?) {
        view?.setOnLongClickListener {
            val listener = this.listener
            val data = this.data
            if (listener != null && data != null) {
                listener.onLongClick(it, data, this)
            } else {
                false
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun<T: View> findView(id: Int):T? {
        // A cached view is returned directly; otherwise itemView is searched and the result
        // stored. A null result is searched again on the next call.
        return (views[id] as? T) ?: (itemView.findViewById<T>(id)).also {
            views[id] = it
        }
    }

    interface ItemEventListener<T> {
        fun onClick(view: View, data: T, holder: BaseViewHolder<T>)
        fun onLongClick(view: View, data: T, holder: BaseViewHolder<T>): Boolean
    }
}
