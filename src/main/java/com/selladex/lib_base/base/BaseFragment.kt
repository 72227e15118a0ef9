/*
 * Base fragment that inflates the layout from getLayoutId and logs each lifecycle step under a
 * per-class tag. It calls lazyLoad whenever the fragment resumes, becomes unhidden or is marked
 * visible to the user. So one visible period can trigger lazyLoad more than once, and overrides
 * should handle repeats.
 */
package com.selladex.lib_base.base

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.common.ToastUtil
import app.logging.DebugLog

abstract class BaseFragment : Fragment() {
    @JvmField
    val logTag:String="MyDebug_${this::class.java.simpleName}" //日志 tag


    /**
     * Null while the fragment is not attached to an activity.
     */
    val app: Application?
        get() = activity?.application

    /**
     * requireActivity throws if the fragment is not attached.
     */
    val fragmentActivity: FragmentActivity
        get() = requireActivity()

    open fun getLogTag(): String {
        return logTag
    }

    abstract fun getLayoutId():Int
    open fun initData(){

    }

    fun showToast(msg: String) {
        // Empty messages, and calls made while detached, show no toast.
        if (msg.isEmpty()){
            return
        }
        context?.let { ToastUtil.showToast(it, msg) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLog.error(getLogTag(), "onCreate--->$this")
        // Called before super.onCreate and long before the view exists. Only non-view setup
        // belongs here.
        initData()
        super.onCreate(savedInstanceState)
    }

    /**
     * Can run on onResume, on onHiddenChanged(false) and on setUserVisibleHint(true), possibly
     * several times in a row.
     */
    open fun lazyLoad(){

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        DebugLog.error(getLogTag(), "onCreateView--->$this")
        // The container only supplies layout parameters; the fragment manager attaches the view
        // itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroy() {
        DebugLog.error(getLogTag(), "onDestroy--->$this")
        super.onDestroy()
    }

    override fun onDestroyView() {
        DebugLog.error(getLogTag(), "onDestroyView--->$this")
        super.onDestroyView()
    }

    override fun onDetach() {
        DebugLog.error(getLogTag(), "onDetach--->$this")
        super.onDetach()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        DebugLog.error(getLogTag(), "onHiddenChanged--->$hidden---->$this")
        super.onHiddenChanged(hidden)
        if(!hidden){
            lazyLoad()
        }
    }

    override fun onPause() {
        DebugLog.error(getLogTag(), "onPause--->$this")
        super.onPause()
    }

    override fun onResume() {
       DebugLog.error(getLogTag(), "onResume--->$this")
        super.onResume()
        lazyLoad()
    }

    override fun onStart() {
        DebugLog.error(getLogTag(), "onStart--->$this")
        super.onStart()
    }

    override fun onStop() {
        DebugLog.error(getLogTag(), "onStop--->$this")
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        DebugLog.error(getLogTag(), "setUserVisibleHint--->$this")
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            lazyLoad()
        }
    }
}
