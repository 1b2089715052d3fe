/*
 * Provides a reusable dialog with a title, a message, up to two buttons and two optional labelled
 * input rows. Callers configure it through chainable setters that only store values. refreshView
 * copies those values into the views, first from onCreate after initView binds them and again on
 * each show, so changes made between shows appear. Each created or reshown instance is kept in a
 * shared companion list and dropped on dismiss, which lets clear close all of them at once. Button
 * taps are forwarded to an OnClickBottomListener, and the dialog does not close itself on a tap.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils
import com.velnelia.opalyer.antiaddictionkit.util.setOnUnMultiClickListener

/**
 * 基础弹出窗
 */
open class BaseDialog(context: Context) : Dialog(context, R.style.CustomDialog) {
    /**
     * Bound by initView in onCreate; reading these lateinit views before the first show throws.
     */
    private lateinit var titleTv: TextView
    private lateinit var messageTv: TextView
    private lateinit var positiveBn: TextView
    private lateinit var negtiveBn: TextView
    /**
     * The nullable views stay null until onCreate and are reached with safe calls, except
     * columnLineView, which refreshView dereferences with !!.
     */
    private var columnLineView: View? = null
    private var viewInput1: LinearLayout? = null
    private var tvInputName1: TextView? = null
    private var editText1: EditText? = null
    private var viewInput2: LinearLayout? = null
    private var tvInputName2: TextView? = null
    private var editText2: EditText? = null

    /**
     * Configuration stored by the setters and read by refreshView; a change has no visible effect
     * until the next show.
     */
    private var title: String? = null
    private var message: String? = null
    private var messageSpan: SpannableString? = null
    private var positive: String? = null
    private var negtive: String? = null
    private var dismissListener: (() -> Unit)? = null
    private var isSingle = false//是否单个按钮
    private var onClickBottomListener: OnClickBottomListener? = null
    private var inputName1: String? = null
    private var inputName2: String? = null
    private var inputHint1: String? = null
    private var inputHint2: String? = null
    private var imageResId: Int = -1
    /**
     * Receives taps on the bottom buttons; implementations decide whether to dismiss, since the
     * dialog itself does not.
     */
    interface OnClickBottomListener {
        //确定按钮
        fun onPositiveClick()
        //取消按钮
        fun onNegtiveClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置窗口外观
        setContentView(R.layout.layout_base_dialog)

        //设置窗口宽高
        val heightPixels = ScreenUtils.getScreenHeight(context)
        val widthPixels = ScreenUtils.getScreenWidth(context)
        // Landscape only when width exceeds height, so a square screen is treated as portrait.
        val isLandScape = widthPixels > heightPixels
        val window = window

        val windowAttrs = window?.attributes
        val decorView = window?.decorView
        if (decorView != null) {
            // Horizontal 16dp padding on the decor view keeps a MATCH_PARENT dialog off the screen
            // edges in portrait.
            decorView.setPadding(ScreenUtils.dp2px(context, 16), 0, ScreenUtils.dp2px(context, 16), 0)
        }

        if (isLandScape) {
            // In landscape the dialog takes half the screen width, e.g. a 2400 px wide screen
            // gives 1200 px; height wraps the content in both cases.
            windowAttrs?.width = widthPixels / 2
            windowAttrs?.height = WindowManager.LayoutParams.WRAP_CONTENT
        } else {
            windowAttrs?.width = WindowManager.LayoutParams.MATCH_PARENT
            windowAttrs?.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // Reassigning the attributes is what applies the changed width and height to the window.
        window?.attributes = windowAttrs

        // onCreate runs once per instance on its first show, so each dialog is registered here
        // (show registers it again after a dismiss) and removed again on dismiss.
        dialogManager.add(this)
        setOnDismissListener {
            // runCatching swallows any exception thrown by the caller's dismiss listener or the
            // removal, so the dismiss callback itself never throws.
            kotlin.runCatching {
                dismissListener?.invoke()
                dialogManager.remove(this)
            }
        }

        setCanceledOnTouchOutside(false)

        // initView must run before refreshView and initEvent, which read the lateinit views it
        // binds.
        initView()
        refreshView()
        initEvent()
    }

    private fun initView() {
        negtiveBn = findViewById(R.id.negtive)
        positiveBn = findViewById(R.id.positive)
        titleTv = findViewById(R.id.title)
        messageTv = findViewById(R.id.message)
        columnLineView = findViewById(R.id.column_line)
        viewInput1 = findViewById(R.id.view_input1)
        viewInput2 = findViewById(R.id.view_input2)
        tvInputName1 = findViewById(R.id.tv_input_name1)
        tvInputName2 = findViewById(R.id.tv_input_name2)
        editText1 = findViewById(R.id.edit_id1)
        editText2 = findViewById(R.id.edit_id2)
    }

    override fun show() {
        super.show()
        // On the first show, super.show has already run onCreate, which added the dialog, so this
        // check prevents a duplicate entry; after a dismiss it re-registers the same instance.
        if (!dialogManager.contains(this)) dialogManager.add(this)

        val instance = CgAntiAddiction.getInstance()
        // Fullscreen flags are set after super.show and reapplied on every show while the kit's
        // isNeedFullScreen is on; window!! assumes the dialog has a window.
        if (instance.isNeedFullScreen) {
            //设置全屏
            window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val decorView = window!!.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = uiOptions
        }
        // Runs again here so values set after the first show reach the views.
        refreshView()
    }

