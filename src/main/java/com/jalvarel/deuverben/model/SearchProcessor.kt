/*
 * Normalizes text for matching by lowercasing it, trimming it, and folding ä, ö, ü to a, o, u, ß
 * to s, and Cyrillic ё to е.
 */
package com.jalvarel.deuverben.model

class SearchProcessor {

    companion object {

        @JvmStatic
        fun filter(str: String): String {
            return str.toLowerCase().trim()
                    .replace('ä','a')
                    .replace('ö','o')
                    .replace('ü', 'u')
                    .replace('ё', 'е')
                    .replace("ß","s")
        }

    }
}
