/*
 * Part of a small replacement for the card stack library, which no registry here serves, written
 * from CardsFragment's calls: the side that the lower cards of the stack show on.
 */
package com.yuyakaido.android.cardstackview

enum class StackFrom {
    Bottom
}
