/*
 * Shows a swipeable stack of German verb flashcards and records "know" and favorite marks in
 * shared preferences. updateCardStack builds the card list for CardStackAdapter from VerbModel's
 * visible verbs, leaving out those whose ids are stored as known. The CardStackListener callbacks
 * advance visibleCardIndex, track lastVisibleCard and verbsInSession, and rebuild the stack after
 * the last card is swiped. Dragging the top card onto the progress view runs a 500 ms progress
 * animation that marks the verb known without a swipe. Across recreation, the card list and shown
 * translations pass through static fields on DeuVerbenApp, while the index and flags pass through
 * the Bundle.
 */
package com.jalvarel.deuverben

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.jalvarel.deuverben.model.Verb
import com.jalvarel.deuverben.model.VerbModel
import com.jalvarel.deuverben.progress.ProgressListener
import com.jalvarel.deuverben.progress.ProgressView
import com.jalvarel.deuverben.uidata.VerbCard
import com.jalvarel.deuverben.uidata.VerbDataForms
import com.jalvarel.deuverben.uidata.VerbDataInfinitive
import com.jalvarel.deuverben.uidata.VerbDataTranslation
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom

/**
 * Acts as the listener for both the card stack layout manager and the ViewSizeHelper, so swipe
 * events and size changes arrive as callbacks on this fragment.
 */
class CardsFragment : Fragment(), CardStackListener, ViewSizeHelperListener {

    companion object {
        fun newInstance(): CardsFragment = CardsFragment()

        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreateView.
         */
        private const val VISIBLE_CARD_INDEX = "VISIBLE_CARD_INDEX"
        private const val NEED_UPDATE_STACK = "NEED_UPDATE_STACK"
        private const val LAST_VISIBLE_CARD = "LAST_VISIBLE_CARD"

    }

    /**
     * Created with the fragment, so it outlives a view recreation within the same fragment
     * instance.
     */
    var cardStackAdapter = CardStackAdapter()
    /**
     * Adapter position of the card on top of the stack. It starts at 0 after each rebuild and is
     * raised by one on each swipe.
     */
    var visibleCardIndex = 0
    /**
     * Offset from the finger to the centre of the stack's content area, taken at the first move of
     * a gesture. It is reset to null on finger up, so each drag measures its own offset.
     */
    var touchDownOffsetX: Float? = null
    var touchDownOffsetY: Float? = null

    private lateinit var viewSizeHelper: ViewSizeHelper
    lateinit var cardStackView: CardStackView
    private lateinit var buttonFavorites: ImageButton
    lateinit var cardStackLayoutManager: CardStackLayoutManager
    lateinit var progressView: ProgressView
    lateinit var progressImage: ImageView

    /**
     * Set after a verb is marked known, so the next unforced updateCardStack still rebuilds and
     * drops that verb.
     */
    private var needUpdateStack = false
    /**
     * Id of the top card. On a rebuild that verb is put back at the front, so the card the user
     * was looking at stays on top.
     */
    private var lastVisibleCard = ""
    /**
     * Ids of the cards that reached the top through a swipe since the last reset. A rebuild sorts
     * them to the back, and the set is cleared when the stack runs out.
     */
    private var verbsInSession = mutableSetOf<String>()

    /**
     * Every index change that FlashcardView.currentTopIndex must follow goes through here. The JVM
     * name keeps this function from clashing with the property's generated setter, which has the
     * same name and parameter.
     */
    @JvmName("updateVisibleCardIndex") // apart from the setter of visibleCardIndex
    private fun setVisibleCardIndex(value: Int) {
        visibleCardIndex = value
        FlashcardView.currentTopIndex = value
    }

