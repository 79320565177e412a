/*
 * Builds one issue of items to people. People and items come from the launching bundle, saved
 * state, the picker screens, camera and Honeywell barcode scans, and NFC tags, and all of them
 * pass through addUser and addItem, which drop duplicates and unknown ids. refreshTable redraws
 * everything from mUsers and mItems, creating an IssueLine per person and item on demand in
 * mLines, and the row spinners and quantity fields write straight into those shared lines.
 * commitIssue checks every line not yet done and builds one IssueRequest for each; IssueItemTask
 * posts them one after another, and handleIssueResults marks successes done, merges returned user
 * data, starts a sync and either finishes or redraws so a retry sends only what failed. NFC
 * foreground dispatch and the Honeywell receiver run only between onResume and onPause.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.RequestBuilder;
import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.barcodereader.HoneywellScanner;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.NfcTag;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.SportSeason;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for issuing items to people. People are picked or scanned, items are picked, scanned or
 * read from NFC, and every person gets every item: a quantity (and a size for sized items, a sub
 * item for serialized items) is chosen per person and item. Issue sends one transfer per person and
 * item, and each person is reloaded from the reply.
 */
@SuppressWarnings("SameParameterValue FieldCanBeLocal")
public class IssueItemActivity extends BaseActivity
implements HoneywellScanner.BarcodeLookupTask.OnTaskComplete
{
  /**
   * Extras read by parseBundle: BUNDLE_USERS holds user cloud ids, BUNDLE_ITEM_DATA holds
   * BundledItem JSON strings, and BUNDLE_ORIGIN_LOC is the one origin location given to every
   * bundled item.
   */
  public static final String BUNDLE_USERS = "com.telmevio.maroonnova.Users";
  public static final String BUNDLE_ITEM_DATA = "com.telmevio.maroonnova.Items";
  public static final String BUNDLE_ORIGIN_LOC = "com.telmevio.maroonnova.OriginLoc";

  /**
   * LOC_MAIN is the fallback origin wherever none is given or the given one is empty; DEST_LOC
   * goes out as destLoc on every request.
   */
  private static final String LOC_MAIN = "main";
  private static final String DEST_LOC = "pri";

  /**
   * Keys used by onSaveInstanceState and restoreState; the STATE_ITEMS and STATE_ITEM_LOCS arrays
   * are parallel, so entry i of one belongs to entry i of the other.
   */
  private static final String STATE_USERS = "issueUsers";
  private static final String STATE_ITEMS = "issueItems";
  private static final String STATE_ITEM_LOCS = "issueItemLocs";

  /**
   * Request codes that onActivityResult switches on to tell which screen returned.
   */
  private static final int RC_USER_ACTIVITY = 0;
  private static final int RC_ITEM_ACTIVITY = 1;
  private static final int RC_BARCODE_SCAN = 2;

  /**
   * Set first thing in onCreate; the listeners and lookup tasks use it both as the Context and as
   * the lookup callback.
   */
  private IssueItemActivity mContext;
  /**
   * Opened in onCreate before setupUI, because the season spinner is filled from it.
   */
  private DOA db;
  private Spinner mSeasonSpinner;
  private LinearLayout mItemContainer;
  private LinearLayout mListContainer;
  private EditText mCommentsInput;

  /**
   * Origin for items from the launching bundle; replaced only by a non-empty BUNDLE_ORIGIN_LOC.
   */
  private String mOriginLoc = LOC_MAIN;
  /**
   * Read from the launch extras under ReturnItemActivity's key, 0 when absent, and passed to
   * SyncService.startSync after at least one successful issue.
   */
  private long syncCompleteUID;

  // picked people and items; every person gets every item
  private final List<User> mUsers = new ArrayList<>();
  private final List<IssueEntry> mItems = new ArrayList<>();
  // quantity, size and sub item per person and item, keyed by lineKey
  private final Map<String, IssueLine> mLines = new HashMap<>();

  /**
   * NFC dispatch pieces built on the first onResume and reused afterwards; only the adapter is
   * fetched again on each resume.
   */
  private NfcAdapter mNfcAdapter;
  private PendingIntent mNfcPendingIntent;
  private IntentFilter[] mNfcIntentFilters;
  private String[][] mNfcTechLists;

  /**
   * Turns a Honeywell broadcast into a barcode and starts a lookup; because the activity is passed
   * as the callback, the result arrives in onBarcodeLookupComplete.
   */
  private BroadcastReceiver honeywellBarcodeDataReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String barcode = HoneywellScanner.processData(intent);
      new HoneywellScanner.BarcodeLookupTask(mContext, mContext).execute(new String[]{barcode});
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mContext = this;

    // Opened before setupUI, which already queries sports and seasons.
    db = new DOA(mContext);
    db.open();

    setupUI();

    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      // Read on every creation, including recreation, because it is not part of the saved state.
      syncCompleteUID = bundle.getLong(ReturnItemActivity.BUNDLE_ITEM_SYNC_UID, 0);
    }

    // After recreation the saved lists are used and the launch extras are skipped, so people and
    // items added after launch come back.
    if (savedInstanceState != null)
    {
      restoreState(savedInstanceState);
    } else
    {
      parseBundle(bundle);
    }

    // One redraw, whichever path filled the lists.
    refreshTable();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_issue_item, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    if (id == android.R.id.home)
    {
      // Leaves without sending anything.
      finish();
      return true;
    } else if (id == R.id.action_scan)
    {
      Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
      Bundle bundle = new Bundle();
      // Marks the scan as an issue scan; its people and items come back under RC_BARCODE_SCAN.
      bundle.putInt(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_ISSUE);
      intent.putExtras(bundle);
      startActivityForResult(intent, RC_BARCODE_SCAN);
      return true;
    } else if (id == R.id.action_issue)
    {
      commitIssue();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Only cloud ids are saved for people; restoreState reloads each from db, so anyone no longer
    // there is dropped.
    String[] users = new String[mUsers.size()];
    for (int i = 0; i < mUsers.size(); i++)
    {
      users[i] = mUsers.get(i).getCloudId();
    }

    // Items are saved as BundledItem JSON with their origins alongside. Nothing from mLines is
    // saved, so after recreation every line starts again at quantity 1 with the entry's own size
    // and sub item, and lines already issued lose their done flag.
    String[] items = new String[mItems.size()];
    String[] locs = new String[mItems.size()];
    for (int i = 0; i < mItems.size(); i++)
    {
      items[i] = mItems.get(i).toBundledItem().toString();
      locs[i] = mItems.get(i).origLoc;
    }

    outState.putStringArray(STATE_USERS, users);
    outState.putStringArray(STATE_ITEMS, items);
    outState.putStringArray(STATE_ITEM_LOCS, locs);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Both listeners are active only while resumed; onPause turns off each one.
    startNfcForground();
    HoneywellScanner.startScanner(this, honeywellBarcodeDataReceiver);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    stopNfcForground();
    HoneywellScanner.stopScanner(this, honeywellBarcodeDataReceiver);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled or empty result changes nothing and skips the redraw.
    if (resultCode != RESULT_OK || data == null || data.getExtras() == null)
    {
      return;
    }

    Bundle bundle = data.getExtras();

    switch (requestCode)
    {
      case RC_USER_ACTIVITY:
      {
        String[] users = bundle.getStringArray(SelectUsersActivity.RETURN_USER_LIST);
        if (users != null)
        {
          for (String userId : users)
          {
            addUser(userId);
          }
        }
        break;
      }

      case RC_ITEM_ACTIVITY:
      {
        String[] items = bundle.getStringArray(SelectItemsActivity.RES_ITEMS);
        // Every item from one SelectItemsActivity round shares the origin it returns, LOC_MAIN if
        // it returns none.
        String origLoc = bundle.getString(SelectItemsActivity.RES_ORIG_LOC, LOC_MAIN);
        if (items != null)
        {
          for (String itemId : items)
          {
            addItem(itemId, null, null, origLoc);
          }
        }
        break;
      }

      case RC_BARCODE_SCAN:
      {
        String[] userIds = bundle.getStringArray(BarcodeCaptureActivity.RETURN_BUNDLE_USER_IDS);
        if (userIds != null)
        {
          for (String userId : userIds)
          {
            addUser(userId);
          }
        }

        // One scan may return people and items together; scanned items always come from LOC_MAIN,
        // with the size or sub item the scan carried, or null.
        for (BarcodeCaptureActivity.ScannedItem i : BarcodeCaptureActivity.getItemResult(bundle))
        {
          addItem(i.getItemId(), i.getSizeId(null), i.getSubId(null), LOC_MAIN);
        }
        break;
      }
    } //end switch

    // A single redraw after all adds from any branch.
    refreshTable();
  }

  private void setupUI()
  {
    setContentView(R.layout.activity_issue_item);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar ab = getSupportActionBar();
    if (ab != null)
    {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeAsUpIndicator(R.drawable.ic_close);
      ab.setTitle("Issue");
    }

    /*
     * Season spinner: the season the items are issued for. "None" (id 0) sends no season.
     */
    mSeasonSpinner = findViewById(R.id.season_spinner);

    // Only non-archived seasons of the current sport are offered; with none, the spinner and its
    // label are hidden and getSelectedSeasonId returns 0.
    List<JSONObject> lsJson = new ArrayList<>();
    Sport sport = db.getSport(Util.getCurrentSport(mContext));
    if (sport != null)
    {
      for (SportSeason s : sport.getSeasons())
      {
        if (!s.isArchived())
        {
          lsJson.add(s.toJSON());
        }
      }
    }

    if (lsJson.isEmpty())
    {
      findViewById(R.id.season_spinner_label).setVisibility(View.GONE);
      mSeasonSpinner.setVisibility(View.GONE);
    } else
    {
      SportSeason none = new SportSeason();
      none.setId(0);
      none.setName("None");
      // Put at index 0, so it stays selected unless the current season is found below.
      lsJson.add(0, none.toJSON());

      JsonAdapter adapter = new JsonAdapter(mContext, android.R.layout.simple_list_item_1, lsJson, "dn");
      mSeasonSpinner.setAdapter(adapter);

      SportSeason current = Util.getCurrentSeason(db, Util.getCurrentSport(mContext));
      if (current != null)
      {
        // Matched by display name; a name not in the list leaves "None" selected.
        int idx = adapter.getDisplayItemIndex(current.getName());
        if (idx >= 0)
        {
          mSeasonSpinner.setSelection(idx);
        }
      }
    }

    mItemContainer = findViewById(R.id.item_list_container);
    mListContainer = findViewById(R.id.list_container);
    mCommentsInput = findViewById(R.id.comments_input);

    Button btnUsers = findViewById(R.id.add_user_button);
    btnUsers.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(mContext, SelectUsersActivity.class);
        // Multi select; the chosen ids come back as RETURN_USER_LIST under RC_USER_ACTIVITY.
        intent.putExtra(SelectUsersActivity.ARG_MULTI_SELECT, true);
        startActivityForResult(intent, RC_USER_ACTIVITY);
      }
    });

    Button btnItems = findViewById(R.id.add_item_button);
    btnItems.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivityForResult(new Intent(mContext, SelectItemsActivity.class), RC_ITEM_ACTIVITY);
      }
    });
  } //end of setupUI

  private void parseBundle(Bundle bundle)
  {
    if (bundle == null)
    {
      return;
    }

    // Must be set before the items loop, since every bundled item is added with mOriginLoc.
    String origLoc = bundle.getString(BUNDLE_ORIGIN_LOC);
    if (!TextUtils.isEmpty(origLoc))
    {
      mOriginLoc = origLoc;
    }

    String[] users = bundle.getStringArray(BUNDLE_USERS);
    if (users != null)
    {
      for (String userId : users)
      {
        addUser(userId);
      }
    }

    String[] items = bundle.getStringArray(BUNDLE_ITEM_DATA);
    if (items != null)
    {
      for (String itemData : items)
      {
        // A bundled size or sub id survives only if the item's type uses it, as addItem decides.
        BundledItem bi = new BundledItem(itemData);
        addItem(bi.getItemId(), bi.getSizeId(), bi.getSubId(), mOriginLoc);
      }
    }
  } //end of parseBundle

  private void restoreState(Bundle state)
  {
    String[] users = state.getStringArray(STATE_USERS);
    if (users != null)
    {
      for (String userId : users)
      {
        addUser(userId);
      }
    }

    String[] items = state.getStringArray(STATE_ITEMS);
    String[] locs = state.getStringArray(STATE_ITEM_LOCS);
    if (items != null)
    {
      for (int i = 0; i < items.length; i++)
      {
        BundledItem bi = new BundledItem(items[i]);
        // If locs is missing or shorter than items, the extra items fall back to LOC_MAIN.
        String loc = (locs != null && i < locs.length) ? locs[i] : LOC_MAIN;
        addItem(bi.getItemId(), bi.getSizeId(), bi.getSubId(), loc);
      }
    }
  } //end of restoreState

  /**
   * Adds a person by cloud id, skipping empty ids, ids already picked and ids not in db; an
   * unknown id is only logged, with no toast. Pick order is kept, and it is the order of rows on
   * screen and of requests sent.
   */
  private void addUser(String id)
  {
    if (TextUtils.isEmpty(id))
    {
      return;
    }

    for (User u : mUsers)
    {
      if (id.equals(u.getCloudId()))
      {
        return; //already picked
      }
    }

    User u = db.getUserById(id);
    if (u == null)
    {
      Log(4, "User not found.");
      return;
    }

    mUsers.add(u);
  } //end of addUser

  /**
   * Adds an item entry, showing a toast when the id is not in db. Entries are told apart by key(),
   * which includes size and sub id, so item A picked with sizes S and M gives two entries with
   * keys "A|S|" and "A|M|", while A picked twice without a size stays one entry "A||".
   */
  private void addItem(String itemId, String sizeId, String subId, String origLoc)
  {
    if (TextUtils.isEmpty(itemId))
    {
      return;
    }

    Item item = db.getItemById(itemId);
    if (item == null)
    {
      Toast.makeText(mContext, "Item not found.", Toast.LENGTH_SHORT).show();
      return;
    }

    IssueEntry entry = new IssueEntry();
    entry.itemId = itemId;
    entry.type = item.getType();
    // Empty or null origin becomes LOC_MAIN.
    entry.origLoc = TextUtils.isEmpty(origLoc) ? LOC_MAIN : origLoc;
    // a size only matters for sized items and a sub item only for serialized items
    entry.sizeId = (entry.type == 2 && !TextUtils.isEmpty(sizeId)) ? sizeId : null;
    entry.subId = (entry.type == 3 && !TextUtils.isEmpty(subId)) ? subId : null;

    // Deduplication runs after size and sub id are cleared for types that don't use them, so a
    // type 1 item scanned with a size still matches the same item picked without one: both keys
    // are "A||".
    for (IssueEntry e : mItems)
    {
      if (e.key().equals(entry.key()))
      {
        return; //already picked
      }
    }

    mItems.add(entry);
  } //end of addItem

  /**
   * Person cloud id joined to the entry key, e.g. "u1|A|S|", so each person has a separate line
   * for each entry.
   */
  private String lineKey(User u, IssueEntry e)
  {
    return u.getCloudId() + "|" + e.key();
  }

  /**
   * Created the first time refreshTable or commitIssue asks, starting at quantity 1 with the
   * entry's size and sub item. The same IssueLine object is held by the row listeners and by the
   * IssueRequest, so edits reach the request and handleIssueResults can mark it done without
   * copying.
   */
  private IssueLine getLine(User u, IssueEntry e)
  {
    String key = lineKey(u, e);
    IssueLine line = mLines.get(key);
    if (line == null)
    {
      line = new IssueLine();
      line.qty = 1;
      line.sizeId = e.sizeId;
      line.subId = e.subId;
      mLines.put(key, line);
    }
    return line;
  }

  /**
   * Gives 0 when the spinner is hidden or missing, nothing is selected, or the selection cannot be
   * read as a SportSeason; the "None" entry also gives 0, its id. IssueRequest.toJSON leaves out
   * seasonId for 0.
   */
  private int getSelectedSeasonId()
  {
    if (mSeasonSpinner == null || mSeasonSpinner.getVisibility() != View.VISIBLE)
    {
      return 0;
    }

    try
    {
      Object o = mSeasonSpinner.getSelectedItem();
      if (o != null)
      {
        return new SportSeason((JSONObject)o).getId();
      }
    } catch (JSONException | ClassCastException e)
    {
      //no op
    }

    return 0;
  }

  //region list
  private void refreshTable()
  {
    // Rebuilds both lists from nothing on each call; views are not reused, so each call reloads
    // items from db and attaches new listeners to the same IssueLine objects.
    LayoutInflater inflater = getLayoutInflater();

    /*
     * picked items
     */
    mItemContainer.removeAllViews();
    for (final IssueEntry e : mItems)
    {
      Item item = db.getItemById(e.itemId);
      View row = inflater.inflate(R.layout.issue_item_row, mItemContainer, false);

      TextView txName = row.findViewById(R.id.name);
      TextView txSize = row.findViewById(R.id.size);
      TextView txQty = row.findViewById(R.id.qty);

      String name = itemLabel(item, e.subId);
      // Items taken from the "rcy" origin get the recycle bin label.
      if ("rcy".equals(e.origLoc))
      {
        name = name + " (Recycle Bin)";
      }
      txName.setText(name);
      // The item row shows the size the entry was picked with, not a per-person choice, and no
      // quantity, since quantities are per person.
      txSize.setText(item != null && e.sizeId != null ? nullToEmpty(db.getSizeName(item.getSizeChartId(), e.sizeId)) : "");
      txQty.setText("");

      mItemContainer.addView(row);
    }
    findViewById(R.id.no_item_message).setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);

    /*
     * people, each with a line per picked item
     */
    mListContainer.removeAllViews();
    for (User u : mUsers)
    {
      View userRow = inflater.inflate(R.layout.issue_user_row, mListContainer, false);

      ImageView imgView = userRow.findViewById(R.id.image);
      TextView txName = userRow.findViewById(R.id.name);
      LinearLayout container = userRow.findViewById(R.id.item_container);

      txName.setText(u.getFullName());

      String uimage = u.getImageName();
      // With no image name the view is gone so the row closes up; otherwise the image is loaded
      // cropped to a circle.
      if (TextUtils.isEmpty(uimage))
      {
        imgView.setVisibility(View.GONE);
      } else
      {
        imgView.setVisibility(View.VISIBLE);
        RequestBuilder rb = ImageHelper.loadImage(this, uimage);
        ((RequestBuilder)rb.circleCrop()).into(imgView);
      }

      // One line row for each item under each person, so 3 people and 2 items give 6 line rows.
      container.removeAllViews();
      for (IssueEntry e : mItems)
      {
        container.addView(createLineRow(inflater, container, u, e));
      }

      mListContainer.addView(userRow);
    }
    findViewById(R.id.no_user_message).setVisibility(mUsers.isEmpty() ? View.VISIBLE : View.GONE);
  } //end of refreshTable

  /**
   * Builds the row for one person's line and wires its editors to the shared IssueLine. The type
   * is read from db here, with 0 when the item is missing.
   */
  private View createLineRow(LayoutInflater inflater, LinearLayout parent, User u, IssueEntry e)
  {
    final IssueLine line = getLine(u, e);
    final Item item = db.getItemById(e.itemId);
    final int type = item != null ? item.getType() : 0;

    View row = inflater.inflate(R.layout.issue_item_row, parent, false);

    TextView txName = row.findViewById(R.id.name);
    TextView txSize = row.findViewById(R.id.size);
    TextView txQty = row.findViewById(R.id.qty);
    Spinner spSize = row.findViewById(R.id.size_spinner);
    EditText etQty = row.findViewById(R.id.qty_input);

    String name = itemLabel(item, line.subId);
    // Done lines show as issued and return read-only below; commitIssue skips them.
    if (line.done)
    {
      name = name + " (Issued)";
    }
    txName.setText(name);

    txSize.setText(sizeLabel(item, line));
    txQty.setText(String.valueOf(line.qty));

    // Issued lines and items that failed to load get no editors.
    if (line.done || item == null)
    {
      return row;
    }

    // size for sized items, sub item for serialized items picked without one
    if (type == 2 || (type == 3 && e.subId == null))
    {
      final List<String> ids = new ArrayList<>();
      List<String> labels = new ArrayList<>();

      // Position 0 is a placeholder label paired with a null id, so ids and labels stay aligned
      // index for index, and choosing the placeholder clears the line's size or sub item.
      ids.add(null);
      if (type == 2)
      {
        labels.add("Size");
        for (ItemSize s : item.getSizeList())
        {
          if (s.isArchived())
          {
            continue;
          }
          ids.add(s.getId());
          // Prefers the size chart name from db, falling back to the size's own name.
          String sizeName = db.getSizeName(item.getSizeChartId(), s.getId());
          labels.add(TextUtils.isEmpty(sizeName) ? s.getName() : sizeName);
        }
      } else
      {
        labels.add("Sub Item");
        for (SubItem s : item.getSubItemList())
        {
          // Archived sub items and those already issued are not offered; each label is the
          // barcode, plus " - " and the size name when there is one.
          if (s.isArchived() || s.isIssued())
          {
            continue;
          }
          ids.add(s.getId());
          String sizeName = s.getSizeName();
          labels.add(TextUtils.isEmpty(sizeName) ? s.getBarcode() : s.getBarcode() + " - " + sizeName);
        }
      }

      ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, labels);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spSize.setAdapter(adapter);

      String current = type == 2 ? line.sizeId : line.subId;
      // indexOf gives -1 when the stored id is no longer offered, and Math.max turns that into 0,
      // the placeholder.
      int idx = current == null ? 0 : Math.max(0, ids.indexOf(current));
      spSize.setSelection(idx);

      spSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id)
        {
          // Positions outside the list map to null, the same as the placeholder.
          String value = pos >= 0 && pos < ids.size() ? ids.get(pos) : null;
          if (type == 2)
          {
            line.sizeId = value;
          } else
          {
            line.subId = value;
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView)
        {
          //no op
        }
      });

      txSize.setVisibility(View.GONE);
      spSize.setVisibility(View.VISIBLE);
    }

    // serialized and unique items always go one at a time
    if (type == 1 || type == 2)
    {
      etQty.setText(String.valueOf(line.qty));
      etQty.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // Each edit goes straight into the shared line; commitIssue later refuses the whole
          // issue if any quantity is 0 or less.
          line.qty = Util.parseInt(s.toString(), 0);
        }
      });

      txQty.setVisibility(View.GONE);
      etQty.setVisibility(View.VISIBLE);
    }

    return row;
  } //end of createLineRow

  /**
   * Display name, plus ": " and a barcode: the sub item's for type 3 when one is set and found,
   * the item's own for type 4; a null item gives a fixed error text.
   */
  private String itemLabel(Item item, String subId)
  {
    if (item == null)
    {
      return "Unable to load item.";
    }

    String name = item.getDisplayName();
    String barcode = null;

    if (item.getType() == 3 && subId != null)
    {
      SubItem si = db.getSubItem(item, subId);
      if (si != null)
      {
        barcode = si.getBarcode();
      }
    } else if (item.getType() == 4)
    {
      barcode = item.getBarcode(null);
    }

    if (!TextUtils.isEmpty(barcode))
    {
      name = name + ": " + barcode;
    }

    return name;
  }

  /**
   * For type 3 the chosen sub item's size name, for type 2 the chart name of the chosen size,
   * otherwise empty; null names become "".
   */
  private String sizeLabel(Item item, IssueLine line)
  {
    if (item == null)
    {
      return "";
    }

    if (item.getType() == 3 && line.subId != null)
    {
      SubItem si = db.getSubItem(item, line.subId);
      return si != null ? nullToEmpty(si.getSizeName()) : "";
    }

    if (item.getType() == 2 && line.sizeId != null)
    {
      return nullToEmpty(db.getSizeName(item.getSizeChartId(), line.sizeId));
    }

    return "";
  }

  private static String nullToEmpty(String s)
  {
    return s == null ? "" : s;
  }
  //endregion

  //region issue
  private void commitIssue()
  {
    // All checks run before anything is sent: the first invalid line stops the whole issue with a
    // toast, so bad input never leaves an issue half sent.
    if (NetworkRequest.isOfflineMode(mContext))
    {
      Util.showBasicMessageDialog(mContext, "Offline Mode", "Unable to issue in offline mode.");
      return;
    }

    if (mUsers.isEmpty())
    {
      Toast.makeText(mContext, "Select people first.", Toast.LENGTH_SHORT).show();
      return;
    }

    if (mItems.isEmpty())
    {
      Toast.makeText(mContext, "Select items first.", Toast.LENGTH_SHORT).show();
      return;
    }

    // Sport, season and comments are read once and shared by every request.
    String sportId = Util.getCurrentSport(mContext);
    int seasonId = getSelectedSeasonId();
    String comments = mCommentsInput.getText().toString();

    List<IssueRequest> requests = new ArrayList<>();

    // Requests go person by person, then item by item: people P1, P2 and items A, B give P1-A,
    // P1-B, P2-A, P2-B.
    for (User u : mUsers)
    {
      for (IssueEntry e : mItems)
      {
        IssueLine line = getLine(u, e);
        if (line.done)
        {
          continue;
        }

        int qty = line.qty;
        // Any quantity typed for types 3 and 4 is replaced by 1.
        if (e.type == 3 || e.type == 4)
        {
          qty = 1;
        }

        if (qty <= 0)
        {
          Toast.makeText(mContext, "Enter a quantity for each item.", Toast.LENGTH_SHORT).show();
          return;
        }

        if (e.type == 2 && line.sizeId == null)
        {
          Toast.makeText(mContext, "Select a size for each sized item.", Toast.LENGTH_SHORT).show();
          return;
        }

        if (e.type == 3 && line.subId == null)
        {
          Toast.makeText(mContext, "Select a sub item for each serialized item.", Toast.LENGTH_SHORT).show();
          return;
        }

        IssueRequest r = new IssueRequest();
        // Keeps the line itself so handleIssueResults can mark it done.
        r.line = line;
        r.sportId = sportId;
        r.userId = u.getCloudId();
        r.itemId = e.itemId;
        r.qty = qty;
        r.seasonId = seasonId;
        // Size is sent only for type 2 and sub item only for type 3.
        r.sizeId = e.type == 2 ? line.sizeId : null;
        r.subId = e.type == 3 ? line.subId : null;
        r.origLoc = e.origLoc;
        r.destLoc = DEST_LOC;
        r.comments = comments;
        requests.add(r);
      }
    }

    // Reached when every line was already done by an earlier, partly failed issue.
    if (requests.isEmpty())
    {
      Toast.makeText(mContext, "Nothing to issue.", Toast.LENGTH_SHORT).show();
      return;
    }

    new IssueItemTask(mContext, requests).execute();
  } //end of commitIssue

  /**
   * Walks all requests, counting failures and applying each success. The user and item ids of
   * successes feed one sync; on full success the screen closes, otherwise it stays and redraws so
   * only failed lines are sent on the next Issue.
   */
  private void handleIssueResults(List<IssueRequest> requests)
  {
    Set<String> userIds = new LinkedHashSet<>();
    Set<String> itemIds = new LinkedHashSet<>();
    int failed = 0;

    for (IssueRequest r : requests)
    {
      // a request not sent (the task was cancelled first) counts as failed
      HttpResponse resp = r.response;
      JSONObject json = resp != null ? resp.getServerResponse() : null;

      // A success needs a response, a success status and a parsed body; a missing
      // transferTransaction or items array still counts as success.
      boolean ok = resp != null && resp.getStatus() == HttpResponse.STATUS_SUCCESS && json != null;

      if (ok)
      {
        JSONObject jTransferTxn = json.optJSONObject("transferTransaction");
        JSONArray jItems = jTransferTxn != null ? jTransferTxn.optJSONArray("items") : null;
        if (jItems != null)
        {
          for (int i = 0; i < jItems.length(); i++)
          {
            JSONObject jItem = jItems.optJSONObject(i);
            // Every entry in items must have err 1; any other value fails the whole request, and a
            // missing err reads as 0 through optInt and so fails too.
            if (jItem != null && jItem.optInt("err") != 1)
            {
              ok = false;
            }
          }
        }
      }

      if (!ok)
      {
        failed++;
        continue;
      }

      // Only successes mark their line done, which is what keeps a retry from sending them again.
      r.line.done = true;
      userIds.add(r.userId);
      itemIds.add(r.itemId);

      // The returned user replaces the stored one and every entry in mUsers with the same cloud
      // id, so the redraw shows fresh data; if it fails to parse, nothing merges but the request
      // still counts as issued.
      JSONObject jUser = json.optJSONObject("user");
      if (jUser != null)
      {
        try
        {
          User u = new User(jUser);
          db.updateUser(u);

          for (int i = 0; i < mUsers.size(); i++)
          {
            if (mUsers.get(i).getCloudId().equals(u.getCloudId()))
            {
              mUsers.set(i, u);
            }
          }
        } catch (JSONException e)
        {
          Log(4, "Unable to merge user data.", e);
        }
      }
    } //end of for requests

    // Sync runs only for people and items with at least one success; the LinkedHashSets drop
    // repeats and keep first-seen order.
    if (!userIds.isEmpty())
    {
      SyncService.startSync(mContext, userIds.toArray(new String[0]), itemIds.toArray(new String[0]), syncCompleteUID);
    }

    // A full success closes the screen; otherwise the count of failed requests is shown and the
    // redraw marks issued lines.
    if (failed == 0)
    {
      Toast.makeText(mContext, "Items issued.", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    Toast.makeText(mContext, "Unable to issue " + failed + " item(s).", Toast.LENGTH_SHORT).show();
    refreshTable();
  } //end of handleIssueResults

  /**
   * One transfer for one person and item; response is filled by IssueItemTask and stays null for
   * requests never sent.
   */
  private static class IssueRequest
  {
    IssueLine line;
    String sportId;
    String userId;
    String itemId;
    int qty;
    int seasonId;
    String sizeId;
    String subId;
    String origLoc;
    String destLoc;
    String comments;
    HttpResponse response;

    /**
     * Builds the transfer body. seasonId is left out for 0 or less. JSONObject.put with a null
     * value removes the key, so a null sizeId or subId is simply absent; dryRun is always false.
     */
    JSONObject toJSON()
    {
      JSONObject data = new JSONObject();
      try
      {
        data.put("sportId", sportId);
        data.put("userId", userId);
        data.put("itemId", itemId);
        data.put("qty", qty);
        if (seasonId > 0)
        {
          data.put("seasonId", seasonId);
        }
        data.put("sizeId", sizeId);
        data.put("subId", subId);
        data.put("origLoc", origLoc);
        data.put("destLoc", destLoc);
        data.put("comments", comments);
        data.put("dryRun", false);
      } catch (JSONException e)
      {
        //no op
      }
      return data;
    }
  }

  /**
   * Sends the issues one after another to the server's transfer endpoint in the background,
   * showing a cancellable progress dialog while it runs.
   */
  private class IssueItemTask extends AsyncTask<Void, Integer, List<IssueRequest>>
  {
    private int mLastOrientation;
    private final Context context;
    private final List<IssueRequest> requests;
    private ProgressDialog progBar;

    private IssueItemTask(Context context, List<IssueRequest> requests)
    {
      this.context = context;
      this.requests = requests;
    }

    @Override
    protected void onPreExecute()
    {
      // Locking orientation keeps a rotation from recreating the activity while requests run;
      // finishTask restores the previous setting.
      mLastOrientation = getRequestedOrientation();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

      progBar = new ProgressDialog(context);
      // Back and the Cancel button both cancel the dialog, and its cancel listener cancels the
      // task, interrupting the background thread.
      progBar.setCancelable(true);
      progBar.setMessage("Issuing...");
      progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          progBar.cancel();
        }
      });
      progBar.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          cancel(true);
        }
      });
      progBar.show();
    }

    @Override
    protected List<IssueRequest> doInBackground(Void... params)
    {
      String url = Consts.hostAddress(context) + "/api/transfer";

      for (IssueRequest r : requests)
      {
        // Checked before each request, so requests not yet started are skipped and keep a null
        // response.
        if (isCancelled())
        {
          break;
        }

        HttpResponse resp = NetworkRequest.makeRequest(context, url, 1, "issue", r.toJSON());
        // A response without a parsed body gets status 604, so handleIssueResults counts it as
        // failed even when the call itself returned.
        if (resp != null && resp.getServerResponse() == null)
        {
          resp.setStatus(604); //if this is null, the json failed to parse
        }
        r.response = resp;
      }

      return requests;
    }

    @Override
    protected void onCancelled(List<IssueRequest> result)
    {
      super.onCancelled(result);
      // Uses the requests field rather than result, which may be null here, so responses already
      // received are still applied.
      finishTask();
      // requests already sent are still applied; the rest count as failed
      handleIssueResults(requests);
    }

    @Override
    protected void onPostExecute(List<IssueRequest> result)
    {
      finishTask();
      handleIssueResults(result);
    }

    /**
     * Both completion paths call this before handling results, closing the dialog and restoring
     * orientation.
     */
    private void finishTask()
    {
      if (progBar != null)
      {
        progBar.dismiss();
      }
      setRequestedOrientation(mLastOrientation);
    }
  } //end of IssueItemTask
  //endregion

  //region scanning
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Foreground dispatch sends tags here through the SINGLE_TOP pending intent built in
    // startNfcForground.
    processNfcMessage(intent);
  }

  private void startNfcForground()
  {
    mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

    if (mNfcAdapter == null || !mNfcAdapter.isEnabled())
    {
      Log(0, "NFC not available.");
      return;
    }

    if (mNfcPendingIntent == null)
    {
      // From Android 12 a PendingIntent must state its mutability; it is mutable so the system can
      // add the tag extras.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
      mNfcPendingIntent = PendingIntent.getActivity(this, 0,
      new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
    }

    if (mNfcIntentFilters == null)
    {
      mNfcIntentFilters = new IntentFilter[]{};
    }

    if (mNfcTechLists == null)
    {
      // Each inner array is one tech that alone is enough, so tags exposing either Ndef or
      // NdefFormatable match.
      mNfcTechLists = new String[][]{new String[]{Ndef.class.getName()},
      new String[]{NdefFormatable.class.getName()}};
    }

    mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mNfcIntentFilters, mNfcTechLists);
  }

  private void stopNfcForground()
  {
    // Only undone when NFC is present and enabled.
    if (mNfcAdapter != null && mNfcAdapter.isEnabled())
    {
      mNfcAdapter.disableForegroundDispatch(this);
    }
  }

  /**
   * Reads NFC intents only. Records with either of the two MIME types are read as ASCII NfcTag
   * JSON and their id looked up; a message with none falls back to the tag's hardware id as hex.
   * Intents carrying no NDEF messages do nothing, even with a tag id.
   */
  private void processNfcMessage(Intent intent)
  {
    if (intent == null || intent.getAction() == null)
    {
      return;
    }

    String action = intent.getAction();
    if (!action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) &&
    !action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) &&
    !action.equals(NfcAdapter.ACTION_TECH_DISCOVERED))
    {
      return;
    }

    Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    // Hardware id as hex, e.g. bytes 0x04, 0xA1 give "0x04a1".
    String strId = myTag != null ? bytesToHexString(myTag.getId()) : null;

    Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    if (rawMessages == null)
    {
      return;
    }

    for (Parcelable rawMessage : rawMessages)
    {
      // Reset per message, so a tag with several messages can start one hex id lookup for each
      // message lacking a record of ours.
      boolean isCustom = false;
      NdefMessage message = (NdefMessage)rawMessage;

      for (NdefRecord ndefRecord : message.getRecords())
      {
        String mimeType = ndefRecord.toMimeType();
        if (mimeType == null)
        {
          continue;
        }

        if (mimeType.equals("application/com.telmevio") || mimeType.equals("application/vnd.at-equipcheck+json"))
        {
          byte[] payload = ndefRecord.getPayload();
          if (payload == null)
          {
            continue;
          }

          try
          {
            // Each matching record that parses starts its own lookup, so one message can add
            // several things.
            NfcTag tag = new NfcTag(new String(payload, Charset.forName("US-ASCII")));
            isCustom = true;

            String id = tag.getId();
            if (!TextUtils.isEmpty(id))
            {
              new HoneywellScanner.BarcodeLookupTask(mContext, mContext).execute(new String[]{id});
            }
          } catch (JSONException e)
          {
            Log(3, "Unable to parse NFC record.", e);
          }
        }
      } //end of for records

      // a tag without a record of ours is looked up by its id
      if (!isCustom && strId != null)
      {
        new HoneywellScanner.BarcodeLookupTask(mContext, mContext).execute(new String[]{strId});
      }
    } //end of for messages
  } //end of processNfcMessage

  /**
   * Lowercase hex with a "0x" prefix; null or empty input gives null. The & 0x0F after >>> 4 drops
   * the sign bits a negative byte brings when widened to int, e.g. (byte)0xA1 gives digit a.
   */
  private String bytesToHexString(byte[] b)
  {
    if (b == null || b.length <= 0)
    {
      return null;
    }

    StringBuilder bld = new StringBuilder("0x");
    for (byte value : b)
    {
      bld.append(Character.forDigit((value >>> 4) & 0x0F, 16));
      bld.append(Character.forDigit(value & 0x0F, 16));
    }

    return bld.toString();
  }

  @Override
  public void onBarcodeLookupComplete(List<HoneywellScanner.ScannedObject> result)
  {
    // Camera-free scanners and NFC lookups both end here. Only user and item results are added,
    // other scan types are ignored, and the redraw runs when at least one was recognised, even if
    // addUser or addItem then ignored it as a duplicate or unknown.
    boolean found = false;

    if (result != null)
    {
      for (HoneywellScanner.ScannedObject obj : result)
      {
        if (obj.getScanType() == HoneywellScanner.ScannedObject.SCAN_TYPE_USER)
        {
          addUser(obj.getUserId());
          found = true;
        } else if (obj.getScanType() == HoneywellScanner.ScannedObject.SCAN_TYPE_ITEM)
        {
          // The "" defaults are turned into null by addItem's isEmpty checks.
          addItem(obj.getItemId(), obj.getSizeId(""), obj.getSubId(""), LOC_MAIN);
          found = true;
        }
      }
    }

    if (found)
    {
      refreshTable();
    } else
    {
      Toast.makeText(mContext, "Barcode not found.", Toast.LENGTH_SHORT).show();
    }
  }
  //endregion

  /**
   * One picked item: the item, and the size or sub item it was picked with, if any.
   */
  private static class IssueEntry
  {
    String itemId;
    /**
     * The type is stored when the entry is added and used by commitIssue.
     */
    int type;
    String sizeId;
    String subId;
    String origLoc;

    String key()
    {
      // Null and empty size or sub id both map to "", e.g. item A with sub item X and no size
      // gives "A||X".
      return itemId + "|" + (sizeId == null ? "" : sizeId) + "|" + (subId == null ? "" : subId);
    }

    BundledItem toBundledItem()
    {
      // origLoc is not part of it; onSaveInstanceState saves it in its own array.
      BundledItem bi = new BundledItem();
      bi.setItemId(itemId);
      bi.setSizeId(sizeId);
      bi.setSubId(subId);
      return bi;
    }
  }

  /**
   * What one person gets of one picked item.
   */
  private static class IssueLine
  {
    /**
     * qty starts at 1 in getLine; done is set only by handleIssueResults after a successful
     * request.
     */
    int qty;
    String sizeId;
    String subId;
    boolean done;
  }

  /**
   * An item reference passed in the launching bundle as JSON text, read by parseBundle; the same
   * form ReturnItemActivity takes.
   */
  public static class BundledItem extends ReturnItemActivity.BundledItem
  {
    /**
     * Both constructors hand off to ReturnItemActivity.BundledItem; the same form also carries
     * items through onSaveInstanceState and restoreState.
     */
    public BundledItem()
    {
    }

    public BundledItem(String json)
    {
      super(json);
    }
  } //end of BundledItem class

  //region "generic helpers"
  private void Log(int level, String msg)
  {
    // Logs without an exception.
    Log(level, msg, null);
  }

  private void Log(int level, String msg, Exception e)
  {
    // Every log goes through Debug.Log with this activity as context.
    Debug.Log(mContext, level, msg, e);
  }
  //endregion
} //end
