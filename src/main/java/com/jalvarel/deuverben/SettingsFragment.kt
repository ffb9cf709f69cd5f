/*
 * Shows the settings as a fixed list of eight rows in a RecyclerView: a card of three tense
 * checkboxes, four switches, a translation language spinner and two buttons. getItemViewType picks
 * each row's layout by position, and onBindViewHolder fills it by the same position. Each bind
 * reads the current value from shared preferences and installs a listener that writes changes
 * back. Changes that touch the verb screens only set the VerbModel flags
 * needUpdateTranslationOrForm and needUpdateDictionary. Analytics events are logged only while the
 * analytics preference is on.
 */
package com.jalvarel.deuverben

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.jalvarel.deuverben.model.VerbModel

/**
 * The row view types 0–3; each must stay unique.
 */
private const val kSettingsCardIndex = 0
private const val kSettingsTranslationIndex = 1
private const val kSettingsCheckboxIndex = 2
private const val kSettingsButtonIndex = 3

class SettingsFragment : Fragment() {

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.view_settings, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.settings_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // A new adapter is made for each view; its rows hold no state of their own, since every
        // bind reads the preferences again.
        recyclerView.adapter = SettingsAdapter()
        recyclerView.adapter!!.notifyDataSetChanged()

        return view
    }

    /**
     * An inner class, so the binding code reaches the fragment's context, activity and getString;
     * each position stands for one fixed setting.
     */
    inner class SettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds the three tense checkboxes, each looked up once when the holder is created.
         */
        inner class SettingsCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var prasensCheckbox: CheckBox = view.findViewById(R.id.checkbox_setting_show_prasens)
            var prateritumCheckbox: CheckBox = view.findViewById(R.id.checkbox_setting_show_prateritum)
            var perfektCheckbox: CheckBox = view.findViewById(R.id.checkbox_setting_show_perfect)
        }

        inner class SettingsTranslationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The language row's spinner; its adapter is rebuilt on every bind.
             */
            var spinner: AppCompatSpinner = view.findViewById(R.id.spinner_setting_translation)
        }

        /**
         * Shared by every switch row (positions 1, 2, 4 and 5); the label and listener are set per
         * position at bind time.
         */
        inner class SettingsCheckboxViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var switch: SwitchCompat = view.findViewById(R.id.switch_setting_common)
        }

        /**
         * Shared by both button rows; the label and click action come from the position.
         */
        inner class SettingsButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var button: Button = view.findViewById(R.id.button_setting)
        }

        /**
         * Row order is fixed: the card is 0, the translation spinner is 3, the switches are 1, 2,
         * 4 and 5, and the buttons are 6 and 7. onBindViewHolder casts the holder by position, so
         * this table and that one must change together, or the cast throws ClassCastException. For
         * example, position 4 maps to the checkbox type, gets the checkbox layout, and is bound as
         * the analytics switch.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> kSettingsCardIndex
                3 -> kSettingsTranslationIndex
                1, 2 -> kSettingsCheckboxIndex
                6, 7 -> kSettingsButtonIndex
                4 -> kSettingsCheckboxIndex
                5 -> kSettingsCheckboxIndex
                else -> -1
            }
        }

        /**
         * Must match the positions that getItemViewType and onBindViewHolder handle; a position
         * past 7 would get type -1.
         */
        override fun getItemCount(): Int = 8

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                kSettingsCardIndex -> SettingsCardViewHolder(inflater.inflate(R.layout.recycler_item_settings_card, parent, false))
                kSettingsTranslationIndex -> SettingsTranslationViewHolder(inflater.inflate(R.layout.recycler_item_settings_translation, parent, false))
                // The checkbox type and any unknown type, including -1, both inflate the switch layout.
                kSettingsButtonIndex -> SettingsButtonViewHolder(inflater.inflate(R.layout.recycler_item_settings_button, parent, false))
                else -> SettingsCheckboxViewHolder(inflater.inflate(R.layout.recycler_item_settings_checkbox, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each branch casts the holder to the type that getItemViewType gave its position.
            when (position) {
                0 -> {
                    with(holder as SettingsCardViewHolder) {
                        // Each box is set from its stored value, false when the key is missing,
                        // before this bind's listener is attached. So on the first bind, setting
                        // isChecked writes nothing and raises no flag.
                        prasensCheckbox.isChecked = DeuVerbenApp.sharedPreferences().getBoolean(Constants.SHOW_PRASENS, false)
                        prateritumCheckbox.isChecked = DeuVerbenApp.sharedPreferences().getBoolean(Constants.SHOW_PRATERITUM, false)
                        perfektCheckbox.isChecked = DeuVerbenApp.sharedPreferences().getBoolean(Constants.SHOW_PERFECT, false)

                        prasensCheckbox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                            DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.SHOW_PRASENS, isChecked).apply()
                            // Only sets the flag; nothing here redraws any other screen.
                            VerbModel.getInstance().needUpdateTranslationOrForm = true
                        }

                        prateritumCheckbox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                            DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.SHOW_PRATERITUM, isChecked).apply()
                            VerbModel.getInstance().needUpdateTranslationOrForm = true
                        }

                        perfektCheckbox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                            DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.SHOW_PERFECT, isChecked).apply()
                            VerbModel.getInstance().needUpdateTranslationOrForm = true
                        }
                    }
                }

                1 -> {
                    with(holder as SettingsCheckboxViewHolder) {
                        // Positions 1, 2, 4 and 5 reuse the switch layout, so the label must be
                        // set on each bind.
                        switch.text = getString(R.string.setting_show_translation)
                        switch.isChecked = DeuVerbenApp.sharedPreferences().getBoolean(Constants.SHOW_TRANSLATION, false)
                        switch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                            DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.SHOW_TRANSLATION, isChecked).apply()
                            VerbModel.getInstance().needUpdateTranslationOrForm = true
                        }
                    }
                }

                2 -> {
                    with(holder as SettingsCheckboxViewHolder) {
                        switch.text = getString(R.string.setting_show_forms_for_regular)
                        switch.isChecked = DeuVerbenApp.sharedPreferences().getBoolean(Constants.SHOW_FORMS_FOR_REGULAR, false)
                        switch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                            DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.SHOW_FORMS_FOR_REGULAR, isChecked).apply()
                            VerbModel.getInstance().needUpdateTranslationOrForm = true
                        }
                    }
                }

                3 -> {
                    with(holder as SettingsTranslationViewHolder) {
                        // The order auto, English, Russian must match the stored codes: index 0 is
                        // "auto", 1 is "en" and 2 is "ru", both when the saved value is read and
                        // in onItemSelected.
                        val languages = arrayOf(getString(R.string.lang_auto), getString(R.string.lang_en), getString(R.string.lang_ru))
                        val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, languages)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinner.adapter = adapter

                        // A missing or unknown stored code selects index 0, the auto entry.
                        when (DeuVerbenApp.sharedPreferences().getString(Constants.TRANSLATION_LANGUAGE, "auto")) {
                            "en" -> spinner.setSelection(1)
                            "ru" -> spinner.setSelection(2)
                            else -> spinner.setSelection(0)
                        }

                        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                            // position is the spinner index, mapped back to the codes above; any
                            // index other than 1 or 2 stores "auto".
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                val sp = DeuVerbenApp.sharedPreferences()
                                when (position) {
                                    1 -> sp.edit().putString(Constants.TRANSLATION_LANGUAGE, "en").apply()
                                    2 -> sp.edit().putString(Constants.TRANSLATION_LANGUAGE, "ru").apply()
                                    else -> sp.edit().putString(Constants.TRANSLATION_LANGUAGE, "auto").apply()
                                }
                                VerbModel.getInstance().needUpdateTranslationOrForm = true
                                // Unlike the other rows, a language change also raises
                                // needUpdateDictionary.
                                VerbModel.getInstance().needUpdateDictionary = true
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) { }
                        }
                    }
                }

                4 -> {
                    with(holder as SettingsCheckboxViewHolder) {
                        switch.text = getString(R.string.setting_analytics)
                        // Off by default when no choice has been stored.
                        val enableAnalytics = DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)
                        switch.isChecked = enableAnalytics
                        // The listener acts only while the fragment is attached and the new state
                        // differs from the stored one, so repeating the current value, such as
                        // after a rebind, changes nothing.
                        switch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                            if ((context != null) && (isChecked != DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false))) {
                                if (isChecked) {
                                    DeuVerbenApp.enableAnalytics()
                                    DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.ENABLE_ANALYTICS, true).apply()
                                }
                                else {
                                    // Turning analytics off only stores false and shows the
                                    // warning dialog, whose OK button just closes it.
                                    DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.ENABLE_ANALYTICS, false).apply()
                                    val builder = AlertDialog.Builder(context!!)
                                    builder.setTitle(getString(R.string.warning))
                                    builder.setMessage(getString(R.string.analytics_setting_warning))
                                    builder.setPositiveButton(android.R.string.ok) { _, _ -> }
                                    builder.show()
                                }
                            }
                        }
                    }
                }

                5 -> {
                    with(holder as SettingsCheckboxViewHolder) {
                        switch.text = getString(R.string.setting_enable_dark_theme)
                        val themeId = DeuVerbenApp.themeId()
                        // The switch state comes from the current theme id, not from a preference.
                        switch.isChecked = themeId == R.style.AppTheme_Dark
                        switch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                            if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                                // The event carries the newly chosen theme and is logged before
                                // the activity is rebuilt.
                                val parameters = Bundle()
                                parameters.putString("theme", if (isChecked) "dark" else "light")
                                FirebaseAnalytics.getInstance(context!!).logEvent("switch_theme_settings", parameters)
                            }

                            // The theme id is stored before recreate, so it is already in place
                            // when the activity is rebuilt; with no activity attached, nothing is
                            // rebuilt.
                            DeuVerbenApp.setThemeId(if (isChecked) R.style.AppTheme_Dark else R.style.AppTheme)
                            activity?.recreate()
                        }
                    }
                }

                6 -> {
                    with(holder as SettingsButtonViewHolder) {
                        button.text = getString(R.string.setting_rate_app)
                        button.setOnClickListener {
                            // context?.run skips the whole action when the fragment is detached.
                            context?.run {
                                if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                                    val parameters = Bundle()
                                    parameters.putString("source", "settings")
                                    FirebaseAnalytics.getInstance(context!!).logEvent("store_redirection", parameters)
                                }

                                // The installed version name is recorded under
                                // LAST_REVIEWED_VERSION before the store page opens.
                                val currentVersion = try {
                                    context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionName
                                }
                                catch (nnfe: PackageManager.NameNotFoundException) { "" }
                                DeuVerbenApp.sharedPreferences().edit().putString(Constants.LAST_REVIEWED_VERSION, currentVersion).apply()

                                // The store page is addressed by this app's own package name.
                                val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context!!.packageName)
                                // Without a target package, ACTION_VIEW on this address goes to
                                // whatever app the system picks for it.
                                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                                // Open the link in the Play Store app when it is installed
                                for (app in context!!.packageManager.getInstalledApplications(0)) {
                                    if (app.packageName == "com.android.vending") {
                                        goToMarket.setPackage("com.android.vending")
                                        break
                                    }
                                }
                                context!!.startActivity(goToMarket)
                            }
                        }
                    }
                }

                7 -> {
                    with(holder as SettingsButtonViewHolder) {
                        button.text = getString(R.string.need_more_button)
                        button.setOnClickListener {
                            context?.run {
                                if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                                    FirebaseAnalytics.getInstance(context!!).logEvent("feedback", null)
                                }

                                // The dialog offers to send feedback by email or to close; the
                                // negative button's empty listener just dismisses it.
                                val builder = AlertDialog.Builder(context!!)
                                builder.setTitle(getString(R.string.need_more_title))
                                builder.setMessage(getString(R.string.need_more_desc))
                                builder.setPositiveButton(R.string.send_email) { _, _ ->
                                    if (activity != null) {
                                        // The email is built only while the fragment still has an
                                        // activity, whose package manager is needed to look for a
                                        // mail app.
                                        val emailIntent = Intent(Intent.ACTION_SENDTO)
                                        emailIntent.data = Uri.parse("mailto:feedback@mail.example")

                                        // The version name goes into the message text through the
                                        // feedback_message format string.
                                        val currentVersion = try {
                                            context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionName
                                        }
                                        catch (nnfe: PackageManager.NameNotFoundException) { "" }

                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title))
                                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_message, currentVersion))

                                        // Started only when some app can handle ACTION_SENDTO, so
                                        // on a device with no mail app nothing happens instead of
                                        // an ActivityNotFoundException.
                                        if (emailIntent.resolveActivity(activity!!.packageManager) != null) {
                                            startActivity(emailIntent)
                                        }
                                    }
                                }
                                builder.setNegativeButton(R.string.no_thanks) { _, _ -> }
                                builder.show()
                            }
                        }
                    }
                }
            }
        }
    }
}