    /**
     * Order matters: saved state is restored first, then the card list is built or kept, and only
     * then are the layout manager, adapter and scroll position set up over that list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_cards, container,false)

        viewSizeHelper = view.findViewById<ViewSizeHelper>(R.id.view_size_helper)
        viewSizeHelper.helperListener = this

        cardStackView = view.findViewById<CardStackView>(R.id.card_stack_view)

        // Action when user knows infinitive.
        val knowButton = view.findViewById<ImageButton>(R.id.know_button)
        // The button passes true, so the card is swiped off. The drag gesture passes false and
        // hides the card itself.
        knowButton.setOnClickListener {
            processKnowIt(true)
        }

        buttonFavorites = view.findViewById<ImageButton>(R.id.favorites_button_background)
        // Toggles the top card's id in the favorites set and flips the icon to match. The
        // placeholder card shown when the cards run out is ignored.
        view.findViewById<ImageButton>(R.id.favorites_button).setOnClickListener {
            val verbCard = cardStackAdapter.verbCards[visibleCardIndex]
            if (verbCard.infinitive.infinitive != Constants.RUN_OUT_CARDS) {
                val sharedPrefs = DeuVerbenApp.sharedPreferences()
                // A copy: the set that the preferences hand out must not be changed.
                val favoriteVerbs = sharedPrefs.getStringSet(Constants.FAVORITE_VERBS, mutableSetOf<String>())!!.toMutableSet()
                val verb = getVerbUniqueId(verbCard.infinitive)
                if (favoriteVerbs.contains(verb)) {
                    favoriteVerbs.remove(verb)
                    buttonFavorites.setImageResource(R.drawable.ic_favorite_off)
                } else {
                    buttonFavorites.setImageResource(R.drawable.ic_favorite_on)
                    favoriteVerbs.add(verb)
                }
                // The key is removed in a separate edit before the changed copy is put. Both edits
                // apply asynchronously, in order.
                sharedPrefs.edit().remove(Constants.FAVORITE_VERBS).apply()
                sharedPrefs.edit().putStringSet(Constants.FAVORITE_VERBS, favoriteVerbs).apply()
            }
        }

        // Flips between the light and dark theme ids and recreates the activity so the new theme
        // is applied. The switch is logged only when the analytics preference is on.
        view.findViewById<ImageButton>(R.id.theme_switch_button).setOnClickListener {
            val themeId = DeuVerbenApp.themeId()
            val isDark = (themeId == R.style.AppTheme_Dark)

            if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                val bundle = Bundle()
                bundle.putString("theme", if (isDark) "dark" else "light")
                FirebaseAnalytics.getInstance(context!!).logEvent("switch_theme_mainscreen", bundle)
            }

            DeuVerbenApp.setThemeId(if (isDark) R.style.AppTheme else R.style.AppTheme_Dark)
            activity?.recreate()
        }

        // Restore state.
        if (savedInstanceState != null) {
            // The static copies are used once and then cleared. If they are null, for example
            // after the process has died, the adapter list stays empty and updateCardStack
            // rebuilds it, resetting the index to 0.
            if (DeuVerbenApp.verbCardsBundle != null) {
                cardStackAdapter.verbCards = DeuVerbenApp.verbCardsBundle!!
                DeuVerbenApp.verbCardsBundle = null
            }
            if (DeuVerbenApp.shownTranslationsBundle != null) {
                cardStackAdapter.shownTranslations = DeuVerbenApp.shownTranslationsBundle!!
                DeuVerbenApp.shownTranslationsBundle = null
            }
            setVisibleCardIndex(savedInstanceState.getInt(VISIBLE_CARD_INDEX))
            needUpdateStack = savedInstanceState.getBoolean(NEED_UPDATE_STACK)
            lastVisibleCard = savedInstanceState.getString(LAST_VISIBLE_CARD) ?: ""
        }

        // Forces a rebuild when the model asks for one, then clears the flag, so only this first
        // view creation reacts to it.
        updateCardStack(VerbModel.getInstance().needReloadVisibleVerbs)
        VerbModel.getInstance().needReloadVisibleVerbs = false

        // Initialize stack layout.
        cardStackLayoutManager = CardStackLayoutManager(activity, this)
        cardStackLayoutManager.setStackFrom(StackFrom.Bottom)
        cardStackLayoutManager.setVisibleCount(3)
        cardStackLayoutManager.setTranslationInterval(8.0f)
        cardStackLayoutManager.setScaleInterval(0.95f)
        cardStackLayoutManager.setSwipeThreshold(0.3f)
        cardStackLayoutManager.setMaxDegree(20.0f)
        cardStackLayoutManager.setDirections(Direction.FREEDOM)
        cardStackLayoutManager.setCanScrollHorizontal(true)
        cardStackLayoutManager.setCanScrollVertical(true)
        cardStackView.layoutManager = cardStackLayoutManager
        cardStackView.adapter = cardStackAdapter

        (cardStackView.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false

        // Rebinding after the adapter is attached, followed by the scroll, puts a restored stack
        // back on the card the user left.
        cardStackAdapter.notifyDataSetChanged()
        cardStackView.scrollToPosition(visibleCardIndex)

        // The list is never empty here: updateCardStack keeps a non-empty list or builds one with
        // at least the placeholder card.
        lastVisibleCard = getVerbUniqueId(cardStackAdapter.verbCards[visibleCardIndex].infinitive)

        progressView = view.findViewById<ProgressView>(R.id.know_progress)
        progressImage = view.findViewById<ImageView>(R.id.know_progress_image)

        return view
    }

    /**
     * Adds the top card's id to a copy of the known set and writes it back. It sets
     * needUpdateStack so a later rebuild leaves the verb out, then offers an undo. Undo only
     * removes the id from preferences; the card does not return until the stack is rebuilt.
     */
    fun processKnowIt(needSwipe: Boolean) {
        val sharedPrefs = DeuVerbenApp.sharedPreferences()
        val knownVerbs = sharedPrefs.getStringSet(Constants.KNOWN_VERBS, mutableSetOf<String>())!!.toMutableSet()
        val inf = cardStackAdapter.verbCards[visibleCardIndex].infinitive
        // The placeholder card cannot be known.
        if (inf.infinitive == Constants.RUN_OUT_CARDS) return
        val verb = getVerbUniqueId(inf)
        knownVerbs.add(verb)

        // Closes the tooltip on the card that is leaving, so it is not drawn open if that card is
        // bound again.
        cardStackAdapter.verbCards[visibleCardIndex].tooltipShown = false

        // Same remove-then-put of a changed copy as for favorites.
        sharedPrefs.edit().remove(Constants.KNOWN_VERBS).apply()
        sharedPrefs.edit().putStringSet(Constants.KNOWN_VERBS, knownVerbs).apply()

        if (needSwipe && visibleCardIndex < cardStackAdapter.verbCards.size) {
            cardStackView.swipe()
        }
        needUpdateStack = true

        // Show snackbar with the possibility of "undoing".
        Snackbar.make(requireView(), getString(R.string.toast_know, inf.infinitive), Snackbar.LENGTH_LONG)
            .setActionTextColor(ContextCompat.getColor(context!!, R.color.darkDialogText))
            .setAction(R.string.undo) {
                // Undo reads the set again instead of reusing the earlier copy, so verbs marked
                // known after this one are kept.
                val sharedPrefsInner = DeuVerbenApp.sharedPreferences()
                val knownVerbs = sharedPrefsInner.getStringSet(Constants.KNOWN_VERBS, mutableSetOf<String>())!!.toMutableSet()
                knownVerbs.remove(verb)
                sharedPrefsInner.edit().remove(Constants.KNOWN_VERBS).apply()
                sharedPrefsInner.edit().putStringSet(Constants.KNOWN_VERBS, knownVerbs).apply()

                Snackbar.make(requireView(), getString(R.string.toast_know_undo, inf.infinitive), Snackbar.LENGTH_SHORT).show()
            }.show()
    }

