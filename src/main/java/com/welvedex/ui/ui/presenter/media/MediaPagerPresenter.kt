/*
 * Presenter for the media pager view, adding nothing to BasePresenter.
 */
package com.welvedex.ui.ui.presenter.media

import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.media.MediaPagerVu

class MediaPagerPresenter : BasePresenter<MediaPagerVu>()
