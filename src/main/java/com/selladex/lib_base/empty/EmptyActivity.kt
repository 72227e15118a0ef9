/*
 * Demo screen wired to EmptyViewModel. Its button sets the ViewModel's text to a new value, and
 * the observer copies each text value back onto the button label.
 */
package com.selladex.lib_base.empty

import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.logging.DebugLog
import com.selladex.lib_base.R
import com.selladex.lib_base.base.BaseActivity

class EmptyActivity : BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.activity_empty
    }

    lateinit var mViewModel: EmptyViewModel


    override fun initData() {
        super.initData()
        // Runs before setContentView, so the observer is registered before the button exists. The
        // LiveData only delivers once the activity is started, by which time the button can be
        // found.
        mViewModel = ViewModelProvider(this,ViewModelProvider.AndroidViewModelFactory(application)).get(EmptyViewModel::class.java)
        mViewModel.getText().observe(this,Observer {
            onTextChanged(it)
        })
    }

    override fun initView() {
        findViewById<Button>(R.id.bt_btn)?.setOnClickListener {
            mViewModel.setText("我是新值")
        }

        DebugLog.info(getLogTag(), "onViewCreated-->$this;mViewModel=$mViewModel")
    }

    /**
     * Receives the default text on first start and each value set later.
     */
    fun onTextChanged(value: String) {
        DebugLog.debug(getLogTag(), "我变化了：$value")
        findViewById<Button>(R.id.bt_btn)?.text = value
    }


}
