package com.quaretix.video.app.ui.base

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.quaretix.video.R

/**
 * 用于需要显示toolbar的Activity
 */
open class BaseToolbarActivity : BaseAdActivity() {

    @BindView(R.id.gt)
    protected lateinit var mLeftTitle: TextView
    @BindView(R.id.gu)
    protected lateinit var mCenterTitle: TextView
    @BindView(R.id.gv)
    protected lateinit var mRightTitle: TextView
    @BindView(R.id.gs)
    protected lateinit var mToolbar: Toolbar


    /**
     * Binding is done here after the custom root is built, rather than by the base class.
     */
    override fun usesManualBinding(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setup the content view
        val inflater = layoutInflater
        // Every screen is wrapped in a shared root layout that holds the toolbar and the three
        // title views.
        val rootLayout = inflater.inflate(R.layout.a1, null) as LinearLayout
        if (layoutId != BaseAdActivity.Companion.noLayoutId) {
            // When attachLayoutToRoot() is true, inflate already adds the view to rootLayout, so
            // adding it again below would fail because the view would already have a parent.
            val customLayout = inflater.inflate(layoutId, rootLayout, attachLayoutToRoot())
            if (!attachLayoutToRoot()) {
                rootLayout.addView(customLayout)
            }
        }
        setContentView(rootLayout)
        // Must run after setContentView, since the bound views only exist in the inflated
        // hierarchy.
        ButterKnife.bind(this)

        // setup the Toolbar
        setSupportActionBar(mToolbar)

        // 设置toolbar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        val leftText = getTitleText()
        // Titles that subclasses leave null or empty are hidden with GONE so they take no space in
        // the toolbar.
        if (TextUtils.isEmpty(leftText)) {
            mLeftTitle.visibility = View.GONE
        } else {
            mLeftTitle.text = leftText
        }
        val centerText = getCenterText()
        if (TextUtils.isEmpty(centerText)) {
            mCenterTitle.visibility = View.GONE
        } else {
            mCenterTitle.text = centerText
        }
        val rightText = getRightText()
        // The right action also shows without text when the screen asks for it; the layout's
        // default text is used then.
        if (TextUtils.isEmpty(rightText)) {
            if (!shouldShowRightAction()) {
                mRightTitle.visibility = View.GONE
            }
        } else {
            mRightTitle.text = rightText
        }
    }

    protected open val isHomeAsUpEnabled: Boolean
        get() = false

    /**
     * @return the text of the left title, or null to hide it
     */
    protected open fun getTitleText(): String? = null

    /**
     * @return the text of the centre title, or null to hide it
     */
    protected open fun getCenterText(): String? = null

    /**
     * @return the text of the right action, or null to hide it unless shouldShowRightAction
     */
    protected open fun getRightText(): String? = null

    /**
     * @return true to show the right action even without text
     */
    protected open fun shouldShowRightAction(): Boolean = false

    /**
     * @return the left title view
     */
    protected fun titleView(): TextView = mLeftTitle

    /**
     * @return the centre title view, which screens use for messages
     */
    protected fun errorView(): TextView = mCenterTitle

    /**
     * @return the right action view
     */
    protected fun rightActionView(): TextView = mRightTitle

    protected fun getRightActionView(): TextView = mRightTitle

    protected fun getRightTextView(): TextView = mRightTitle

    protected open fun attachLayoutToRoot(): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The home/up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    @OnClick
    protected open fun leftAction(v: View) {
        onBackPressed()
    }

    @OnClick
    protected open fun rightAction(v: View) {}
}
