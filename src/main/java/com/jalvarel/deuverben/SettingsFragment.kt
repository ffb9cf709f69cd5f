package com.jalvarel.deuverben

/**
 * Distinct positions 0–3; each must stay unique.
 */
private const val kSettingsCardIndex = 0
private const val kSettingsTranslationIndex = 1
private const val kSettingsCheckboxIndex = 2
private const val kSettingsButtonIndex = 3
