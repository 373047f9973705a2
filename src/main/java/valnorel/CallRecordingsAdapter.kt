/*
 * Binds recording file names to rows with a name and a checkbox, and tracks the selected names in
 * a set. Rows are in selection mode when selection is enabled and either forcedSelectionMode is on
 * or a name is already selected. Every change redraws all rows and tells onSelectionChanged
 * whether anything remains selected.
 */
package valnorel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoiperpremium.android.app.R

/**
 * The recordings list: a tap plays a recording, or with selection on toggles it; a long press
 * starts selecting. onSelectionChanged hears whether any recording is selected.
 */
class CallRecordingsAdapter(
    private val context: Context,
    private val fileNames: List<String>,
    private val onOpen: (String) -> Unit,
    private val onSelectionChanged: (Boolean) -> Unit,
    private val forcedSelectionMode: Boolean
) : RecyclerView.Adapter<CallRecordingsAdapter.Holder>() {

    /**
     * Told when selecting is tried while it is not allowed, so storage access can be asked for.
     */
    interface Listener {
        fun onStorageAccessChanged()
    }

    /**
     * Kept in insertion order, but getSelectedFileNames returns names in list order.
     */
    private val selected = LinkedHashSet<String>()
    private var selectionEnabled = true

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.recording_name)
        val check: CheckBox = view.findViewById(R.id.recording_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.call_recording_item, parent, false))

    override fun getItemCount(): Int = fileNames.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val name = fileNames[position]
        holder.name.text = name
        // With nothing selected and no forced mode the checkboxes are hidden; disabling selection
        // hides them in every case.
        holder.check.visibility = if (selectionEnabled && (forcedSelectionMode || selected.isNotEmpty())) View.VISIBLE else View.GONE
        holder.check.isChecked = name in selected
        holder.check.setOnClickListener { toggle(name) }
        holder.itemView.setOnClickListener {
            // Opening or toggling depends only on the selected set, not on forcedSelectionMode, so
            // in forced mode a tap with nothing selected still opens.
            if (selected.isEmpty()) onOpen(name) else toggle(name)
        }
        holder.itemView.setOnLongClickListener {
            // The host context is asked for storage access only if it implements Listener;
            // returning true consumes the press.
            if (selectionEnabled) toggle(name) else (context as? Listener)?.onStorageAccessChanged()
            true
        }
    }

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
        // Disabling drops any selection and reports it cleared; the callback is skipped when
        // nothing was selected.
        if (!enabled && selected.isNotEmpty()) {
            selected.clear()
            onSelectionChanged(false)
        }
        notifyDataSetChanged()
    }

    fun selectAll() {
        selected.addAll(fileNames)
        notifyDataSetChanged()
        // Reports false only when fileNames is empty, since nothing could be added.
        onSelectionChanged(selected.isNotEmpty())
    }

    fun getSelectedFileNames(): List<String> = fileNames.filter { it in selected }

    private fun toggle(name: String) {
        // remove returns false when the name was not selected, so one call decides which way to
        // toggle.
        if (!selected.remove(name)) {
            selected.add(name)
        }
        notifyDataSetChanged()
        onSelectionChanged(selected.isNotEmpty())
    }
}
