package com.welvedex.ui.ui.fragment

import io.chthonic.mythos.mvp.Presenter
import io.chthonic.mythos.mvp.Vu

/**
 * The app's MVP fragment base.
 */
abstract class MVPFragment<P : Presenter<V>, V : Vu> : io.chthonic.mythos.mvp.MVPFragment<P, V>()
