/*
 * Maps short publication codes to publication enum values.
 */
package com.welvedex.ui.business

enum class BusinessPubType(val publication: String) {
    PUB_BUSINESS_LIVE("bl"),
    PUB_BUSINESS_DAY("bd"),
    PUB_FINANCIAL_MAIL("fm"),
    PUB_BUSINESS_TIMES("bt"),
    PUB_FINANCIAL_TIMES("ft"),
    UNKNOWN("");

    companion object {

        /**
         * For example, create("fm") gives PUB_FINANCIAL_MAIL. A code that no entry has gives
         * UNKNOWN.
         */
        fun create(type: String): BusinessPubType {
            return values().singleOrNull {
                it.publication == type
            } ?: UNKNOWN
        }
    }
}
