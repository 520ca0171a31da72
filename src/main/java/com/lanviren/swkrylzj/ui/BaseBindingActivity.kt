package com.lanviren.swkrylzj.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.WindowCompat

/**
 * An activity whose content is one view binding; the content is drawn behind a transparent status
 * bar, and subclasses move their title bar down by [topInset].
 */
abstract class BaseBindingActivity<VB : Any> : BaseActivity() {
    var binding: VB? = null

    abstract fun inflateBinding(inflater: LayoutInflater): VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflateBinding(layoutInflater)
        // The generated bindings share no interface; each has getRoot().
        setContentView(binding!!.javaClass.getMethod("getRoot").invoke(binding) as View)
        initTitleBar()
    }

    open fun initTitleBar() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
    }

    /** The status bar height in pixels. */
    fun topInset(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
