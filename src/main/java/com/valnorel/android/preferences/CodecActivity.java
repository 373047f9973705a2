/*
 * Shows an ordered list of audio or video codecs that the user can switch on and off and drag into
 * a new order. The launch intent decides the rest: "codec_type" picks audio or video, a parcelled
 * entry list or "account_id" picks the source, and "account_type" can narrow audio codecs to the
 * IAX set. Each checkbox click or drop calls finishWithResult(false). Once hasChanges sees a
 * change, that call either places the new list in the result intent for an account or saves the
 * global order through saveCodecOrder. The itemClicked and itemMoved flags feed hasChanges and
 * survive recreation.
 */
package com.valnorel.android.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.valnorel.android.context.database.model.ParcelEntry;
import com.valnorel.android.ui.BaseAppCompatActivity;
import com.valnorel.android.ui.TouchListView;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.List;

import valnorel.KeyboardUtils;
import valnorel.Logger;
import valnorel.ActionBarHelper;
import valnorel.CodecItem;
import valnorel.AccountException;
import valnorel.ProtocolType;
import valnorel.AppDatabase;
import valnorel.AccountCodecs;
import valnorel.LocalCodecs;
import valnorel.AccountCodec;
import valnorel.DebugFlags;
import valnorel.SettingsMenu;
import valnorel.PhoneUtils;
import valnorel.VoipContext;

public class CodecActivity extends BaseAppCompatActivity {

  /**
   * Keys of codecs that, when disabled and an upgrade is available, send a tap on their name to
   * the upgrade flow; they are compared against CodecItem.codecKey.
   */
  private static List<String> premiumCodecs = new ArrayList<String>() {{
    add("CODEC_OPUS_WIDE");
    add("CODEC_G722");
    add("CODEC_G726");
    add("CODEC_SPEEX_WIDE");
    add("CODEC_SPEEX_ULTRA");
    add("CODEC_OPUS_NARROW");
    add("CODEC_OPUS_SUPER");
    add("CODEC_OPUS_FULL");
  }};

  /**
   * getView treats these the same way as premiumCodecs, and both lists are checked only when an
   * upgrade is available.
   */
  private static List<String> restrictedCodecs = new ArrayList<String>() {{
    add("CODEC_G729");
    add("CODEC_H264");
  }};

  /**
   * Whitelist for IAX accounts: filterIaxCodecs keeps only the audio codecs whose key appears
   * here.
   */
  private static List<String> iaxCodecs = new ArrayList<String>() {{
    add("CODEC_PCMU");
    add("CODEC_GSM");
    add("CODEC_PCMA");
    add("CODEC_G722");
    add("CODEC_G729");
    add("CODEC_SPEEX_NARROW");
    add("CODEC_SPEEX_WIDE");
    add("CODEC_G726");
    add("CODEC_OPUS_NARROW");
    add("CODEC_OPUS_WIDE");
    add("CODEC_OPUS_SUPER");
    add("CODEC_OPUS_FULL");
  }};

  private CodecEntryAdapter codecAdapter;

  /**
   * Codecs left out by filterIaxCodecs; finishWithResult appends them after the visible rows so
   * the account result still carries them.
   */
  private List<CodecItem> hiddenCodecs = new ArrayList<CodecItem>();

  private AppDatabase dataStore;

  /**
   * Set when the user toggles a codec; hasChanges counts it only if some codec ends up both
   * enabled and active.
   */
  private boolean itemClicked = false;

  /**
   * Set by any drag and drop, and counts as a change on its own.
   */
  private boolean itemMoved = false;

  public TouchListView.DropListener dropListener = new TouchListView.DropListener() {

    @Override
    public void onDrop(int from, int to) {

      // Moves the dragged entry by removing it and reinserting it at the drop index; for example,
      // dropping row 0 at 2 in [A, B, C] gives [B, C, A].
      AccountCodec item = (AccountCodec) codecAdapter.getItem(from);
      codecAdapter.remove(item);
      codecAdapter.insert(item, to);

      itemMoved = true;

      // Applies the new order at once without closing the screen; finishWithResult decides whether
      // that means a result intent or a database save.
      finishWithResult(false);
    }
  };

