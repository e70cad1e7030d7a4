/*
 * Builds the launch Intent that opens ResultsActivity, a shared fragment-container activity,
 * showing the article list.
 */
package com.welvedex.ui.ui.activity

import android.app.Activity
import android.content.Intent

class ResultsActivity : CoreFragmentContainerActivity() {

    companion object {
        /**
         * Only builds and returns the Intent; the caller must start it.
         */
        fun gotoArticleList(activity: Activity): Intent {
            val intent = CoreFragmentContainerActivity.gotoInstance(
                activity,
                ResultsActivity::class.java
            )
            intent.putExtra("display_key", CoreFragmentContainerActivity.DISPLAY_ARTICLE_LIST)
            return intent
        }
    }
}
