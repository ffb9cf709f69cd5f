package com.jalvarel.deuverben

/**
 * VerbTouchListener looks up the same tag as a literal string, so the two must stay equal.
 */
private const val TAG_WORD_DETAILS = "dialog_word_details"
