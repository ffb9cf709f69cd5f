package com.jalvarel.deuverben

class Constants {
    /**
     * Several of these strings are shared-preference keys, so changing a value hides any setting
     * already saved under the old key and the default applies again.
     */
    companion object {
        const val CARD_SET_INTENT_NAME_EXTRA = "CardSetIntentNameExtra"
        const val CARD_SET_INTENT_RES_EXTRA = "CardSetIntentResExtra"
        const val CARD_SET_ACTIVITY_RESULT = 10001
        const val RUN_OUT_CARDS = "RUN_OUT_CARDS"
        const val THEME_ID = "ThemeDark"
        const val VISIBLE_SETS = "VisibleSets"
        const val NEW_VERSION = "NewVersion_"
        const val KNOWN_VERBS = "KnownVerbs"
        const val FAVORITES = "favorites"
        const val FAVORITE_VERBS = "FavoriteVerbs"
        const val SHOW_TRANSLATION = "ShowTranslation"
        const val TRANSLATION_LANGUAGE = "TranslationLanguage"
        const val SHOW_NEW_SET = "ShowSet_"
        const val SHOW_PRASENS = "ShowPrasens"
        const val SHOW_PRATERITUM = "ShowPrateritum"
        const val SHOW_PERFECT = "ShowPerfekt"
        const val LAUNCH_COUNTER = "LaunchCounter"
        const val CONSENT_SHOWN = "ConsentShown"
        const val ENABLE_ANALYTICS = "EnableAnalytics"
        const val LAST_REVIEWED_VERSION = "LastReviewedVersion"
        const val SHOW_FORMS_FOR_REGULAR = "ShowFormsForRegular"
    }
}
