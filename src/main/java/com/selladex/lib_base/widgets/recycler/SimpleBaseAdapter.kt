/*
 * Adapter that inflates one row layout per item and hands row work to an optional AdapterListener.
 * Each new holder runs onViewCreated through its initializer. On bind it receives its item and the
 * shared itemListener, which relays clicks back to AdapterListener with the holder and item. The
 * list is held by reference, so callers who change it must notify the adapter.
 */
package com.selladex.lib_base.widgets.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class SimpleBaseAdapter<T>(
    private val mContext: Context,
    private val layoutId: Int,
    private val mData: ArrayList<T>,
    private val listener: SimpleBaseAdapter.AdapterListener<T>?
) : RecyclerView.Adapter<BaseViewHolder<T>>() {

    private val inflater = LayoutInflater.from(mContext)

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        mData[position].let {
            holder.bind(it, itemListener)
            listener?.onBind(holder, it, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        return BaseViewHolder(inflater.inflate(layoutId, parent, false)) {
            listener?.onViewCreated(it)
        }
    }

    override fun getItemCount() = mData.size

    /**
     * This is initialized during construction, before any bind. A long click returns false when no
     * listener is set.
     */
    private val itemListener = object : BaseViewHolder.ItemEventListener<T> {
        override fun onClick(v: View, data: T, holder: BaseViewHolder<T>) {
            listener?.onClick(holder, data, v)
        }

        override fun onLongClick(v: View, data: T, holder: BaseViewHolder<T>): Boolean {
            return listener?.onLongClick(holder, data, v) ?: false
        }
    }

    interface AdapterListener<T> {
        /**
         * Only onBind must be implemented; the other methods default to doing nothing or returning
         * false.
         */
        fun onViewCreated(holder: BaseViewHolder<T>) {}
        fun onBind(holder: BaseViewHolder<T>, data: T, position: Int)
        fun onLongClick(holder: BaseViewHolder<T>, data: T, view: View): Boolean = false
        fun onClick(holder: BaseViewHolder<T>, data: T, view: View) {}
    }
}
