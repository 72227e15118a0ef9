/*
 * Builds a titled text-entry field from an InputConfig. Inflation in init calls bindModel, which
 * copies the title, hint, content, minimum height and length limit onto the views. The content
 * getter later reads the trimmed text back. It returns defContent for an empty field when one is
 * set. Otherwise it shows a toast and returns null when a required field is empty or the text
 * exceeds maxLength, so callers treat null as a failed check.
 */
package com.renlevex.app.widgets

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import common.app.core.data.AppDefaults
import com.renlevex.app.R
import app.common.ToastUtil

class CusInputLayout(var mModel: InputConfig, context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    class InputConfig(
        var key: String = "",
        var title: String = "",
        var content: String = "",
        var hint: String? = null,
        var maxLength : Int = -1,
        var isRequired : Boolean = true,
        var errorMessage: String? = null,
        var inputMode: Int = AppDefaults.defaultInputMode(),
        var defContent: String = "",
        var editable : Boolean = true,
        var minHeight: Int = -1,
    ) : Cloneable{

        /**
         * Public override of Object.clone that returns a shallow field-by-field copy, which
         * callers must cast back to InputConfig.
         */
        public override fun clone()
            :Any {
            return super.clone()
        }
    }


    init {
        View.inflate(context, R.layout.cus_input_layout, this)
        this.bindModel()
    }

    fun bindModel() {
        val title = this.mModel.title
        if(title.isEmpty()) {
            this.findViewById<TextView>(R.id.tv_content_title).visibility = View.GONE
        }else {
            this.findViewById<TextView>(R.id.tv_content_title).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.tv_content_title).text = this.mModel.title
        }

        if (this.mModel.minHeight > 0) {
            this.findViewById<EditText>(R.id.et_content).minHeight = this.mModel.minHeight
        }

        this.findViewById<EditText>(R.id.et_content).hint = this.mModel.hint
        this.findViewById<EditText>(R.id.et_content)
            .setText(this.mModel.content)
        // Values of zero or below leave the layout's own input filters unchanged, so no length
        // limit is added.
        if (this.mModel.maxLength > 0) {
            this.findViewById<EditText>(R.id.et_content).filters = arrayOf(
                InputFilter.LengthFilter(this.mModel.maxLength),
            )
        }

    }

    val content: String? get() {
        val content =
            this.findViewById<EditText>(R.id.et_content).text.toString().trim()

        // With a default set, neither the required check nor the length check runs: an empty field
        // yields defContent, and any other text is returned as is.
        if (this.mModel.defContent.isNotEmpty()) {
            if (content.isEmpty()) {
                return this.mModel.defContent
            }

            return content
        }

        // The empty check runs when the field is required; an empty error message is how callers
        // mark a field optional.
        if (mModel.isRequired && this.mModel.errorMessage != "") {
            // 非空校验
            if (content.isEmpty()) {
                ToastUtil.showShort(this.context, this.mModel.errorMessage ?: "请输入内容!")
                return null
            }
        }

        // The length is counted after trimming, so a maxLength of 5 accepts "  abcde " as "abcde".
        if (this.mModel.maxLength > 0) {
            if (content.length > this.mModel.maxLength) {
                ToastUtil.showShort(this.context, "最多输入${this.mModel.maxLength}个字!")
                return null
            }
        }


        return content
    }

    fun getContentView(): EditText {
        return this.findViewById(R.id.et_content)
    }

    fun getTitleView(): TextView {
        return this.findViewById(R.id.tv_content_title)
    }


}
