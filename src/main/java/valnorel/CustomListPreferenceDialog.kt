/*
 * Shows a list preference in a custom dialog layout. onCreateDialogView inflates the layout and
 * fills its ListView with the preference entries through RadioListAdapter, which checks the radio
 * button of the stored value. A row click saves the chosen value only if the change listener
 * accepts it. onPrepareDialogBuilder clears the builder's title and buttons, because the layout
 * has its own title and cancel button.
 */
package valnorel

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.preference.ListPreference
import androidx.preference.ListPreferenceDialogFragmentCompat
import com.zoiperpremium.android.app.R

public class CustomListPreferenceDialog : ListPreferenceDialogFragmentCompat() {
    companion object Factory {

        @JvmStatic
        fun newInstance(key: String): CustomListPreferenceDialog {
            val fragment = CustomListPreferenceDialog()
            val arguments = Bundle(1)
            arguments.putString("key", key)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateDialogView(context: Context?): View? {
        val dialogLayout: View = View.inflate(context, R.layout.custom_list_pref, null)
        val listView = dialogLayout.findViewById<ListView>(R.id.dialog_list)
        val entries = listPreference.entries
        val entryValue = listPreference.value
        // findIndexOfValue returns -1 when the stored value is null or not among entryValues; then
        // no radio button ends up checked.
        val entryValueIndex = listPreference.findIndexOfValue(entryValue)
        val ctx: Context = listPreference.context
        val adapter = RadioListAdapter(ctx, R.layout.preference_list_item, R.id.list_textview_id, entries, entryValueIndex)
        // With more than five entries the list height is capped at half the screen height, e.g. a
        // 1920 px screen gives 960 px. If no activity is found, the list keeps its layout height.
        if (adapter.count > 5) {
            val display = DisplayMetrics()
            val activity: Activity? = AccountsHelper.getActivity(this.context)
            if (activity != null) {
                activity.windowManager.defaultDisplay.getMetrics(display)
                val screenHeight = display.heightPixels

                // set dialog height
                val params = listView.layoutParams
                params.height = screenHeight / 2
                listView.layoutParams = params
            }
        }
        listView.adapter = adapter
        // The clicked position indexes entryValues, so it must line up with entries. If
        // callChangeListener returns false, nothing is stored and the dialog stays open.
        listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
            val value = listPreference.entryValues[position] as String
            if (listPreference.callChangeListener(value)) {
                listPreference.value = value
                dialog?.dismiss()
            }
        }

        // Removes dividers between list items
        listView.divider = null
        listView.dividerHeight = 0
        val title = dialogLayout.findViewById<TextView>(R.id.dialog_title)
        title.text = listPreference.title
        val negativeButton = dialogLayout.findViewById<Button>(R.id.negative)
        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog?.dismiss()
            }
        })
        return dialogLayout
    }

    /**
     * Clearing the title and both buttons stops the AlertDialog from drawing its own above the
     * inflated layout, which supplies them itself.
     */
    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder?) {
        if (builder != null) {
            builder.setTitle(null)
            builder.setPositiveButton(null, null)
            builder.setNegativeButton(null, null)
        }
    }

    /**
     * Throws ClassCastException if the fragment was created for a key whose preference is not a
     * ListPreference.
     */
    private val listPreference: ListPreference
        get() = preference as ListPreference

    // Custom radio list adapter which automatically sets the radio state
    inner class RadioListAdapter : ArrayAdapter<CharSequence> {
        /**
         * Index of the entry to show as checked, or -1 for none.
         */
        private val defaultValue: Int

        constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<CharSequence>, defaultValue: Int) : super(context, resource, textViewResourceId, objects) {
            this.defaultValue = defaultValue
        }

        /**
         * ListView reuses row views, so isChecked is set on every call to true or false. This
         * stops a reused row from keeping another position's check.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // ListView #getView method is called when showing the listview
            // call the super implementation which creates the view
            val view = super.getView(position, convertView, parent)
            val button = view.findViewById<AppCompatRadioButton>(R.id.list_image_id)
            // Automatically set the radio button state
            // Compare the current position (which are created one by one)
            // with the position in which to be checked
            button.isChecked = position == defaultValue
            return view
        }
    }

    /**
     * Left empty, so the base implementation does not run; the view is fully set up in
     * onCreateDialogView.
     */
    override fun onBindDialogView(view: View?) {}
}
