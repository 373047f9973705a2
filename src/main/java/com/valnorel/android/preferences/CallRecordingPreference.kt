/*
 * Shows the audio call recordings in the recordings directory and lets the user open, select,
 * share or delete them. loadRecordings builds a new adapter from a listing of the directory and
 * clears selection mode. The adapter reports item taps back to openRecordingFile and selection
 * changes to setSelectionMode, which invalidates the options menu so onPrepareOptionsMenu can
 * rebuild it with select-all, share and delete items. The delete dialog receives this activity as
 * its listener, and onRecordingsChanged reloads the list and the menu. updateAdapterSelectAll
 * turns adapter selection on only with scoped storage, which also triggers a storage request on
 * create and whenever storage access changes.
 */
package com.valnorel.android.preferences

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.valnorel.android.phone.ValnorelApp
import com.valnorel.android.ui.BaseAppCompatActivity
import com.valnorel.android.ui.RecordingsHelpActivity
import com.valnorel.android.util.themeframework.customviews.CustomTextView
import com.valnorel.android.util.themeframework.customviews.CustomToolbar
import com.zoiperpremium.android.app.R

import java.io.File

import valnorel.ActionBarHelper
import valnorel.CallFeatures
import valnorel.CallRecordingsAdapter
import valnorel.SettingsMenu
import valnorel.KeyboardUtils
import valnorel.RecordingDeleteDialog
import valnorel.ResourceIds
import valnorel.SettingsNavigator
import valnorel.SnackbarFactory
import valnorel.ToastHelper
import valnorel.getFileNamesNewestFirst
import valnorel.getStoragePaths
import valnorel.isAudioRecording

class CallRecordingPreference : BaseAppCompatActivity(), RecordingDeleteDialog.Listener, CallRecordingsAdapter.Listener {

    private val app = ValnorelApp.getInstance()
    /**
     * Resolved when the activity object is constructed, before onCreate, so the path stays fixed
     * for the activity's lifetime.
     */
    private val recordingsDir = File(getStoragePaths().getCallRecordingsPath())

