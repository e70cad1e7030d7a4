package com.welvedex.ui.ui.activity

/**
 * The article screen that a push notification opens (display_key 2 with id_key).
 */
class ArticleActivity : CoreFragmentContainerActivity()
