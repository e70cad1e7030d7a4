/*
 * Extends BaseVu with one abstract toolbar property that every concrete subclass must provide; it
 * is nullable, so callers must handle a view without a toolbar.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import io.chthonic.mythos.mvp.FragmentWrapper

abstract class ToolbarVu(
        layoutInflater: LayoutInflater,
        activity: Activity,
        fragmentWrapper: FragmentWrapper?,
        parentView: ViewGroup?
) : BaseVu(layoutInflater, activity, fragmentWrapper, parentView) {

    abstract val toolbar: Toolbar?

}
