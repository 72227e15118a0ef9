/*
 * Uses the right compound drawable as a clear button whose visibility follows focus and text. The
 * view registers itself as focus listener and text watcher during construction. Releasing a touch
 * over the icon's area empties the text, and that in turn fires onTextChanged, which hides the
 * icon.
 */
package com.selladex.lib_base.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.selladex.lib_base.R

/*
 有清除按钮的EditText:
    输入框有焦点且内容不为空时，在右侧显示清除按钮，点击清除按钮即可清空输入框的内容;
    没有焦点或内容为空时不显示清除按钮.
 */
class ClearEditText @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.editTextStyle
) : AppCompatEditText(context!!, attrs, defStyleAttr), View.OnFocusChangeListener, TextWatcher {
    /**
     * 删除按钮的引用
     */
    private var clearDrawable: Drawable? = null

    /**
     * Runs after the superclass constructor, so compound drawables set from XML already exist.
     */
    init {
        // 初始化View
        initView()
    }

    /**
     * Setting another OnFocusChangeListener later replaces this one, and focus changes then stop
     * toggling the icon.
     */
    private fun initView() {
        // Slot 2 is the right drawable. One already set there is reused; otherwise the bundled
        // delete icon is loaded.
        clearDrawable = compoundDrawables[2] ?: ContextCompat.getDrawable(context, R.drawable.base_ic_delete_input)
        // Draws the icon 30 px smaller than its intrinsic size in each direction, for example 72
        // becomes 42. setCompoundDrawables keeps these bounds.
        clearDrawable!!.setBounds(0, 0,
                clearDrawable!!.intrinsicWidth - 30, clearDrawable!!.intrinsicHeight - 30)
        // 默认设置隐藏图标
        setClearIconVisible(false)
        // 设置焦点改变的监听
        onFocusChangeListener = this
        // 设置输入框文本改变的监听
        addTextChangedListener(this)
    }

    /**
     * 手指抬起的位置在 EditText的宽度 - 右内边距 - 图标的宽度 和
     * EditText的宽度 - 右内边距 之间，就算点中了清除图标，清空输入框的内容
     * @param event ClearEditText触摸事件
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A hidden icon leaves slot 2 null, so taps are ignored while it is not shown.
        if (compoundDrawables[2] != null) {
            if (event.action == MotionEvent.ACTION_UP) {
                // The hit area uses the full intrinsic width even though the drawn bounds are 30
                // px narrower.
                val touchable = (event.x > width - paddingRight - clearDrawable!!.intrinsicWidth
                        && event.x < width - paddingRight)
                if (touchable) {
                    this.setText("")
                }
            }
        }
        // The event always reaches the superclass, including a release over the icon.
        return super.onTouchEvent(event)
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            // If text is null, the icon's visibility is left unchanged.
            text?.length?.let { setClearIconVisible(it > 0) }
        } else {
            setClearIconVisible(false)
        }
    }

    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
     */
    fun setClearIconVisible(visible: Boolean) {
        // Only the right slot changes; the left, top and bottom drawables are read back and kept.
        val right = if (visible) clearDrawable else null
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], right, compoundDrawables[3])
    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Shows the icon only while the field has focus and its text is non-empty.
        setClearIconVisible(hasFocus() && s.isNotEmpty())
    }

    /**
     * Required by TextWatcher and left empty, as is beforeTextChanged.
     */
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }
}