    private fun refreshView() {
        // A null or empty title hides the title view entirely.
        if (TextUtils.isEmpty(title)){
            titleTv.visibility = View.GONE
        }else{
            titleTv.text = title
            titleTv.visibility = View.VISIBLE
        }

        // A null or empty message leaves whatever text the message view already holds.
        if (!TextUtils.isEmpty(message)){
            messageTv.text = message
        }

        // A non-blank SpannableString replaces the plain message, and LinkMovementMethod makes
        // clickable spans in it respond to taps.
        if (messageSpan?.isBlank() == false){
            messageTv.movementMethod = LinkMovementMethod.getInstance()
            messageTv.text = messageSpan
        }
        // Button labels fall back to 确定 and 取消 when not set.
        if (!TextUtils.isEmpty(positive)){
            positiveBn.text = positive
        }else{
            positiveBn.text = "确定"
        }

        if (!TextUtils.isEmpty(negtive)){
            negtiveBn.text = negtive
        }else{
            negtiveBn.text = "取消"
        }

        // Single mode hides the negative button and the divider between the two buttons.
        if (isSingle){
            columnLineView!!.visibility = View.GONE
            negtiveBn.visibility = View.GONE
        }else{
            negtiveBn.visibility = View.VISIBLE
            columnLineView!!.visibility = View.VISIBLE
        }

        // Each input row appears only when its name is non-blank; a null hint leaves the edit text
        // without a hint.
        if (inputName1.isNullOrBlank()){
            viewInput1?.visibility = View.GONE
        }else{
            viewInput1?.visibility = View.VISIBLE
            tvInputName1?.text = inputName1
            editText1?.hint = inputHint1
        }

        if (inputName2.isNullOrBlank()){
            viewInput2?.visibility = View.GONE
        }else{
            viewInput2?.visibility = View.VISIBLE
            tvInputName2?.text = inputName2
            editText2?.hint = inputHint2
        }
    }

    /**
     * The listener field is read at tap time, so a listener set after show still receives clicks.
     */
    private fun initEvent() {
        positiveBn.setOnUnMultiClickListener {
            onClickBottomListener?.onPositiveClick()
        }

        negtiveBn.setOnUnMultiClickListener {
            onClickBottomListener?.onNegtiveClick()
        }
    }

    /**
     * The list is shared by every BaseDialog instance, including subclasses, and is a plain
     * ArrayList touched from onCreate, show, the dismiss listener and clear.
     */
    companion object {
        ///当存弹窗的管理队列[dialogManager]
        private val dialogManager = ArrayList<BaseDialog>()
        /**清理弹出窗  */
        fun clear() {
            // Dismisses each tracked dialog, then empties the list.
            dialogManager.forEach {
                it.dismiss()
            }
            dialogManager.clear()
        }
    }

    fun isSingle(): Boolean {
        return isSingle
    }

    fun getTitle(): String? {
        return title
    }

    fun getMessage(): String? {
        return message
    }

    fun getPositive(): String? {
        return positive
    }

    fun getNegtive(): String? {
        return negtive
    }

    fun getDismissListener(): (() -> Unit)? {
        return dismissListener
    }

    fun getOnClickBottomListener(): OnClickBottomListener? {
        return onClickBottomListener
    }

    fun getInputName1(): String? {
        return inputName1
    }

    fun getInputName2(): String? {
        return inputName2
    }

    fun getInputHint1(): String? {
        return inputHint1
    }

    fun getInputHint2(): String? {
        return inputHint2
    }

    /**
     * Returns null until onCreate binds the views, that is, before the first show.
     */
    fun getEditText1(): EditText? {
        return editText1
    }

    fun getEditText2(): EditText? {
        return editText2
    }

    fun getImageResId(): Int {
        return imageResId
    }

    fun getMessageSpan(): SpannableString? {
        return messageSpan
    }

    // setter
    fun setTitle(title: String?): BaseDialog {
        // Setters like this only store the value and return this for chaining; refreshView applies
        // it.
        this.title = title
        return this
    }

    fun setMessage(message: String?): BaseDialog {
        this.message = message
        return this
    }

    fun setPositive(positive: String?): BaseDialog {
        this.positive = positive
        return this
    }

    fun setNegtive(negtive: String?): BaseDialog {
        this.negtive = negtive
        return this
    }

    /**
     * Returns Unit, unlike most setters, so it cannot be chained; the listener runs on each
     * dismiss before the dialog leaves the shared list.
     */
    fun setDismissListener(dismissListener: (() -> Unit)?) {
        this.dismissListener = dismissListener
    }

    fun setOnClickBottomListener(onClickBottomListener: OnClickBottomListener?) {
        this.onClickBottomListener = onClickBottomListener
    }

    fun setSingle(single: Boolean): BaseDialog {
        isSingle = single
        return this
    }

    fun setInputName1(inputName1: String?): BaseDialog {
        this.inputName1 = inputName1
        return this
    }

    fun setInputName2(inputName2: String?): BaseDialog {
        this.inputName2 = inputName2
        return this
    }

    fun setInputHint1(inputHint1: String?): BaseDialog {
        this.inputHint1 = inputHint1
        return this
    }

    fun setInputHint2(inputHint2: String?): BaseDialog {
        this.inputHint2 = inputHint2
        return this
    }

    fun setImageResId(imageResId: Int): BaseDialog {
        this.imageResId = imageResId
        return this
    }

    /**
     * This overload stores the message as a span, separate from the plain message; refreshView
     * prefers the span when it is non-blank.
     */
    fun setMessage(message: SpannableString): BaseDialog {
        this.messageSpan = message
        return this
    }

    /**
     * Chainable variant of setOnClickBottomListener that sets the same field.
     */
    fun setOnClickBottomListener_2(onClickBottomListener: OnClickBottomListener?): BaseDialog{
        this.onClickBottomListener = onClickBottomListener
        return this
    }
}