    /**
     * Replaced with a new instance on every successful listing. It is never set if the first
     * listing fails, which is why readers check isInitialized.
     */
    private lateinit var recordingsAdapter: CallRecordingsAdapter
    /**
     * Controls whether share and delete appear in the menu; it is reset to false on every reload.
     */
    private var selectionMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.call_recording)

        // Runs before updateAdapterSelectAll so that an adapter exists to configure, unless the
        // directory could not be listed.
        loadRecordings()

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar should have provided an action bar; a null one fails right away
        // here.
        ActionBarHelper.initActionBar(supportActionBar ?: throw NullPointerException(), this)
        tintOverflowIcon()

        if (CallFeatures.isScopedStorage()) {
            requestStoragePermission()
        }

        updateAdapterSelectAll()

        showHelpSnackbar()
    }

    private fun updateAdapterSelectAll() {
        // With no adapter (for example an unreadable directory on first load) there is nothing to
        // configure.
        if (!::recordingsAdapter.isInitialized) {
            return
        }

        if (!CallFeatures.isScopedStorage()) {
            recordingsAdapter.setSelectionEnabled(false)
        } else {
            recordingsAdapter.setSelectionEnabled(true)
        }
    }

    private fun showHelpSnackbar() {
        // An indefinite snackbar stays visible until it is dismissed or its help action is tapped.
        SnackbarFactory.make(
            findViewById<CustomToolbar>(R.id.my_toolbar),
            R.string.call_recordings_snackbar_help_message,
            Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.call_recordings_snackbar_help_action_title) {
            openHelpActivity()
        }.show()
    }

    private fun openHelpActivity() {
        val recordingInformationIntent = Intent(this, RecordingsHelpActivity::class.java)
        startActivity(recordingInformationIntent)
    }

    private fun requestStoragePermission() {
        KeyboardUtils.requestStorage(this)
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the scoped-storage selection setting every time the activity comes back to
        // the foreground.
        updateAdapterSelectAll()
    }

    override fun onRecordingsChanged() {
        // The reload builds a fresh adapter with selection cleared, so the menu is invalidated to
        // drop share and delete.
        loadRecordings()
        invalidateOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        menu.add("Overflow")
        // The menu is rebuilt from scratch on each preparation, so its items always match the
        // current adapter and selectionMode.
        menu.clear()

        // The order argument puts recording actions first (0), settings next (3) and help last
        // (4).
        menu.add(0, MENU_HELP, 4, getString(R.string.menu_help))
        if (SettingsMenu.isSettingsAvailable(this)) {
            menu.add(0, MENU_SETTINGS, 3, getString(R.string.config_label_settings))
        }
        // Recording actions need at least one listed item, and an uninitialized adapter counts as
        // empty.
        if (::recordingsAdapter.isInitialized && recordingsAdapter.itemCount != 0) {
            // Select-all is offered where the adapter allows selection (see updateAdapterSelectAll).
            if (CallFeatures.isScopedStorage()) {
                menu.add(0, MENU_SELECT_ALL, 0, getString(R.string.recordings_menu_select_all))
            }
            if (selectionMode) {
                menu.add(0, MENU_SHARE, 0, getString(R.string.recordings_menu_share))
                menu.add(0, MENU_DELETE, 0, getString(R.string.recordings_menu_delete))
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            MENU_SELECT_ALL -> {
                recordingsAdapter.selectAll()
                // Sets selectionMode directly, so share and delete appear the next time the menu
                // is prepared.
                selectionMode = true
                return true
            }
            MENU_SHARE -> {
                shareRecordings(recordingsAdapter.getSelectedFileNames())
                return true
            }
            MENU_DELETE -> {
                showDeleteDialog(recordingsAdapter.getSelectedFileNames())
                return true
            }
            // Opens help and then falls through to the superclass result, unlike the other handled
            // items.
            MENU_HELP -> openHelpActivity()
            MENU_SETTINGS -> {
                return if (SettingsMenu.isSettingsAvailable(this)) {
                    // Opens settings for a result using request code 107.
                    SettingsNavigator.openSettingsForResult(this, 107)
                    true
                } else {
                    false
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadRecordings() {
        selectionMode = false
        // A null listing means the directory is missing or unreadable. In that case only the error
        // hint is shown, and any existing adapter is left in place.
        if (recordingsDir.listFiles() != null) {
            val files = recordingsDir.listFiles() ?: emptyArray<File>()
            // An empty directory shows the HTML hint and hides the list. It still installs an
            // empty adapter, so the menu checks see zero items.
            if (files.isEmpty()) {
                findViewById<CustomTextView>(ResourceIds.IdValues.text_hint).visibility = View.VISIBLE
                val recordingListHint = resources.getString(R.string.no_call_records_hint)

                findViewById<CustomTextView>(ResourceIds.IdValues.text_hint).text = HtmlCompat.fromHtml(recordingListHint, HtmlCompat.FROM_HTML_MODE_LEGACY)
                findViewById<RecyclerView>(ResourceIds.IdValues.recordedCallsRecyclerView).visibility = View.GONE
                setupAdapter(emptyList(), true)
            } else {
                findViewById<CustomTextView>(ResourceIds.IdValues.text_hint).visibility = View.GONE
                findViewById<RecyclerView>(ResourceIds.IdValues.recordedCallsRecyclerView).visibility = View.VISIBLE
                val audioFiles = ArrayList<File>()
                for (index in files.indices) {
                    // Only files that pass isAudioRecording are kept. A directory holding, say,
                    // three non-audio files therefore shows an empty list, not the hint.
                    if (files[index].isAudioRecording()) {
                        audioFiles.add(files[index])
                    }
                }
                findViewById<RecyclerView>(ResourceIds.IdValues.recordedCallsRecyclerView).layoutManager = LinearLayoutManager(this)
                setupAdapter(audioFiles, true)
                findViewById<RecyclerView>(ResourceIds.IdValues.recordedCallsRecyclerView).adapter = recordingsAdapter
                findViewById<RecyclerView>(ResourceIds.IdValues.recordedCallsRecyclerView).setHasFixedSize(false)
            }
        } else {
            findViewById<CustomTextView>(ResourceIds.IdValues.text_hint).visibility = View.VISIBLE
            findViewById<CustomTextView>(ResourceIds.IdValues.text_hint).text = getString(R.string.error_msg_cannot_read_recordings_location)
        }
    }

    private fun setupAdapter(files: List<File>, forcedSelectionMode: Boolean) {
        // File names are sorted newest first before they reach the adapter. Item taps call
        // openRecordingFile and selection changes call setSelectionMode.
        recordingsAdapter = CallRecordingsAdapter(
            this,
            getFileNamesNewestFirst(files),
            { file -> openRecordingFile(file) },
            { selectionState -> this.setSelectionMode(selectionState) },
            forcedSelectionMode
        )
    }

    private fun setSelectionMode(selectionState: Boolean) {
        // A repeated "on" report while already in selection mode is ignored. Example:
        // selectionMode true with report true returns early, but report false clears the flag and
        // rebuilds the menu.
        if (selectionMode && selectionState) {
            return
        }
        selectionMode = selectionState
        invalidateOptionsMenu()
    }

    private fun openRecordingFile(file: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val filePath = File(recordingsDir.toString() + "/" + file)
        // A FileProvider URI together with FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the
        // file without access to its raw path.
        val fileUri =
            FileProvider.getUriForFile(this, "com.zoiperpremium.android.app.provider.file", filePath)
        intent.setDataAndType(fileUri, "audio/*")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Shows a toast if no installed app can play audio, so the activity does not crash.
            ToastHelper.showToast(R.string.no_app_to_handle_intent)
        }
    }

    private fun tintOverflowIcon() {
        val overflowDescription = getString(R.string.accessibility_overflow)
        val decor = window.decorView as ViewGroup
        // The overflow button can only be found after layout, so tinting is left to a global
        // layout listener.
        decor.viewTreeObserver.addOnGlobalLayoutListener(
            OverflowIconTinter(decor, overflowDescription)
        )
    }

    private fun showDeleteDialog(filesToDelete: List<String>) {
        // Passes this activity as the dialog's listener so that deletions can report back.
        val recordingDeleteDialog = RecordingDeleteDialog(filesToDelete, recordingsDir, this)
        recordingDeleteDialog.infoContainer
            .setTitle(getString(R.string.delete_recorded_file))
            .setNegativeButtonText(getString(R.string.button_cancel))
        recordingDeleteDialog.show(supportFragmentManager)
    }

    private fun shareRecordings(filesToShare: List<String>) {
        val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        sendIntent.type = "message/rfc822"

        sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.call_recording))

        val uris = ArrayList<Uri>()
        for (filename in filesToShare) {
            val file = File(recordingsDir, filename)
            // One missing or unreadable file aborts the whole share after a single toast, and
            // nothing is sent for the rest of the selection.
            if (!file.exists() || !file.canRead()) {
                Toast.makeText(app.applicationContext, R.string.attachment_error, Toast.LENGTH_SHORT).show()
                return
            }
            uris.add(
                FileProvider.getUriForFile(this, "com.zoiperpremium.android.app.provider.file", file)
            )
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            // The chooser lets the user pick the sending app; if none can handle it, a toast is
            // shown.
            startActivity(Intent.createChooser(sendIntent, "Send mail..."))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(app.applicationContext, R.string.no_email_client, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStorageAccessChanged() {
        // A change in storage access issues the storage request again.
        requestStoragePermission()
    }

    companion object {
        /**
         * Item IDs matched in onOptionsItemSelected; menu order is passed separately in
         * onPrepareOptionsMenu.
         */
        const val MENU_SELECT_ALL = 0
        const val MENU_SHARE = 1
        const val MENU_DELETE = 2
        const val MENU_SETTINGS = 3
        const val MENU_HELP = 4
    }
}
