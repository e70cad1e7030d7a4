/*
 * Sections tab: a fragment that links a lazily made SectionsPresenter to a SectionsVu through the
 * shared MVP base.
 */
package com.welvedex.ui.ui.fragment

import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.SectionsPresenter
import com.welvedex.ui.ui.vu.SectionsVu
import io.chthonic.mythos.mvp.MVPDispatcher

class SectionsFragment : MVPFragment<SectionsPresenter, SectionsVu>() {
    companion object {
        /**
         * The companion's hashCode serves as the dispatcher id for every instance.
         */
        private val MVP_UID: Int by lazy { hashCode() }

        fun newInstance(): SectionsFragment = SectionsFragment()
    }

    override fun createMVPDispatcher(): MVPDispatcher<SectionsPresenter, SectionsVu> =
        MVPDispatcher(MVP_UID, PresenterCacheLazy { SectionsPresenter() }, ::SectionsVu)
}