    /**
     * The card list and translation positions are stored by reference in DeuVerbenApp rather than
     * in the Bundle. Only the index, flag and top-card id go into the Bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        DeuVerbenApp.verbCardsBundle = cardStackAdapter.verbCards
        DeuVerbenApp.shownTranslationsBundle = cardStackAdapter.shownTranslations
        outState.putInt(VISIBLE_CARD_INDEX, visibleCardIndex)
        outState.putBoolean(NEED_UPDATE_STACK, needUpdateStack)
        outState.putString(LAST_VISIBLE_CARD, lastVisibleCard)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Watches drags of the top card to see whether it is held over the progress view. The
        // listener returns false, so the card stack still receives every event and keeps dragging
        // the card.
        cardStackView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                if (touchDownOffsetX == null || touchDownOffsetY == null) {
                    // Centre of the padded content area, where the top card sits. Example: width
                    // 400 with 40 padding on each side gives viewX = 200. A finger first seen at x
                    // = 150 gives an offset of 50, so a later finger at x = 300 puts the card
                    // centre at 350.
                    val viewX = (cardStackView.width + cardStackView.paddingLeft - cardStackView.paddingRight) * 0.5f
                    val viewY = (cardStackView.height + cardStackView.paddingTop - cardStackView.paddingBottom) * 0.5f
                    touchDownOffsetX = viewX - event.x
                    touchDownOffsetY = viewY - event.y
                }

                val progressX = (progressView.left + progressView.right) * 0.5f
                val progressY = (progressView.top + progressView.bottom) * 0.5f
                val dx = touchDownOffsetX!! + event.x - progressX
                val dy = touchDownOffsetY!! + event.y - progressY
                val r = 120.dp

                // Squared distances are compared, so no square root is needed. The INVISIBLE check
                // starts the animation only once per entry into the circle.
                if (dx * dx + dy * dy < r * r) {
                    if (progressView.visibility == View.INVISIBLE) {
                        progressView.visibility = View.VISIBLE
                        progressView.setProgress(0)
                        // When the 500 ms animation completes, the verb is marked known without a
                        // swipe and the top card is hidden. The top view is captured before
                        // processKnowIt runs. onCardAppeared and onBindViewHolder make views
                        // visible again.
                        progressView.animateProgress(500, object : ProgressListener {
                            override fun onFinishProgress() {
                                if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                                    FirebaseAnalytics.getInstance(context!!).logEvent("hide_with_gesture", null)
                                }

                                val cardView = cardStackLayoutManager.topView
                                processKnowIt(false)
                                cardView.visibility = View.INVISIBLE
                            }
                        })
                        progressImage.visibility = View.VISIBLE
                    }
                } else {
                    // Leaving the circle hides the progress view. Entering again restarts the
                    // animation from 0.
                    progressView.visibility = View.INVISIBLE
                    progressImage.visibility = View.INVISIBLE
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                touchDownOffsetX = null
                touchDownOffsetY = null

                progressView.visibility = View.INVISIBLE
                progressImage.visibility = View.INVISIBLE
            }

            return@setOnTouchListener false
        }
    }

    /**
     * Forced rebuild. Setting the adapter again and scrolling to 0 makes the layout manager start
     * from the new list's first card.
     */
    fun reloadCardStack() {
        updateCardStack(true)
        cardStackView.adapter = cardStackAdapter
        cardStackAdapter.notifyDataSetChanged()
        cardStackView.scrollToPosition(0)
    }

