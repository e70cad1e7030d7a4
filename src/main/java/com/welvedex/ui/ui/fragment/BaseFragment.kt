/*
 * Gives subclasses a PublicationUi injected from App.kodein and one CompositeDisposable for Rx
 * subscriptions, which is emptied when the fragment is destroyed.
 */
package com.welvedex.ui.ui.fragment

import androidx.fragment.app.Fragment

import com.welvedex.ui.App
import com.welvedex.ui.business.PublicationUi

import io.reactivex.disposables.CompositeDisposable

import org.kodein.di.generic.instance

/**
 * Base [Fragment] class containing common components.
 */
abstract class BaseFragment : Fragment() {
    protected val pubUi: PublicationUi by App.kodein.instance()

    protected val rxSubs by lazy { CompositeDisposable() }


    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every added subscription but keeps the container usable, unlike dispose.
        rxSubs.clear()
    }
}