  /**
   * Set when the upgrade flow is launched from a locked codec, so that onResume reloads the list
   * when the user returns.
   */
  private boolean needsRefresh = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.codec_list);

    // Get data store instance
    dataStore = AppDatabase.getInstance();

    TouchListView codecListView =
        findViewById(R.id.codec_list);

    Intent intent = getIntent();
    List<CodecItem> list;

    if (intent == null) {
      finish();
    }

    Toolbar toolbar =
        findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    ActionBar ab = getSupportActionBar();
    if (null != ab) {
      ActionBarHelper.initActionBar(ab, this);
    }

    // check for configuration type request audio/video codecs
    String codecType = null;
    if (intent != null) {
      codecType = intent.getStringExtra("codec_type");
    }

    // in case of an internal error
    if (codecType == null) {
      // the correct/errorless behaviour would be for this to never
      // occur
      finish();
      return;
    }

    //        Set title
    if (codecType.equals("audio_codec")) {
      this.setTitle(getString(R.string.pref_title_audio_codec_settings));
    }
    else if (codecType.equals("video_codec")) {
      this.setTitle(getString(R.string.pref_title_video_codec_settings));
    }

    // Both codec types use the same adapter class; only the loader that fills it differs.
    if (codecType.equals("audio_codec")) {
      list = loadAudioCodecs(intent);
      codecAdapter = new CodecEntryAdapter(getApplicationContext(), R.layout.codec_list_item, R.id.codecItemNameId, list);
      codecListView.setAdapter(codecAdapter);
    }

    if (codecType.equals("video_codec")) {
      list = loadVideoCodecs(intent);
      codecAdapter = new CodecEntryAdapter(getApplicationContext(), R.layout.codec_list_item, R.id.codecItemNameId, list);
      codecListView.setAdapter(codecAdapter);
    }

    codecListView.setDropListener(dropListener);

    if (DebugFlags.isDebugEnabled()) {
      Logger.log("CodecActivity", "onCreate");
    }

    // Restores the change flags, so a recreation after a click or drag still reports the change
    // when the user leaves.
    if (savedInstanceState != null) {
      itemMoved = savedInstanceState.getBoolean("is_item_moved");
      itemClicked = savedInstanceState.getBoolean("is_item_clicked");
    }

  }

  @Override
  public void onBackPressed() {
    // Back goes through finishWithResult(true), so any pending account changes are attached to the
    // result before the screen closes.
    finishWithResult(true);
  }

  @Override
  public void onResume() {
    super.onResume();

    if (DebugFlags.isDebugEnabled()) {
      Logger.log("CodecActivity", "onResume");
      Logger.log("CodecActivity", "Should update the view: " + this.needsRefresh);
    }

    // Reloads from the same launch intent and replaces the adapter contents in place, so codecs
    // unlocked by an upgrade show up; the flag is then cleared, so the reload runs once per
    // upgrade visit.
    if (this.needsRefresh) {
      Intent intent = getIntent();
      if (intent != null && intent.hasExtra("codec_type")) {

        String codecType = intent.getStringExtra("codec_type");

        List<CodecItem> list = null;

        if (codecType.equals("audio_codec")) {
          list = loadAudioCodecs(intent);
        }

        if (codecType.equals("video_codec")) {
          list = loadVideoCodecs(intent);
        }

        if (list != null) {
          codecAdapter.clear();
          codecAdapter.addAll(list);
          codecAdapter.notifyDataSetChanged();
        }
      }
      this.needsRefresh = false;
    }

  }

  /**
   * Writes each row's position into the global codec table as a 1-based order (row 0 gets order
   * 1), then rebuilds the VoIP context's codecs so the new order takes effect. A failed row update
   * is only logged, and the loop goes on.
   */
  public void saveCodecOrder() {

    int nrCodecs = codecAdapter.getCount();

    for (int i = 0; i < nrCodecs; i++) {

      CodecItem item = codecAdapter.getItem(i);

      if (item != null) {

        item.order = i + 1;

        boolean ok = dataStore.updateCodec((AccountCodec) item, "general_codec", "codec_id");
        if (ok == false) {
          Logger.log("CodecActivity", "Cannot update codec!");
        }

      }
    }

    // update codecs

    VoipContext voipContext = VoipContext.getInstance();

    // resetCodecs runs before initCodecs, and the finally block closes the activity whether or not
    // reinitialising throws.
    try {
      voipContext.resetCodecs();
      voipContext.initCodecs();
    }
    catch (AccountException e) {
      PhoneUtils.handleException("CodecActivity", e);
    }
    finally {
      finish();
    }

  }

  /**
   * Returns true if there is a changed item in the list
   */
  public boolean hasChanges() {

    int nrCodecs = codecAdapter.getCount();

    boolean hasChanges = false;

    for (int i = 0; i < nrCodecs; i++) {

      CodecItem item = codecAdapter.getItem(i);
      if (item != null) {
        boolean isEnabledAnyActive = item.isActive && item.isEnabled;
        hasChanges |= isEnabledAnyActive;
      }
    }

    // A toggle counts only if at least one codec is both enabled and active, while a move always
    // counts. For example, itemClicked true with every codec inactive gives false, and itemMoved
    // true gives true whatever the codecs hold.
    hasChanges = (itemClicked & hasChanges) | itemMoved;

    return hasChanges;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finishWithResult(true);
        return false;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Binds each AccountCodec row: the checkbox shows isActive, the text shows the name, and a
   * disabled codec gets a lock icon instead of a checkbox.
   */
  public class CodecEntryAdapter extends ArrayAdapter<CodecItem> {

    public CodecEntryAdapter(Context context, int resource, int textViewResourceId, List<CodecItem> items) {
      super(context, resource, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View row = inflater.inflate(R.layout.codec_list_item, parent, false);

      final AccountCodec codecItem = (AccountCodec) getItem(position);
      final CheckBox checkboxView = row.findViewById(R.id.codecItemIsActiveId);
      final TextView textView = row.findViewById(R.id.codecItemNameId);
      final ImageView lockImage = row.findViewById(R.id.codec_lock);

      if (null != codecItem) {

          if (codecItem.isActive) {
              checkboxView.setChecked(true);
            } else {
              checkboxView.setChecked(false);
          }

        textView.setText(codecItem.name);
        // Toggling writes the new state straight into the shared item, so the adapter and
        // hasChanges see it without a separate save step.
        checkboxView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              codecItem.isActive = checkboxView.isChecked();
              itemClicked = true;
            finishWithResult(false);
          }
        });

        // Tapping the name also toggles the checkbox, but only for enabled codecs.
        textView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (codecItem.isEnabled) {
                checkboxView.setChecked(!checkboxView.isChecked());
                codecItem.isActive = checkboxView.isChecked();
                itemClicked = true;
                finishWithResult(false);
            }
          }
        });

        if (DebugFlags.isVerboseEnabled()) {
          Logger.log("CodecActivity", "getView - entry = " + codecItem + "; isEnabled = " + codecItem.isEnabled
                  + "; isActive = " + codecItem.isActive);
        }

        if (codecItem.isEnabled) {
          lockImage.setVisibility(View.GONE);
        }
        else {
          // A disabled codec hides its checkbox, so the name is its only tap target, and the
          // branch below may replace the name's listener.
          lockImage.setVisibility(View.VISIBLE);
          checkboxView.setVisibility(View.GONE);

          // With an upgrade available, premium and restricted codecs open the upgrade flow. Any
          // other disabled codec keeps the name listener set above, which does nothing because
          // isEnabled is false. Without an upgrade, every disabled codec shows a "feature not
          // available" toast.
          if (SettingsMenu.isUpgradeAvailable()) {
            if (premiumCodecs.contains(codecItem.codecKey)) {
              textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  KeyboardUtils.launchUpgrade(CodecActivity.this);
                  // Marks the list for reload in onResume, since the upgrade may enable this
                  // codec.
                  needsRefresh = true;
                }
              });
            }
            if (restrictedCodecs.contains(codecItem.codecKey)) {
              textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  KeyboardUtils.launchUpgrade(CodecActivity.this);
                  needsRefresh = true;
                }
              });
            }
          }
          else {
            textView.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                String message = getString(R.string.feature_not_available);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
              }
            });
          }

        }
      }

      return (row);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (DebugFlags.isDebugEnabled()) {
      Logger.log("CodecActivity", "onDestroy");
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
      // Keeps the change flags across recreation; onCreate reads them back.
      outState.putBoolean("is_item_clicked", this.itemClicked);
      outState.putBoolean("is_item_moved", this.itemMoved);

    super.onSaveInstanceState(outState);
  }

  /**
   * Picks the source in this order: a list passed in by the caller, then the account's codecs from
   * the database, then the global audio codecs. An "account_id" extra that is not an int reads as
   * -1.
   */
  private List<CodecItem> loadAudioCodecs(Intent intent) {
    List<CodecItem> list;

    if (intent.hasExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList")) {
      ParcelEntry entryList = intent.getParcelableExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList");
      list = (List<CodecItem>) entryList.getEntries();
    }
    else if (intent.hasExtra("account_id")) {
      int accountId = intent.getIntExtra("account_id", -1);
      list = dataStore.getAccountAudioCodecs(accountId);
    }
    else {
      list = dataStore.getAudioCodecs();
    }

    // Only audio lists are narrowed for IAX accounts; loadVideoCodecs has no such step.
    if (intent.hasExtra("account_type")) {
      String accountType = intent.getStringExtra("account_type");
      if (accountType != null && accountType.equals(ProtocolType.PROTO_IAX.toString())) {
        list = filterIaxCodecs(list);
      }
    }

    return list;
  }

  /**
   * Uses the same source order as loadAudioCodecs, but for video codecs and without the IAX
   * filter.
   */
  private List<CodecItem> loadVideoCodecs(Intent intent) {
    List<CodecItem> list;

    if (intent.hasExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList")) {
      ParcelEntry entryList = intent.getParcelableExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList");
      list = (List<CodecItem>) entryList.getEntries();
    }
    else if (intent.hasExtra("account_id")) {
      int accountId = intent.getIntExtra("account_id", -1);
      list = dataStore.getAccountVideoCodecs(accountId);
    }
    else {
      list = dataStore.getVideoCodecs();
    }

    return list;
  }

  /**
   * Splits oldList into the codecs whose key is in iaxCodecs, returned in their original order,
   * and the rest, stored in hiddenCodecs after clearing it. For example, [PCMU, H264, GSM] returns
   * [PCMU, GSM] and hides [H264]. Because iaxCodecs repeats no key, each codec is added at most
   * once.
   */
  private List<CodecItem> filterIaxCodecs(List<CodecItem> oldList) {
    List<CodecItem> list = new ArrayList<CodecItem>();
    hiddenCodecs.clear();

    for (int i = 0; i < oldList.size(); i++) {
      CodecItem codecItem = oldList.get(i);

      for (int j = 0; j < iaxCodecs.size(); j++) {
        if (codecItem.codecKey.equals(iaxCodecs.get(j))) {
          list.add(codecItem);
        }
      }

      if (!list.contains(codecItem)) {
        hiddenCodecs.add(codecItem);
      }
    }
    return list;
  }

  /**
   * When hasChanges is false, this only finishes the activity if fullFinish is set. For an account
   * launch, it converts the adapter rows into entries numbered from 1 and stores them in the
   * launch intent as the result. Without "account_id", it saves globally through saveCodecOrder.
   */
  private void finishWithResult(boolean fullFinish) {

    if (hasChanges()) {

      Intent intent = getIntent();

      if (intent.hasExtra("account_id")) {

        // return the list to the caller in the result intent
        ParcelEntry listEntry = new ParcelEntry();

        // Audio rows become AccountCodecEntry objects and video rows become LocalCodecEntry
        // objects.
        boolean isAudio = (intent.getStringExtra("codec_type")).equals("audio_codec");
        if (isAudio) {

          int numItems = codecAdapter.getCount();
          for (int i = 0; i < numItems; i++) {
            CodecItem item = codecAdapter.getItem(i);
            if (item != null) {
              AccountCodecs.AccountCodecEntry res = CodecActivity.this.toAccountCodecEntry(item);
              res.order = i + 1;
              listEntry.addEntry(res);
            }

          }

          if (intent.hasExtra("account_type")) {
            String accountType = intent.getStringExtra("account_type");
            if (accountType != null && accountType.equals(ProtocolType.PROTO_IAX.toString())) {
              // Hidden IAX codecs follow the visible rows and are marked inactive; with 5 visible
              // rows numbered 1 to 5 and 2 hidden codecs, the hidden ones get orders 6 and 7.
              numItems = numItems + 1;
              for (int i = 0; i < hiddenCodecs.size(); i++) {

                AccountCodecs.AccountCodecEntry res = CodecActivity.this.toAccountCodecEntry(hiddenCodecs.get(i));
                res.order = numItems;
                res.isActive = false;
                listEntry.addEntry(res);
                numItems++;
              }
            }
          }
        }
        else {

          int numItems = codecAdapter.getCount();

          for (int i = 0; i < numItems; i++) {

            CodecItem item = codecAdapter.getItem(i);

            if (item != null) {

              LocalCodecs.LocalCodecEntry res = CodecActivity.this.toLocalCodecEntry(item);
              res.order = i + 1;

              listEntry.addEntry(res);

            }

          }

        }

        // Uses the key that loadAudioCodecs and loadVideoCodecs read, and setResult returns the
        // modified launch intent itself.
        intent.putExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList", listEntry);
        setResult(RESULT_OK, intent);

        // finish activity only when asked
        if (fullFinish) {
          finish();
        }

      }
      else {
        // global codecs => save and update
        saveCodecOrder();
      }

    }

    else {
      if (fullFinish) {
        finish();
      }

    }
  }

  /**
   * Copies every field of a codec into a new account codec table entry; the caller then overwrites
   * order with the row position.
   */
  private AccountCodecs.AccountCodecEntry toAccountCodecEntry(CodecItem codec) {

    AccountCodecs accountCodecsTable = new AccountCodecs();
    AccountCodecs.AccountCodecEntry res = accountCodecsTable.new AccountCodecEntry();

    res.accountId = codec.accountId;
    res.entryId = codec.entryId;
    res.codecId = codec.codecId;
    res.codecKey = codec.codecKey;
    res.isActive = codec.isActive;
    res.isEnabled = codec.isEnabled;
    res.name = codec.name;
    res.order = codec.order;

    return res;
  }

  /**
   * Does the same field copy as toAccountCodecEntry, into a local codec table entry used for video
   * lists.
   */
  private LocalCodecs.LocalCodecEntry toLocalCodecEntry(CodecItem codec) {
    LocalCodecs localCodecsTable = new LocalCodecs();
    LocalCodecs.LocalCodecEntry res = localCodecsTable.new LocalCodecEntry();

    res.accountId = codec.accountId;
    res.entryId = codec.entryId;
    res.codecId = codec.codecId;
    res.codecKey = codec.codecKey;
    res.isActive = codec.isActive;
    res.isEnabled = codec.isEnabled;
    res.name = codec.name;
    res.order = codec.order;

    return res;
  }

}