    /**
     * Rebinds every card, for example to redraw a tooltip, and keeps the stack on the current top
     * card.
     */
    fun reloadCurrentCard() {
        cardStackAdapter.notifyDataSetChanged()
        cardStackView.scrollToPosition(visibleCardIndex)
    }

    /**
     * Does nothing unless the rebuild is forced, the list is empty, or a verb was marked known
     * since the last build.
     */
    private fun updateCardStack(forceUpdate: Boolean) {
        if (!forceUpdate &&
            cardStackAdapter.verbCards.isNotEmpty() &&
            !needUpdateStack) return

        val sharedPrefs = DeuVerbenApp.sharedPreferences()
        val knownVerbs = sharedPrefs.getStringSet(Constants.KNOWN_VERBS, mutableSetOf<String>())!!
        var verbCards = ArrayList<VerbCard>()
        var lastVisible: Verb? = null

        VerbModel.getInstance().visibleVerbs.forEach {
            it.value.forEach {
                val v = getVerbUniqueId(it)
                // This return skips only the current verb. The lastVisibleCard verb is also held
                // out of the shuffle so it can be put at the front afterwards.
                if (knownVerbs.contains(v)) return@forEach
                if (lastVisibleCard == v) {
                    lastVisible = it
                    return@forEach
                }
                verbCards.add(VerbCard(
                    VerbDataInfinitive(it.infinitive, false, it.isReflexive, it.reflexiveCasus, it.control),
                    it.infinitive,
                    VerbDataForms(it.perfectForm, it.prateritumForm, it.prasensForm, it.isIrregular, false),
                    VerbDataTranslation(it.russianTranslation, it.englishTranslation))
                )
            }
        }

        verbCards.shuffle()
        // The sort is stable, so the shuffled order is kept within each group. Example: shuffled
        // C, A, B with A already seen in the session becomes C, B, A.
        if (verbCards.size > 1) {
            // Verbs already seen in this session go to the end.
            verbCards.sortWith(Comparator { c1, c2 ->
                val s1 = if (verbsInSession.contains(getVerbUniqueId(c1.rawInfinitive, c1.infinitive))) 1 else 0
                val s2 = if (verbsInSession.contains(getVerbUniqueId(c2.rawInfinitive, c2.infinitive))) 1 else 0
                compareValues(s1, s2)
            })
        }
        lastVisible?.let {
            verbCards.add(0, VerbCard(
                VerbDataInfinitive(it.infinitive, false, it.isReflexive, it.reflexiveCasus, it.control),
                it.infinitive,
                VerbDataForms(it.perfectForm, it.prateritumForm, it.prasensForm, it.isIrregular, false),
                VerbDataTranslation(it.russianTranslation, it.englishTranslation))
            )
        }

        // When no unknown verbs remain, the session is cleared and a single placeholder card is
        // shown. Binding and the buttons treat that card separately.
        if (verbCards.isEmpty()) {
            verbsInSession = mutableSetOf()
            verbCards = arrayListOf(VerbCard(VerbDataInfinitive(Constants.RUN_OUT_CARDS), Constants.RUN_OUT_CARDS))
        }

        setVisibleCardIndex(0)
        needUpdateStack = false
        cardStackAdapter.verbCards = verbCards

        lastVisibleCard = getVerbUniqueId(verbCards[visibleCardIndex].infinitive)

        // The stored positions belonged to the old list, so they are cleared with it.
        cardStackAdapter.shownTranslations = hashSetOf<Int>()
    }

