/*
 * Base fragment that owns at most one loading dialog and tracks a visibility flag. showLoading
 * does nothing while the fragment has no activity. fragmentVisible is written by onResume, onStop,
 * onHiddenChanged and setUserVisibleHint, so its value comes from whichever of them ran last.
 */
package com.renlevex.app.activities

import app.dialog.LoadingTitleDialog
import com.selladex.lib_base.base.BaseFragment
import app.logging.DebugLog

abstract class AppBaseFragment : BaseFragment()
{
    private var loadingDialog: LoadingTitleDialog? = null
    var fragmentVisible = false
        private set

    fun showLoading(
        hint: String = "加载中...",
        cancelable: Boolean = true,
    ) {
        activity?.let {
            // Dismissing first keeps only one dialog; otherwise the old one would stay on screen
            // with no reference left to close it.
            dismissLoading()
            loadingDialog = LoadingTitleDialog(
                it, hint
            ).apply {
                setCancelable(cancelable)
            }
            loadingDialog?.show()
        }
    }

    fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }


    override fun onHiddenChanged(hidden: Boolean) {
        DebugLog.debug(
            "MyDebug","生命周期---->onHiddenChanged;" + hidden + ";this=" + this
        )
        super.onHiddenChanged(hidden)
        fragmentVisible = !hidden
    }


    override fun onResume() {
        DebugLog.debug(
            "MyDebug","生命周期---->onResume;this=" + this
        )
        super.onResume()
        fragmentVisible = true
    }

    override fun onStop() {
        super.onStop()
        fragmentVisible = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        DebugLog.debug(
            "MyDebug","生命周期---->setUserVisibleHint;" + isVisibleToUser + ";this=" + this
        )
        super.setUserVisibleHint(isVisibleToUser)
        fragmentVisible = isVisibleToUser
    }


}
