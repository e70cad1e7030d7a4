package com.galravan.sdk.ui.adapter

class ArticleGalleryAdapter {

    companion object {
        /**
         * Computed once, on first use, from the class's simple name.
         */
        val LOG_TAG by lazy { ArticleGalleryAdapter::class.java.simpleName }
    }

}