    /**
     * Pads the stack so a 300 by 500 card area is centred below a 60 top offset, with at least 20
     * on every side. Counting 1 dp as 1 pixel: a width of 360 gives side padding 30. A height of
     * 640 gives (640 - 60 - 500) / 2 = 40, so top padding 100 and bottom padding 40. A height of
     * 560 gives 0, which is raised to 20.
     */
    override fun onViewResize(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            val verticalOffset = 60.dp
            val targetWidth = 300.dp
            val targetHeight = 500.dp
            val minSpace = 20.dp
            val horizontalSpace = (width - targetWidth) / 2
            var verticalSpace = (height - verticalOffset - targetHeight) / 2
            val horizontalPadding = if (horizontalSpace < minSpace) minSpace else horizontalSpace
            if (verticalSpace < minSpace) verticalSpace = minSpace
            cardStackView.setPadding(horizontalPadding, verticalOffset + verticalSpace, horizontalPadding, verticalSpace)
        }
    }

    /**
     * The flag is set once per drag, and then every descendant view is invalidated so the
     * flashcard views redraw with it.
     */
    override fun onCardDragging(direction: Direction, ratio: Float) {
        if (!FlashcardView.isDragging) {
            FlashcardView.isDragging = true
            invalidateRecursive(cardStackView)
        }
    }

    override fun onCardCanceled() {
        FlashcardView.isDragging = false
        invalidateRecursive(cardStackView)
    }

    /**
     * Undoes the hiding done by the gesture path and sets the favorite icon from the stored
     * favorites for the card now on top.
     */
    override fun onCardAppeared(view: View?, position: Int) {
        view?.visibility = View.VISIBLE

        FlashcardView.isDragging = false

        val sharedPrefs = DeuVerbenApp.sharedPreferences()
        val favoriteVerbs = sharedPrefs.getStringSet(Constants.FAVORITE_VERBS, setOf<String>())!!
        val verbCard = cardStackAdapter.verbCards[position]
        if (favoriteVerbs.contains(getVerbUniqueId(verbCard.infinitive))) {
            buttonFavorites.setImageResource(R.drawable.ic_favorite_on)
        } else {
            buttonFavorites.setImageResource(R.drawable.ic_favorite_off)
        }
    }

    override fun onCardDisappeared(view: View?, position: Int) {
        // Guarded because the position can be past the end of a list that has just been rebuilt.
        if (position < cardStackAdapter.verbCards.size)
            cardStackAdapter.verbCards[position].tooltipShown = false
        FlashcardView.isDragging = false
    }

    /**
     * Moving past the last card clears the session and forces a rebuild. Otherwise the new top
     * card becomes lastVisibleCard and joins the session set. The first card of a fresh stack
     * joins the set only through this path, never on its own.
     */
    override fun onCardSwiped(direction: Direction) {
        setVisibleCardIndex(visibleCardIndex + 1)
        if (visibleCardIndex >= cardStackAdapter.verbCards.size) {
            verbsInSession = mutableSetOf()
            reloadCardStack()
        } else {
            val v = getVerbUniqueId(cardStackAdapter.verbCards[visibleCardIndex].infinitive)
            lastVisibleCard = v
            verbsInSession.add(v)
        }
        FlashcardView.isDragging = false
        invalidateRecursive(cardStackView)
    }

    override fun onCardRewound() { }

    /**
     * Only leaf views are invalidated; view groups are descended into.
     */
    private fun invalidateRecursive(layout: ViewGroup) {
        for (i in 0 until layout.childCount) {
            val v = layout.getChildAt(i)
            if (v is ViewGroup) {
                invalidateRecursive(v)
            } else {
                v.invalidate()
            }
        }
    }

    inner class CardStackAdapter: RecyclerView.Adapter<CardStackAdapter.ViewHolder>() {

        var verbCards: ArrayList<VerbCard> = ArrayList()
        /**
         * Positions of the cards whose translation the user has revealed.
         */
        var shownTranslations: HashSet<Int> = HashSet()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.card_view_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * Click handlers capture the bound position and act only when it equals visibleCardIndex,
         * so only the top card responds.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.visibility = View.VISIBLE

            val verbCard = verbCards[position]
            holder.outline.cardIndex = position

            // Tooltips.
            if (verbCard.tooltipShown) {
                holder.tooltipInfText.visibility = View.VISIBLE
                holder.tooltipInfBox.visibility = View.VISIBLE
                holder.tooltipInfArrow.visibility = View.VISIBLE

                val descriptions = DataBindingAdapters.formatFormsTooltipText(verbCard.forms)
                if (descriptions.isNotEmpty()) {
                    holder.tooltipFormsText.text = descriptions
                    holder.tooltipFormsText.visibility = View.VISIBLE
                    holder.tooltipFormsBox.visibility = View.VISIBLE
                    holder.tooltipFormsArrow.visibility = View.VISIBLE
                } else {
                    holder.tooltipFormsText.visibility = View.GONE
                    holder.tooltipFormsBox.visibility = View.GONE
                    holder.tooltipFormsArrow.visibility = View.GONE
                }
            } else {
                holder.tooltipInfText.visibility = View.GONE
                holder.tooltipInfBox.visibility = View.GONE
                holder.tooltipInfArrow.visibility = View.GONE
                holder.tooltipFormsText.visibility = View.GONE
                holder.tooltipFormsBox.visibility = View.GONE
                holder.tooltipFormsArrow.visibility = View.GONE
            }

            // The placeholder card reuses the translation button to go to the card sets, and hides
            // the tooltip and pronounce buttons.
            if (verbCard.infinitive.infinitive == Constants.RUN_OUT_CARDS) {
                holder.textInfinitive.text = getString(R.string.cards_run_out)
                holder.textForms?.text = ""
                holder.textTranslation?.text = getString(R.string.cards_run_out_tap)
                holder.buttonShowTranslation?.setOnClickListener {
                    verbCards[position].tooltipShown = false
                    (activity as? CardsActivity)?.goToCardSets()
                }
                holder.buttonTooltip?.visibility = View.GONE
                holder.buttonPronounce?.visibility = View.GONE
            } else {
                DataBindingAdapters.setText(holder.textInfinitive, verbCard.infinitive)

                holder.textForms?.text = DataBindingAdapters.buildText(verbCard.forms)

                val autoShowTranslation = DeuVerbenApp.sharedPreferences().getBoolean(
                    Constants.SHOW_TRANSLATION, false
                )

                // The translation is shown if it was revealed earlier or if the show-translation
                // preference is on. In that case the button only closes an open tooltip.
                if (shownTranslations.contains(position) || autoShowTranslation) {
                    holder.textTranslation?.text = DataBindingAdapters.buildText(verbCard.translation)
                    holder.buttonShowTranslation?.setOnClickListener {
                        if (verbCards[position].tooltipShown) {
                            verbCards[position].tooltipShown = false
                            reloadCurrentCard()
                        }
                    }
                } else {
                    holder.textTranslation?.text = getString(R.string.button_show_translation)
                    holder.buttonShowTranslation?.setOnClickListener {
                        // Reveals the translation in place without rebinding and remembers the
                        // position. An open tooltip is closed first through a rebind.
                        if (position == visibleCardIndex) {
                            if (verbCards[position].tooltipShown) {
                                verbCards[position].tooltipShown = false
                                reloadCurrentCard()
                            }

                            shownTranslations.add(position)
                            holder.textTranslation?.text = DataBindingAdapters.buildText(verbCards[position].translation)
                        }
                    }
                }

                holder.buttonTooltip?.visibility = View.VISIBLE
                holder.buttonTooltip?.setOnClickListener {
                    if (position == visibleCardIndex) {
                        val card = cardStackAdapter.verbCards[visibleCardIndex]
                        card.tooltipShown = !card.tooltipShown
                        reloadCurrentCard()
                    }
                }

                // The pronounce button is shown only when a context exists and DeuVerbenApp
                // returns a speech engine for it.
                holder.buttonPronounce?.visibility = if (context != null &&
                    DeuVerbenApp.tts(context!!) != null) View.VISIBLE else View.GONE
                holder.buttonPronounce?.setOnClickListener {
                    if (context != null && position == visibleCardIndex) {
                        val card = cardStackAdapter.verbCards[visibleCardIndex]
                        val speech = DeuVerbenApp.tts(context!!)
                        val pronFormat = DataBindingAdapters.formatFormsPronounce(card.rawInfinitive, card.forms)
                        // QUEUE_FLUSH drops any speech still playing before the new text is
                        // spoken.
                        speech?.speak(pronFormat, TextToSpeech.QUEUE_FLUSH, null, "")
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return verbCards.size
        }

        /**
         * Looks up every card subview once per holder, so binding only sets text, visibility and
         * click handlers.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val outline: FlashcardView = view.findViewById(R.id.outline_view)
            val textInfinitive: AppCompatTextView = view.findViewById(R.id.card_verb_infinitive)
            var textForms: AppCompatTextView = view.findViewById(R.id.card_verb_forms)
            var textTranslation: AppCompatTextView = view.findViewById(R.id.card_verb_translation)
            var buttonShowTranslation: Button = view.findViewById(R.id.card_show_translation)
            var buttonTooltip: ImageButton = view.findViewById(R.id.card_tooltip_button)
            var buttonPronounce: ImageButton = view.findViewById(R.id.card_pronounce_button)

            var tooltipInfText: AppCompatTextView =
                view.findViewById(R.id.infinitiv_tooltip_text)
            var tooltipInfBox: TooltipView =
                view.findViewById(R.id.infinitiv_tooltip)
            var tooltipInfArrow: TooltipArrowView =
                view.findViewById(R.id.infinitiv_tooltip_arrow)
            var tooltipFormsText: AppCompatTextView =
                view.findViewById(R.id.infinitiv_forms_tooltip_text)
            var tooltipFormsBox: TooltipView =
                view.findViewById(R.id.infinitiv_forms_tooltip)
            var tooltipFormsArrow: TooltipArrowView =
                view.findViewById(R.id.infinitiv_forms_tooltip_arrow)
        }
    }
}
