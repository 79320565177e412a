/*
 * Lets a user return issued equipment. The screen picks one person, lists that person's current
 * inventory and, when the account has staging, their staged inventory, filtered by season, and
 * opens a dialog to send one entry to a chosen location. People and items come from the launch
 * bundle, from picker and camera-scan results, from Honeywell scanner broadcasts, or from NFC tags
 * caught by foreground dispatch; each route ends in selectUser or selectItem, which resolve ids
 * through the local DOA database. The dialog's Return button starts ReturnItemTask, which posts to
 * the transfer API. On success, the returned user replaces the shared mUser, is saved locally,
 * items are queued for sync, and the table is redrawn.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.legacy.widget.Space;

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
import com.telmevio.maroonnova.model.UserInventory;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnTaskComplete lets HoneywellScanner.BarcodeLookupTask hand its results back
 * through onBarcodeLookupComplete, with this activity passed as both context and listener.
 */
@SuppressWarnings("SameParameterValue FieldCanBeLocal")
public class ReturnItemActivity extends BaseActivity
implements HoneywellScanner.BarcodeLookupTask.OnTaskComplete
{
  /**
   * Intent extra holding a string array of user ids; parseBundle selects only the first entry.
   */
  public static final String BUNDLE_USERS = "com.telmevio.maroonnova.Users";
  /**
   * Intent extra holding a string array of JSON strings; parseBundle turns each one into a
   * BundledItem and passes its item, size and sub ids to selectItem.
   */
  public static final String BUNDLE_ITEM_DATA = "com.telmevio.maroonnova.Items";
  /**
   * These key strings match the ones BundledItem reads from each item JSON string.
   */
  public static final String BUNDLE_ITEM_JSON_ITEM_ID = "itemId";
  public static final String BUNDLE_ITEM_JSON_SIZE_ID = "sizeId";
  public static final String BUNDLE_ITEM_JSON_SUB_ID = "subId";
  /**
   * Long extra copied into syncCompleteUID; it reads as 0 when the bundle lacks it.
   */
  public static final String BUNDLE_ITEM_SYNC_UID = "sync_finish_uid";

  /**
   * locationId of the "Inventory" choice in the return dialog; the Return button also falls back
   * to "main" when the spinner selection can't be read.
   */
  private static final String FROM_MAIN = "main";
  private static final String FROM_USER = "user";

  /**
   * Request codes passed to startActivityForResult so onActivityResult can tell the user picker,
   * item picker and camera scanner apart.
   */
  private static final int RC_USER_ACTIVITY = 0;
  private static final int RC_ITEM_ACTIVITY = 1;
  private static final int RC_BARCODE_SCAN = 2;

  /**
   * Self reference so anonymous listeners and the inner tasks can reach the activity as a Context.
   */
  private ReturnItemActivity mContext;
  private int mLastOrientation;
  /**
   * Filled once by loadSettings in onCreate.
   */
  private String mCurrentSport;
  private Bundle mBundle;
  /**
   * The single person whose inventory is shown and acted on. When it is null the table shows the
   * no-user messages, unsized and sized items can't be selected, and return results are refused.
   */
  private User mUser;
  /**
   * Emptied and rebuilt on every refreshTable call.
   */
  private LinearLayout mListContainer;
  /**
   * Opened in onCreate before setupUI, because setupUI already reads the sport and seasons from
   * it.
   */
  private DOA db;
  /**
   * Holds SportSeason JSON objects; the selected id filters the inventory rows, and an id of 0
   * means "All".
   */
  private Spinner mSeasonSpinner;

  //temp stuff
  private long syncCompleteUID;

  /**
   * NFC state is created lazily on the first resume with NFC enabled, then reused by later
   * resumes.
   */
  private NfcAdapter mNfcAdapter;
  private PendingIntent mNfcPendingIntent;
  private IntentFilter[] mNfcIntentFilters;
  private String[][] mNfcTechLists;

  /**
   * A pending item selection from the camera scanner. onActivityResult stores it and onResume
   * applies it, because results are delivered before the activity resumes.
   */
  private String autoSelectItemId = null;
  private String autoSelectSizeId = null;
  private String autoSelectSubId = null;

  /**
   * Registered in onResume through startScanners and removed in onPause. Each broadcast is decoded
   * into one barcode and looked up off the UI thread, and the matches arrive in
   * onBarcodeLookupComplete.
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

  /**
   * The order matters: the database must be open for setupUI, and parseBundle calls refreshTable,
   * which needs the list container and season spinner built by setupUI.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mContext = this;

    db = new DOA(mContext);
    db.open();

    setupUI();

    loadSettings();

    mBundle = getIntent().getExtras();

    parseBundle();

    // On recreation the saved user replaces whatever parseBundle selected from the launch extras.
    if (savedInstanceState != null)
    {
      try
      {
        // A missing key or unparsable user string is caught below and leaves no user selected.
        mUser = new User(savedInstanceState.getString("placeholderUser", null));
      } catch (JSONException | NullPointerException e)
      {
        mUser = null;
      }

      refreshTable();
    }
  }

  /**
   * Adds no items but returns true, so the menu is still created and the toolbar home button
   * works.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {


    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    switch (item.getItemId())
    {
      // The close icon set in setupUI finishes without setting a result.
      case android.R.id.home:
        finish();
        return true;

    } //end switch

    return super.onOptionsItemSelected(item);
  }

  /**
   * Back first closes an open notepad or navigation drawer, start side before end side, and leaves
   * the screen only when both are closed.
   */
  @Override
  public void onBackPressed()
  {
    Log("--onBackPressed--");
    DrawerLayout drawer = findViewById(R.id.drawer_layout);

    if (drawer.isDrawerOpen(GravityCompat.START))
    {
      drawer.closeDrawer(GravityCompat.START);
    } else if (drawer.isDrawerOpen(GravityCompat.END))
    {
      drawer.closeDrawer(GravityCompat.END);
    } else
    {
      super.onBackPressed();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Only a selected user is saved; onCreate rebuilds it with the User(String) constructor.
    if (mUser != null)
    {
      String strData = mUser.toString();
      outState.putString("placeholderUser", strData);
    }
  }

  /**
   * NFC dispatch and the Honeywell receiver are started on every resume and undone in onPause. The
   * pending camera selection is applied here so it runs once the screen is in front.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    Log(0, "--onResume--");

    startNfcForground();
    executeAutoSelectItem();
    startScanners();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    Log(0, "--onPause--");

    // Foreground dispatch must be disabled before onPause returns, and the receiver is
    // unregistered so scans are not handled while the screen is in the background.
    stopNfcForground();
    stopScanners();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @SuppressWarnings({"unchecked", "ConstantConditions", "ConstantIfStatement"})
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      // The user picker is launched in single-select mode, so only the first returned id is used.
      case RC_USER_ACTIVITY:
        if (resultCode == RESULT_OK)
        {
          if (data != null)
          {
            Bundle bundle = data.getExtras();

            if (bundle != null)
            {
              String[] users = bundle.getStringArray("com.telmevio.maroonnova.UserList");

              if (users != null && users.length > 0)
              {
                selectUser(users[0]);
              }
            }
          }
        }

        break;

      // Item picker results carry no size or sub id, so sized items resolve with a null size and
      // sub-item items are ignored by selectItem.
      case RC_ITEM_ACTIVITY:
        if (resultCode == RESULT_OK)
        {
          if (data != null)
          {
            Bundle bundle = data.getExtras();

            if (bundle != null)
            {
              String[] items = bundle.getStringArray("com.telmevio.maroonnova.ItemList");
              String origLoc = bundle.getString("com.telmevio.maroonnova.OrigLoc");

              if (items != null && items.length > 0)
              {
                selectItem(items[0], null, null);
              }
            }
          }
        }

        break;

      case RC_BARCODE_SCAN:
        if (resultCode == RESULT_OK)
        {
          if (data != null)
          {
            Bundle extras = data.getExtras();

            if (extras != null)
            {
              String[] barcodes = extras.getStringArray("com.telmevio.barcode.ALL_BARCODES");
              String[] userIds = extras.getStringArray("com.telmevio.barcode.USER_IDS");
              List<BarcodeCaptureActivity.ScannedItem> items = BarcodeCaptureActivity.getItemResult(extras);
              String[] unknownBarcodes = extras.getStringArray("com.telmevio.barcode.UNKNOWN_BARCODES");

              // Each scanned user is selected in turn, so the last one ends up as mUser.
              if (userIds != null)
              {
                for (String userId : userIds)
                {
                  selectUser(userId);
                }
              }

              // Each scanned item overwrites the pending selection, so only the last one is
              // applied in onResume. Missing size and sub ids become empty strings.
              for (BarcodeCaptureActivity.ScannedItem i : items)
              {
                setAutoSelectItem(i.getItemId(), i.getSizeId(""), i.getSubId(""));
              }

              refreshTable();
            }
          }
        }
        break;
    } //end switch
  }

  private void loadSettings()
  {
    // Cached sport id; other methods still call Util.getCurrentSport directly.
    mCurrentSport = Util.getCurrentSport(mContext);
  }

  private void setupUI()
  {
    setContentView(R.layout.activity_return_item);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar ab;

    ab = getSupportActionBar();
    if (ab != null)
    {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeAsUpIndicator(R.drawable.ic_close);
    }

    // The scan button opens the camera scanner in single-barcode mode; its result returns through
    // RC_BARCODE_SCAN.
    FloatingActionButton fab = findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
        intent.putExtras(bundle);

        startActivityForResult(intent, RC_BARCODE_SCAN);
      }
    }); //end

    /*
     * Setup season spinner
     */

    mSeasonSpinner = findViewById(R.id.season_spinner);

    // The season choices come from the current sport's non-archived seasons. If there are none,
    // the spinner and its label are hidden. Otherwise an "All" entry with id 0 is put first.
    // Example: seasons Fall (archived) and Spring give the choices All and Spring.
    Sport sport = db.getSport(Util.getCurrentSport(mContext));
    if (sport != null)
    {
      List<JSONObject> lsJson = new ArrayList<>();
      for (SportSeason s : sport.getSeasons())
      {
        if (s.isArchived())
        {
          continue;
        }

        lsJson.add(s.toJSON());
      } //end for

      if (lsJson.isEmpty())
      {
        findViewById(R.id.season_spinner_label).setVisibility(View.INVISIBLE);
        mSeasonSpinner.setVisibility(View.GONE);

      } else
      {
        findViewById(R.id.season_spinner_label).setVisibility(View.VISIBLE);
        mSeasonSpinner.setVisibility(View.VISIBLE);

        {
          SportSeason ss = new SportSeason();
          ss.setId(0);
          ss.setName("All");
          lsJson.add(0, ss.toJSON());

        }

        // The adapter shows each object's "dn" field as its label.
        JsonAdapter adapter = new JsonAdapter(mContext, android.R.layout.simple_list_item_1, lsJson, "dn");
        mSeasonSpinner.setAdapter(adapter);

        SportSeason current = Util.getCurrentSeason(db, Util.getCurrentSport(mContext));
        if (current != null)
        {
          // The current season is matched by display name, so the spinner starts on it rather than
          // on "All".
          mSeasonSpinner.setSelection(adapter.getDisplayItemIndex(current.getName()));
        }

        // Android also delivers the initial selection to this listener once the spinner is laid
        // out, so the table is redrawn then as well.
        mSeasonSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
          {
            refreshTable();
          } //end public void onItemSelected

          @Override
          public void onNothingSelected(AdapterView<?> parent)
          {
            //do nothing
          } //end onNothingSelected
        }); //end mSeasonSpinner.setOnItemSelectedListener(
      }
    } //end of if sport != null

    /*
     * setup table
     */

    mListContainer = findViewById(R.id.list_container);

    // Opens the user picker with multiselect off; the chosen id returns through RC_USER_ACTIVITY.
    Button btnIssue = findViewById(R.id.add_user_button);
    btnIssue.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(mContext, SelectUsersActivity.class);
        intent.putExtra("com.telmevio.maroonnova.UserList.multiselect", false);

        startActivityForResult(intent, RC_USER_ACTIVITY);
      } //end onClick
    }); //end btnIssue.setOnClickListener(new View.OnClickListener()

    // Attaches the shared notepad to the end drawer that onBackPressed closes.
    Notepad.setupNotepad((DrawerLayout)findViewById(R.id.drawer_layout), (LinearLayout)findViewById(R.id.note_pad_drawer));
  } //end of setupUI

  /**
   * Users are read before items because selectItem needs mUser to find unsized and sized items.
   * Without extras it returns before redrawing, leaving the layout's default views.
   */
  @SuppressWarnings({"unchecked", "ConstantConditions", "MismatchedReadAndWriteOfArray"})
  private void parseBundle()
  {
    Log("--parseBundle--");

    String[] lsUserData = null;
    String[] lsItemData = null;

    //noinspection ConstantConditions
    if (mBundle == null)
    {
      return;
    }

    lsUserData = mBundle.getStringArray(BUNDLE_USERS);
    if (lsUserData != null)
    {
      if (lsUserData.length > 0)
      {
        selectUser(lsUserData[0]);
      }
    }

    lsItemData = mBundle.getStringArray(BUNDLE_ITEM_DATA);
    if (lsItemData != null)
    {
      {
        for (String lsItemDatum : lsItemData)
        {
          // Unparsable JSON leaves the BundledItem empty, so getItemId gives an empty string and
          // size and sub ids stay null.
          BundledItem bi = new BundledItem(lsItemDatum);
          selectItem(bi.getItemId(), bi.getSizeId(), bi.getSubId());
        } //end for (String lsItemDatum : lsItemData)
      }
    } //end of if lsItemData != null

    //temp stuff
    syncCompleteUID = mBundle.getLong(BUNDLE_ITEM_SYNC_UID, 0);

    refreshTable();
  } //end of parseBundle

  /**
   * An unknown id logs and leaves both the current user and the table unchanged. A found user
   * replaces mUser and the table is redrawn.
   */
  private void selectUser(String id)
  {
    Log("--selectUser--");

    User u = db.getUserById(id);
    if (u == null)
    {
      Log(4, "User not found.");
      return;
    }

    mUser = u;
    refreshTable();
  } //end of selectUser

  /**
   * Only stores the ids; nothing is looked up until executeAutoSelectItem runs.
   */
  private void setAutoSelectItem(String itemId, String sizeId, String subId)
  {
    autoSelectItemId = itemId;
    autoSelectSizeId = sizeId;
    autoSelectSubId = subId;
  }

  /**
   * Clearing autoSelectItemId makes this run once for each stored selection.
   */
  private void executeAutoSelectItem()
  {
    if (autoSelectItemId != null)
    {
      selectItem(autoSelectItemId, autoSelectSizeId, autoSelectSubId);
      refreshTable();

      autoSelectItemId = null;
      autoSelectSubId = null;
    }
  }

  /**
   * The lookup depends on the item type. Single-use (4) and sub-item (3) items record who holds
   * them, so the holder becomes mUser before the entry is searched. Every other type needs a user
   * chosen beforehand and is matched by size id. A matching entry opens the return dialog; each
   * miss shows a toast or returns.
   */
  private void selectItem(String itemId, String sizeId, String subId)
  {
    Log(0, "--selectItem--");
    Log(0, "itemId: " + itemId);
    if (subId != null)
    {
      Log(0, "pSubId: " + subId);
    }

    Item i = db.getItemById(itemId);

    if (i == null)
    {
      Log(4, "Item not found in database.");
      return;
    }

    String itemName = i.getDisplayName();
    int itemType = i.getType();

    // type 4: single-use item issued to one person
    if (itemType == 4)
    {
      String issuedTo = i.getIssuedTo();
      // An empty holder or the literal "none" means the item is not out with anyone.
      if (issuedTo.isEmpty() || issuedTo.equals("none"))
      {
        Toast.makeText(mContext, "That item is not issued to anyone.", Toast.LENGTH_SHORT).show();
        return;
      }

      // This replaces the shown person with the holder, so scanning someone else's item switches
      // the screen to them.
      selectUser(issuedTo);

      if (mUser != null)
      {
        UserInventory invItem = DOA.findInInventory(mUser, 0, itemId, null, null);

        if (invItem == null)
        {
          Toast.makeText(mContext, "Item not found for this person.", Toast.LENGTH_SHORT).show();
          return; //item not found in user's primary inventory
        }

        String sizeName;
        String barcode;

        sizeName = db.getSizeName(i.getSizeChartId(), invItem.getSizeId());
        // Type 4 barcodes come from the item itself, with an empty-string default.
        barcode = i.getBarcode("");

        showReturnItemDialog(invItem.getId(), itemName, itemType, invItem.getQty(), invItem.optString("origLoc"), sizeName, barcode);
      } //end of if mUser != null
    } else if (itemType == 3) // type 3: item with sub items
    {
      // Without a sub id there is nothing to match, so item picker results for this type end here
      // silently.
      if (subId == null || subId.isEmpty())
      {
        return;
      }

      SubItem findSub = null;

      // Linear search of the item's sub items for the exact sub id.
      for (SubItem s : i.getSubItemList())
      {
        if (s.getId().equals(subId))
        {
          findSub = s;
          break;
        }
      } //end for

      if (findSub == null)
      {
        //sub item not found in this item
        Toast.makeText(mContext, "Item not found in inventory.", Toast.LENGTH_SHORT).show();
        return;
      }

      String issuedTo = findSub.getIssuedTo();
      if (issuedTo.isEmpty() || issuedTo.equals("none"))
      {
        Toast.makeText(mContext, "That item is not issued to anyone.", Toast.LENGTH_SHORT).show();
        return;
      }

      selectUser(issuedTo);

      if (mUser != null)
      {
        UserInventory invItem = DOA.findInInventory(mUser, 0, itemId, null, subId);

        if (invItem == null)
        {
          Toast.makeText(mContext, "Item not found for this person.", Toast.LENGTH_SHORT).show();
          return; //item not found in user's primary inventory
        }

        String sizeName;
        String barcode;

        // The size comes from the matched sub item, not from any size passed in.
        sizeName = db.getSizeName(i.getSizeChartId(), findSub.getSizeId());
        barcode = findSub.getBarcode();

        showReturnItemDialog(invItem.getId(), itemName, itemType, invItem.getQty(), invItem.optString("origLoc"), sizeName, barcode);
      } //end of if mUser != null
    } else
    {
      if (mUser != null)
      {
        UserInventory invItem = DOA.findInInventory(mUser, 0, itemId, sizeId, null);

        if (invItem == null)
        {
          Toast.makeText(mContext, "Item not found for this person.", Toast.LENGTH_SHORT).show();
          return; //item not found in user's primary inventory
        }

        String sizeName;

        // A null size id, as from the item picker, is passed through to the size chart lookup
        // unchanged.
        sizeName = db.getSizeName(i.getSizeChartId(), sizeId);

        // Other item types have no per-unit barcode, so the dialog shows only name and size.
        showReturnItemDialog(invItem.getId(), itemName, itemType, invItem.getQty(), invItem.optString("origLoc"), sizeName, null);
      } else
      {
        Toast.makeText(mContext, "Select person first.", Toast.LENGTH_SHORT).show();
      } //end of if mUser != null
    } //end of if itemType ==
  } //end of selectItem

  /**
   * Redraws from scratch: all rows are removed and the single user block is rebuilt from mUser.
   */
  private void refreshTable()
  {
    Log(0, "--refreshTabe--");

    mListContainer.removeAllViews();

    createUserRow(null, mUser);
  } //end refreshTable

  /**
   * Builds the user header and inventory rows, then adds them to mListContainer. With no user it
   * only toggles the no-user messages and returns. In that case the inflated row is never added.
   */
  private void createUserRow(ViewGroup vgParent, User u)
  {
    Log(0,"--createUserRow--");

    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

    if (inflater == null)
    {
      return;
    }

    final View listView = inflater.inflate(R.layout.issue_user_row, vgParent, true);

    ImageView imgView = listView.findViewById(R.id.image);
    TextView txView = listView.findViewById(R.id.name);
    LinearLayout container = listView.findViewById(R.id.item_container);

    if (u == null)
    {
      findViewById(R.id.header).setVisibility(View.GONE);
      findViewById(R.id.no_user_message).setVisibility(View.VISIBLE);
      findViewById(R.id.no_user_message2).setVisibility(View.VISIBLE);

      return;
    } else
    {
      findViewById(R.id.header).setVisibility(View.VISIBLE);
      findViewById(R.id.no_user_message).setVisibility(View.GONE);
      findViewById(R.id.no_user_message2).setVisibility(View.GONE);
    }

    String uid = u.getCloudId();
    String uname = u.getFullName();
    String uimage = u.getImageName();

    txView.setText(uname);

    if (TextUtils.isEmpty(uimage))
    {
      imgView.setVisibility(View.GONE);
    } else
    {
      imgView.setVisibility(View.VISIBLE);

      RequestBuilder rb = ImageHelper.loadImage(this, uimage);
      ((RequestBuilder)rb.circleCrop()).into(imgView);
    } //end of if TextUtils.isEmpty(uimage)

    container.removeAllViews();

    // If the selected season can't be read as JSON, the id stays 0 and every season is shown.
    int selectedSeasonId = 0;
    try
    {
      selectedSeasonId = new SportSeason((JSONObject)mSeasonSpinner.getSelectedItem()).getId();
    } catch (JSONException e)
    {
      //no op
    }

    // Rows carry their source list, "pri" or "stg", as origLoc. The dialog then leaves out the
    // Stage destination for items that are already staged.
    ArrayList<View> lsPrimary = addInventoryToList(u.getPrimaryInventoryList(), selectedSeasonId, "pri", "Current Items");
    ArrayList<View> lsStage = new ArrayList<>();

    if (Util.getAccountConfig(mContext).hasStaging())
    {
      lsStage = addInventoryToList(u.getStagedList(), selectedSeasonId, "stg", "Staged Items");
    }

    // The "No Inventory" divider also appears when the season filter removes every entry.
    if (lsPrimary.isEmpty() && lsStage.isEmpty())
    {
      container.addView(createDividerRow(null, "No Inventory"));
    } else
    {
      for (View v : lsPrimary)
      {
        container.addView(v);
      }

      for (View v : lsStage)
      {
        container.addView(v);
      }
    }

    mListContainer.addView(listView);

    // A 16-pixel spacer goes below the user block.
    Space space;
    space = new Space(mContext);
    space.setMinimumHeight(16);
    mListContainer.addView(space);
  } //end of createUserRow

  /**
   * Sorts the passed list in place by item name, which also reorders the user's own list. Entries
   * from other seasons are skipped when a season is chosen. A row is built for each remaining
   * entry, and the header divider is prepended only if at least one row exists.
   */
  private ArrayList<View> addInventoryToList(List<UserInventory> list, int selectedSeasonId, String origLoc, String header)
  {
    ArrayList<View> ls = new ArrayList<>();

    if (list == null || list.size() <= 0)
    {
      return ls;
    }

    sortInventory(list);
    for (UserInventory invItem : list)
    {
      // Example: with Spring (id 5) selected, an entry whose season is 3 is skipped; with "All"
      // (0) nothing is skipped.
      if (selectedSeasonId > 0 && invItem.getSeason() != selectedSeasonId)
      {
        continue;
      }

      int invId = invItem.getId();
      String itemId = invItem.getItemId();
      String sizeId = invItem.getSizeId();
      int qty = invItem.getQty();

      String sizeName = null;
      String itemName = "Unable to load item.";
      String barcode = null;
      int itemType = 0;

      Item i = db.getItemById(itemId);
      if (i != null)
      {
        itemName = i.getDisplayName();

        // Only the "All" view prefixes the season, since a single-season view shares it. Example:
        // an entry in season "Spring" shows as "(Spring) Helmet".
        if (selectedSeasonId == 0 && invItem.getSeason() > 0)
        {
          String t = db.getSeasonName(i.getSportId(), invItem.getSeason(), "");
          if (!t.isEmpty())
          {
            itemName = "(" + t + ") " + itemName;
          }
        }

        itemType = i.getType();
        sizeName = db.getSizeName(i.getSizeChartId(), invItem.getSizeId());

        // Sub items override the chart size with their own size name and add their own barcode.
        // Single-use items use the item barcode, with null as the default.
        if (itemType == 3)
        {
          SubItem si = db.getSubItem(i, invItem.getSubId());
          barcode = si.getBarcode();
          sizeName = si.getSizeName();
        } else if (itemType == 4)
        {
          barcode = i.getBarcode(null);
        }
      } //end of if i != null

      ls.add(createItemRow(null, invId, itemName, itemType, qty, origLoc, sizeName, barcode));
    } //end of for i

    if (ls.size() > 0)
    {
      ls.add(0, createDividerRow(null, header));
    }

    return ls;
  } //end of addInventoryToList

  /**
   * Compares by display name and reloads both items with a few columns on every comparison, so the
   * cost grows with the number of comparisons. Missing items sort as empty names and come first.
   * compareTo is case-sensitive, so "Zip" sorts before "apple".
   */
  private void sortInventory(List<UserInventory> list)
  {
    Collections.sort(list, new Comparator<UserInventory>()
    {
      @Override
      public int compare(UserInventory o1, UserInventory o2)
      {
        String itemName1 = "", itemName2 = "";

        Item i = db.getItemById(o1.getItemId(), new String[]{"_id", "cloudId", "name", "dispName"});
        if (i != null)
        {
          itemName1 = i.getDisplayName();
        }

        i = db.getItemById(o2.getItemId(), new String[]{"_id", "cloudId", "name", "dispName"});
        if (i != null)
        {
          itemName2 = i.getDisplayName();
        }

        return itemName1.compareTo(itemName2);
      }
    });
  }

  /**
   * Row data is stored as a JSON tag so the click listener can rebuild the dialog arguments from
   * the tapped view. Putting a null value into a JSONObject removes the key, so a null size or
   * barcode reads back through optString as an empty string; the dialog treats that the same as
   * null.
   */
  private View createItemRow(ViewGroup vgParent, int invId, String itemName, int itemType, int qty, String origLoc, String sizeName, String barcode)
  {
    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
    TextView txName, txSize, txQty;

    final JSONObject invItem = new JSONObject();
    try
    {
      invItem.put("invId", invId);
      invItem.put("itemName", itemName);
      invItem.put("itemType", itemType);
      invItem.put("qty", qty);
      invItem.put("origLoc",  origLoc);
      invItem.put("sizeName", sizeName);
      invItem.put("barcode", barcode);
    } catch (JSONException e)
    {
      //no op
    }

    final View listView = inflater.inflate(R.layout.issue_item_row, vgParent, false);

    txName = listView.findViewById(R.id.name);
    txSize = listView.findViewById(R.id.size);
    txQty = listView.findViewById(R.id.qty);

    listView.setTag(invItem);

    listView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        JSONObject invItemObj = (JSONObject)view.getTag();

        int invId = invItemObj.optInt("invId");
        String itemName = invItemObj.optString("itemName");
        int itemType = invItemObj.optInt("itemType");
        int qty = invItemObj.optInt("qty");
        String origLoc = invItemObj.optString("origLoc");
        String sizeName = invItemObj.optString("sizeName");
        String barcode = invItemObj.optString("barcode");

        showReturnItemDialog(invId, itemName, itemType, qty, origLoc, sizeName, barcode);
      }
    });

    txName.setText(itemName);
    if (barcode != null && !barcode.isEmpty())
    {
      // Example label: item "Jersey" with a barcode shows "Jersey: " followed by the barcode.
      txName.setText(itemName + ": " + barcode);
    }

    if (sizeName != null && !sizeName.isEmpty())
    {
      txSize.setText(sizeName);
    } else
    {
      txSize.setText("");
    }

    txQty.setText(String.valueOf(qty));

    return listView;
  } //end of createItemRow

  /**
   * Reuses the item row layout for a section header with large colored text and empty size and
   * quantity. It gets no click listener, so tapping it does nothing.
   */
  private View createDividerRow(ViewGroup vgParent, String header)
  {
    Log(0,"--createItemRow--");

    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
    TextView txName, txSize, txQty;

    final View listView = inflater.inflate(R.layout.issue_item_row, vgParent, false);

    txName = listView.findViewById(R.id.name);
    txSize = listView.findViewById(R.id.size);
    txQty = listView.findViewById(R.id.qty);

    txName.setText(header);
    txName.setTextSize(20);
    txName.setTextColor(getResources().getColor(R.color.colorSecondary));

    txSize.setText("");
    txQty.setText("");

    return listView;
  } //end of createDividerRow

  private void showReturnItemDialog(int invId, String itemName, int itemType, int qty, String origLoc, String sizeName, String barcode)
  {
    // The fragment tag lets the fragment manager find the dialog again.
    DialogFragment newFragment = ReturnItemDialog.newInstance(invId, itemName, itemType, qty, origLoc, sizeName, barcode);
    newFragment.show(getSupportFragmentManager(), "ReturnItemDialog");
  }

  /**
   * Static so the fragment manager can recreate it without an activity reference. All inputs
   * travel in its arguments bundle.
   */
  public static class ReturnItemDialog extends DialogFragment
  {
    private int invId;
    private String itemName;
    private int itemType;
    private int startQty;
    private String origLoc;
    private String sizeName;
    private String barcode;

    /**
     * Size and barcode are left out when null, so onCreateDialog keeps its null field defaults for
     * them.
     */
    public static ReturnItemDialog newInstance(int invId, String itemName, int itemType, int qty, String origLoc, String sizeName, String barcode)
    {
      ReturnItemDialog d = new ReturnItemDialog();

      Bundle bundle = new Bundle();
      bundle.putInt("invId", invId);
      bundle.putString("itemName", itemName);
      bundle.putInt("itemType", itemType);
      bundle.putInt("startQty", qty);
      bundle.putString("origLoc", origLoc);

      if (sizeName != null)
      {
        bundle.putString("sizeName", sizeName);
      }

      if (barcode != null)
      {
        bundle.putString("barcode", barcode);
      }

      d.setArguments(bundle);

      return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      LayoutInflater inflater;

      // A dialog restored after recreation is dismissed rather than shown again with possibly
      // stale inventory data.
      if (savedInstanceState != null)
      {
        dismiss();
      }

      if (getActivity() == null)
      {
        return null;
      }

      //noinspection ConstantConditions
      Bundle bundle = getArguments();
      if (bundle != null)
      {
        invId = bundle.getInt("invId", invId);
        itemName = bundle.getString("itemName", itemName);
        itemType = bundle.getInt("itemType", itemType);
        startQty = bundle.getInt("startQty", startQty);
        sizeName = bundle.getString("sizeName", sizeName);
        barcode = bundle.getString("barcode", barcode);
        // origLoc defaults to an empty string so the equals check below works even without the
        // argument.
        origLoc = bundle.getString("origLoc", "");
      }

      inflater = getActivity().getLayoutInflater();

      // Inflated with no parent because the AlertDialog supplies the container through setView.
      @SuppressLint("InflateParams")
      final View mainView = inflater.inflate(R.layout.dialog_return_item, null);
      TextView txItemName;
      final EditText tiQty;

      txItemName = mainView.findViewById(R.id.item_name);
      txItemName.setText(itemName);
      if (sizeName != null && !sizeName.isEmpty())
      {
        // Example title: "Jersey - L", followed by " : " and the barcode when one exists.
        txItemName.setText(txItemName.getText().toString() + " - " + sizeName);
      }

      if (barcode != null && !barcode.isEmpty())
      {
        txItemName.setText(txItemName.getText().toString() + " : " + barcode);
      }

      tiQty = mainView.findViewById(R.id.qty);
      // Starts at 1, and every touch clears the field so a new number can be typed. Returning
      // false lets the normal focus and cursor handling go ahead.
      tiQty.setText("1");
      tiQty.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
          ((EditText)view).setText("");
          return false;
        }
      });

      // sub items and single-use items are always returned one at a time
      if (itemType == 3 || itemType == 4)
      {
        // With the field hidden it keeps "1", which becomes the returned quantity.
        mainView.findViewById(R.id.qty_container).setVisibility(View.GONE);
      }

      // The destinations are Inventory ("main"), Stage ("stg") unless the entry came from staging,
      // and Recycle Bin ("rcy"). Example: a staged entry offers only Inventory and Recycle Bin.
      List<JSONObject> lsJson = new ArrayList<>();

      try
      {
        JSONObject json = new JSONObject();
        json.put("locationId", FROM_MAIN);
        json.put("locationName", "Inventory");
        lsJson.add(json);

      } catch (JSONException | NullPointerException e)
      {
        //no op
      }

      if (!origLoc.equals("stg"))
      {
        try
        {
          JSONObject json = new JSONObject();
          json.put("locationId", "stg");
          json.put("locationName", "Stage");
          lsJson.add(json);

        } catch (JSONException | NullPointerException e)
        {
          //no op
        }
      }

      try
      {
        JSONObject json = new JSONObject();
        json.put("locationId", "rcy");
        json.put("locationName", "Recycle Bin");
        lsJson.add(json);

      } catch (JSONException | NullPointerException e)
      {
        //no op
      }

      final Spinner locationSpinner = mainView.findViewById(R.id.location_spinner);
      // Each choice is labelled by its locationName.
      JsonAdapter adapter = new JsonAdapter(getActivity(), android.R.layout.simple_list_item_1, lsJson, "locationName");
      locationSpinner.setAdapter(adapter);

      final EditText etInput = mainView.findViewById(R.id.comments_input);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);

      builder.setView(mainView)
      .setPositiveButton("Return", new DialogInterface.OnClickListener()
      {
        // For counted types the quantity must be between 1 and startQty; otherwise the button just
        // closes the dialog without returning anything. Example: with startQty 3, entering 5 or
        // text that isn't a number (parsed as -1) does nothing. The host activity is cast to
        // ReturnItemActivity, so the dialog only works there.
        public void onClick(DialogInterface dialog, int id)
        {
          int qty = -1;
          String location = "main";

          qty = Util.parseInt(tiQty.getText().toString(), -1);
          if (itemType != 3 && itemType != 4)
          {
            if (qty <= 0)
            {
              return;
            }

            if (qty > startQty)
            {
              return; //can't return more than we have
            }
          } //end of if itemType check

          JSONObject json;
          try
          {
            json = (JSONObject)locationSpinner.getSelectedItem();
            location = json.getString("locationId");
          } catch (JSONException | ClassCastException e)
          {
            Debug.warn("Unable to get exchange reason.", e);
          }

          String comments = etInput.getText().toString();
          // Re-parsed with a default of 1, so types 3 and 4, whose field is hidden, always return
          // one unit.
          int getSelectedQty = Util.parseInt(tiQty.getText().toString(), 1);

          ((ReturnItemActivity)getActivity()).handleReturnItemDialogResults(invId, getSelectedQty, origLoc, location, comments);
        }
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          //no op
        }
      });
      // Create the AlertDialog object and return it
      return builder.create();
    } //end of onCreateDialog
  } //end of ReturnItemDialog

  /**
   * The redraw here still uses the unchanged mUser. The updated inventory arrives later, when
   * ReturnItemTask's response reaches handleReturnItemResponse.
   */
  private void handleReturnItemDialogResults(int invId, int qty, String origLoc, String newLoc, String comments)
  {
    if (mUser == null)
    {
      Toast.makeText(mContext, "No user data", Toast.LENGTH_SHORT).show();
      return;
    }

    commitReturn(invId, qty, origLoc, newLoc, comments);
    refreshTable();
  }

  /**
   * Copies every element except the one at idx; an out-of-range idx yields a full copy.
   */
  private JSONArray jsonRemoveAt(int idx, JSONArray in)
  {
    JSONArray out = new JSONArray();

    for (int i = 0; i < in.length(); i++)
    {
      if (i != idx)
      {
        try
        {
          out.put(in.get(i));
        } catch (JSONException e)
        {
          //no op
        }
      }
    } //end of for i

    return out;
  } //end of jsonRemoveAt

  private void testReturn()
  {
    Log(0,"--testIssue--");
  }

  /**
   * Searches the user's primary, staged and lost lists, in that order, for the inventory id. The
   * list where the entry is actually found sets the origin sent to the server, overriding the
   * origLoc the row carried. An entry missing from all three lists stops with a toast.
   */
  private void commitReturn(int invId, int qty, String origLoc, String newLoc, String comments)
  {
    Log(0,"--commitIssue--");

    String findLocation;

    UserInventory i = null;

    findLocation = origLoc;
    for (UserInventory t : mUser.getPrimaryInventoryList())
    {
      if (t.getId() == invId)
      {
        i = t;
        findLocation = "pri";
        break;
      }
    } //end of for i

    if (i == null)
    {
      findLocation = origLoc;
      for (UserInventory t : mUser.getStagedList())
      {
        if (t.getId() == invId)
        {
          i = t;
          findLocation = "stg";
          break;
        }
      } //end of for i
    } //end of if i == null

    if (i == null)
    {
      findLocation = origLoc;
      for (UserInventory t : mUser.getLostList())
      {
        if (t.getId() == invId)
        {
          i = t;
          findLocation = "lst";
          break;
        }
      } //end of for i
    } //end of if i == null

    if (i == null)
    {
      Toast.makeText(mContext, "Invalid item object.", Toast.LENGTH_SHORT).show();
      return;
    }

    returnItem(invId, i.getItemId(), qty, i.getSeason(), i.getSizeId(), i.getSubId(),findLocation, newLoc, comments, false);
  } //end of commitReturn

  /**
   * Requests a real return (dry run off from commitReturn) using the current sport and the user's
   * cloud id. The task runs asynchronously, so this returns before the server answers.
   */
  private void returnItem(int invId, String itemId, int qty, int seasonId, String sizeId, String subId, String origLoc, String newLoc, String comments, boolean isDryRun)
  {
    if (mUser == null)
    {
      Toast.makeText(mContext, "Invalid user object.", Toast.LENGTH_SHORT).show();
      return;
    }

    String sportId = Util.getCurrentSport(mContext);
    String userId = mUser.getCloudId();

    new ReturnItemTask(mContext, sportId, userId, invId, itemId, qty, seasonId, sizeId, subId, origLoc, newLoc, comments, isDryRun).execute();
  } //end of returnItem

  /**
   * Success needs a transferTransaction object and every listed item with err exactly 1. A missing
   * err counts as 0, which is a failure. Example: items with err 1 and err 0 give the failure
   * toast and no update. A transaction with an empty items list counts as success.
   */
  private void handleReturnItemResponse(JSONObject json)
  {
    String msg = "Result: " + json.toString();
    Log(0,msg);


    JSONObject jTransferTxn;
    JSONObject jUser;
    boolean isDryRun;

    jTransferTxn = json.optJSONObject("transferTransaction");
    jUser = json.optJSONObject("user");
    isDryRun = json.optBoolean("dryRun", false);

    boolean hasError = jTransferTxn == null;
    List<String> itemIds = new ArrayList<>();

    JSONArray jItems;
    jItems = jTransferTxn == null ? null : jTransferTxn.optJSONArray("items");

    if (jItems != null)
    {
      for (int i = 0; i < jItems.length(); i++)
      {
        JSONObject jItem = jItems.optJSONObject(i);
        if (jItem != null)
        {
          itemIds.add(jItem.optString("itemId"));

          if (jItem.optInt("err") != 1)
          {
            hasError = true;
          }
        }
      } //end of for jItems.length
    }

    if (hasError)
    {
      Toast.makeText(mContext, "Unable to return item.", Toast.LENGTH_SHORT).show();
    } else
    {
      try
      {
        // A JSONException while parsing the returned user is logged and mUser keeps its old value,
        // but the sync and redraw below still run.
        mUser = new User(jUser);
        db.updateUser(mUser);

      } catch (JSONException e)
      {
        Log(4,"Unable to merge user data.", e);
      }

      String[] arr = new String[itemIds.size()];
      for (int i = 0; i < itemIds.size(); i++)
      {
        arr[i] = itemIds.get(i);
      }

      // Starts a background sync limited to the item ids listed in the transaction.
      SyncService.startSync(mContext, null, arr);

      refreshTable();
    } //end of if (hasError) { } else {}
  } //end of handleReturnItemResponse

  /**
   * The foreground-dispatch pending intent uses SINGLE_TOP, so a detected tag is delivered here to
   * this same instance instead of starting a new one.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    Log(0,"--onNewIntent--");

    //Handling foreground detection by means if the tag is detected
    processNfcMessage(intent);
  } //end of onNewIntent

  /**
   * Enables foreground dispatch only when the device has NFC and it is turned on; otherwise it
   * only logs. The tech lists match tags supporting either Ndef or NdefFormatable, since each
   * inner array is a separate alternative.
   */
  private void startNfcForground()
  {
    Log(0, "--startNfcForground--");

    mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

    if (mNfcAdapter == null)
    {
      Log(0, "No NFC hardware.");
    } else
    {
      if (!mNfcAdapter.isEnabled())
      {
        Log(0, "NFC is disabled.");
      } else
      {
        if (mNfcPendingIntent == null)
        {
          mNfcPendingIntent = PendingIntent.getActivity(this, 0,
          new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        if (mNfcIntentFilters == null)
        {
          mNfcIntentFilters = new IntentFilter[]{};
        }

        if (mNfcTechLists == null)
        {
          mNfcTechLists = new String[][]{new String[]{Ndef.class.getName()},
          new String[]{NdefFormatable.class.getName()}};
        }

        if (mNfcAdapter != null && mNfcPendingIntent != null)
        {
          mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mNfcIntentFilters, mNfcTechLists);
        } else
        {
          Log(3, "Unable to start foreground NFC service.");
        } //end of if adapter
      } //end of if / else NFC enabled
    } //end of if / else hardware available
  } //end of startNfcForground

  /**
   * Safe to call when no adapter was found; it only undoes what startNfcForground set up.
   */
  private void stopNfcForground()
  {
    Log(0, "--stopNfcForground--");

    if (mNfcAdapter != null)
    {
      mNfcAdapter.disableForegroundDispatch(this);
    }
  } //end of stopNfcForground

  /**
   * Acts only on the three tag-discovered actions and ignores tags without NDEF messages. For each
   * message, records of the two custom MIME types are parsed as ASCII JSON into an NfcTag and
   * looked up by its id. A message with no such record is looked up by the tag's hex hardware id
   * instead.
   */
  private void processNfcMessage(Intent intent)
  {
    Log(0,"--processNfcMessage--");

    String action;

    if (intent == null)
    {
      return;
    }

    action = intent.getAction();
    if (action == null)
    {
      return;
    }

    if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
            action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) ||
            action.equals(NfcAdapter.ACTION_TECH_DISCOVERED))
    {
      NdefRecord[] lsNdefRecords;
      Tag myTag;
      byte[] tagId;

      myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      tagId = myTag.getId();

      // Example: id bytes 0x04 and 0xA1 give "0x04a1".
      String strId = bytesToHexString(tagId);

      Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      if (rawMessages == null)
      {
        return;
      }

      NdefMessage[] messages = new NdefMessage[rawMessages.length];

      String lsMimeTypeRecords;
      boolean isCustom;

      for (int i = 0; i < rawMessages.length; i++)
      {
        isCustom = false;
        messages[i] = (NdefMessage)rawMessages[i];
        lsNdefRecords = messages[i].getRecords();

        for (NdefRecord ndefRecord : lsNdefRecords)
        {
          lsMimeTypeRecords = ndefRecord.toMimeType();
          if (lsMimeTypeRecords == null)
          {
            continue;
          }

          if (lsMimeTypeRecords.equals("application/com.telmevio") || lsMimeTypeRecords.equals("application/vnd.at-equipcheck+json"))
          {
            try
            {
              byte[] payload = ndefRecord.getPayload();
              if (payload == null)
              {
                continue;
              }

              NfcTag tag = new NfcTag(new String(payload, Charset.forName("US-ASCII")));
              isCustom = true;

              processNfcTag(tag);
            } catch (JSONException e)
            {
              Log(3, "Unable to parse NFC record.", e);
            } //end of try catch
          } //end of if
        } //end of for NdefRecord

        // isCustom is reset for each message, so the hardware-id lookup can run once for each
        // message without a custom record.
        if (!isCustom)
        {
          //do lexicon search
          new BarcodeLookupTask().execute(strId);
        }
      } //end of for on rawMessages

    } //end of if action.equals

  } //end of processNfcMessage

  /**
   * Returns null for a null or empty array. Otherwise it writes two lowercase hex digits per byte
   * after "0x"; the masks drop the sign extension of negative bytes.
   */
  private String bytesToHexString(byte[] b)
  {
    if (b == null || b.length <= 0)
    {
      return null;
    }

    StringBuilder bld = new StringBuilder("0x");
    char hex[] = new char[2];

    for (int i = 0; i < b.length; i++)
    {
      hex[0] = Character.forDigit((b[i] >>> 4) & 0x0F, 16);
      hex[1] = Character.forDigit((b[i] & 0x0F), 16);
      System.out.println(hex);
      bld.append(hex);
    }

    return bld.toString();
  } //end of bytesToHexString

  /**
   * A tag version newer than NfcTag.TAG_VERSION is only logged and still processed; an empty id
   * stops processing.
   */
  private void processNfcTag(NfcTag tag)
  {
    Log(0, "processNfcTag: " + tag.toString());

    int version;
    String id;

    version = tag.getVersion();
    if (version > NfcTag.TAG_VERSION)
    {
      Log(3, "Tag is a newer version than we have.");
    }

    id = tag.getId();
    if (id.isEmpty())
    {
      Log(3, "No id number for this tag.");
      return;
    }

    new BarcodeLookupTask().execute(id);
  } //end of processNfcTag

  private void startScanners()
  {
    HoneywellScanner.startScanner(this, honeywellBarcodeDataReceiver);
  }

  private void stopScanners()
  {
    HoneywellScanner.stopScanner(this, honeywellBarcodeDataReceiver);
  }

  /**
   * Scan type 1 selects a user and type 2 selects an item; other types are skipped. Results are
   * applied in the order given, so a user followed by that user's item selects the person first
   * and then opens the item. The toast appears only when nothing matched.
   */
  @Override
  public void onBarcodeLookupComplete(List<HoneywellScanner.ScannedObject> result)
  {
    boolean hasItems = false;

    for (HoneywellScanner.ScannedObject obj : result)
    {
      // scan type 1: user, 2: item
      if (obj.getScanType() == 1)
      {
        selectUser(obj.getUserId());

        hasItems = true;
      } else if (obj.getScanType() == 2)
      {
        selectItem(obj.getItemId(), obj.getSizeId(""), obj.getSubId(""));

        hasItems = true;
      } else
      {
        continue;
      }
    } //end of for

    if (hasItems)
    {
      refreshTable();
    } else
    {
      Toast.makeText(mContext, "Barcode not found.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Searches the local database off the UI thread, one scanned string at a time, and merges the
   * matches. On the UI thread, each match is tried as a User and then as an Item; a failed cast is
   * caught and that branch is skipped. Cancelling stops after the current string.
   */
  private class BarcodeLookupTask extends AsyncTask<String, String, List<Object>>
  {
    private String[] scannedBarcodes;

    @Override
    protected List<Object> doInBackground(String... strings)
    {
      scannedBarcodes = strings;

      List<Object> ls = new ArrayList<>();

      for (String s : strings)
      {
        ls.addAll(db.searchBarcode(s));

        if (isCancelled())
        {
          break;
        }
      } //end of for

      return ls;
    }

    /**
     * Exact string match against the strings given to this run; a null barcode never matches.
     */
    private boolean wasScannedBarcode(String barcode)
    {
      for (String s : scannedBarcodes)
      {
        if (s.equals(barcode))
        {
          return true;
        }
      } //end of for

      return false;
    }

    @Override
    protected void onPostExecute(List<Object> result)
    {
      for (Object o : result)
      {
        try
        {
          User u = (User)o;
          selectUser(u.getCloudId());

        } catch (ClassCastException e)
        {
          //no op
        }

        try
        {
          Item item = (Item)o;
          JSONObject invItem = new JSONObject();

          String sizeId;

          // item types: 1 unsized, 2 sized, 3 sub items, 4 single-use
          switch (item.getType())
          {
            // For sized items the size whose own barcode was scanned is chosen; the first match
            // wins, because break leaves only the loop.
            case 2:
              for (ItemSize s : item.getSizeList())
              {
                if (wasScannedBarcode(s.getBarcode()))
                {
                  sizeId = s.getId();

                  selectItem(item.getCloudId(), sizeId, null);
                  break;
                }
              } //end of for sizes
              break;
            // For sub-item items the matching sub id is passed as the third argument, even though
            // it is stored in sizeId.
            case 3:
              for (SubItem s : item.getSubItemList())
              {
                if (wasScannedBarcode(s.getBarcode()))
                {
                  sizeId = s.getId();

                  selectItem(item.getCloudId(), null, sizeId);
                  break;
                }
              } //end of for sub items
              break;
            case 1:
            case 4:
              // Unsized and single-use items need no size or sub id.
              selectItem(item.getCloudId(), null, null);
              break;
          } //end of switch

        } catch (ClassCastException e)
        {
          //no op
        }
      }

      refreshTable();
    }
  }


  /**
   * Sends one return to the server while a cancelable progress dialog is shown and screen
   * orientation is locked. Every finishing path (post-execute or cancel) dismisses the dialog and
   * restores the orientation saved in onPreExecute.
   */
  private class ReturnItemTask extends AsyncTask<Void, Integer, HttpResponse>
  {
    /**
     * Shadows the activity's field of the same name and holds the orientation to restore.
     */
    private int mLastOrientation;
    private Context context;

    // input variables
    private String sportId;
    private String userId;
    private int invId;
    private String itemId;
    private int qty;
    private int seasonId;
    private String sizeId;
    private String subId;
    private String origLoc;
    private String destLoc;
    private String comments;
    private boolean dryRun;

    private ProgressDialog progBar;

    private ReturnItemTask(Context context, String sportId, String userId, int invId, String itemId, int qty, int seasonId, String sizeId, String subId, String origLoc, String destLoc, String comments, boolean dryRun)
    {
      this.context = context;

      this.sportId = sportId;
      this.userId = userId;
      this.invId = invId;
      this.itemId = itemId;
      this.qty = qty;
      this.seasonId = seasonId;
      this.sizeId = sizeId;
      this.subId = subId;
      this.origLoc = origLoc;
      this.destLoc = destLoc;
      this.comments = comments;
      this.dryRun = dryRun;
    } //end of constructor

    /**
     * The Cancel button cancels the dialog, which triggers the cancel listener. That listener
     * cancels the task with interruption, so onCancelled runs instead of onPostExecute.
     */
    private void setupProgBar()
    {
      progBar = new ProgressDialog(context);
      progBar.setCancelable(true);
      progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          progBar.cancel();
        } //end onClick
      }); //end progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()

      progBar.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          progBar.setMessage("Canceling...");
          cancelTask();
        } //end onCancel
      }); //end progBar.setOnCancelListener(new DialogInterface.OnCancelListener()
    } //end of setupProgBar

    /**
     * The dialog is created hidden and appears with its first message.
     */
    private void setProgBarMessage(String msg)
    {
      if (progBar == null)
      {
        return;
      }

      progBar.setMessage(msg);
      if (!progBar.isShowing())
      {
        progBar.show();
      }
    } //end of setProgbarMessage

    @Override
    protected void onPreExecute()
    {
      // The lock uses SCREEN_ORIENTATION_LOCKED, which needs API 18; older devices are left
      // unlocked.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
        mLastOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); //api 18

      } //end if api >= 18

      setupProgBar();
    }

    @Override
    protected HttpResponse doInBackground(Void... params)
    {
      Log("doInBackground");

      try
      {
        Thread.sleep(100);
      } catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      // Triggers onProgressUpdate on the UI thread, which shows "Please Wait...".
      publishProgress(0);

      HttpResponse resp = null;
      String url = "";
      JSONObject data = new JSONObject();

      try
      {
        data.put("sportId", sportId);
        data.put("userId", userId);
        data.put("invId", invId);
        data.put("itemId", itemId);
        data.put("qty", qty);
        // seasonId and destLoc are sent only when set. A null sizeId or subId passed to put
        // removes the key, so those are also left out when null.
        if (seasonId > 0)
        {
          data.put("seasonId", seasonId);
        }
        data.put("sizeId", sizeId);
        data.put("subId", subId);
        data.put("origLoc", origLoc);
        if (destLoc != null)
        {
          data.put("destLoc", destLoc);
        }
        data.put("comments", comments);
        data.put("dryRun", dryRun);
      } catch (JSONException e)
      {
        Log(4, "Unable to add request data.", e);
      }

      url = Consts.hostAddress(mContext) + "/api/transfer";
      // Example endpoint: a host address from Consts followed by "/api/transfer".
      resp = NetworkRequest.makeRequest(mContext, url, 1, "return", data);
      Log(0, resp.toString());

      // onPostExecute tests getServerResponse itself, not the 604 status set here.
      if (resp.getServerResponse() == null)
      {
        resp.setStatus(604); //if this is null, the json failed to parse
        return resp;
      }

      resp.getStatus();

      return resp;
    } //end of doInBackground

    @Override
    protected void onProgressUpdate(Integer... values)
    {
      Log("onProgressUpdate");

      // Only progress value 0 is published; any value other than 0 or 1 is ignored.
      switch (values[0])
      {
        case 0:
          setProgBarMessage("Please Wait...");
          break;
        case 1:
          setProgBarMessage("Validating...");
          break;
      }
    } //end of onProgressUpdate

    private void cancelTask()
    {
      cancel(true);
    }

    @Override
    protected void onCancelled(HttpResponse result)
    {
      super.onCancelled(result);

      if (progBar != null)
      {
        progBar.dismiss();
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
        setRequestedOrientation(mLastOrientation);
      }
    }

    /**
     * A dry run or missing response stops after the toast and orientation restore; only a real,
     * parsed response reaches handleReturnItemResponse.
     */
    @Override
    protected void onPostExecute(HttpResponse resp)
    {
      if (progBar != null)
      {
        progBar.dismiss();
      }

      if (dryRun || resp.getServerResponse() == null)
      {
        if (resp.getServerResponse() == null)
        {
          //some unknown error while testing
          Toast.makeText(mContext, "Unable to return item.", Toast.LENGTH_SHORT).show();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
          setRequestedOrientation(mLastOrientation);
        }

        return;
      } //end of if dryRun

      handleReturnItemResponse(resp.getServerResponse());

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
        setRequestedOrientation(mLastOrientation);
      }

    } //end of onPostExecute

  } //end of ReturnItemTask


  /**
   * JSON form of an item passed to this screen in the launch bundle. Keys missing from the JSON
   * leave the matching field null, or 0 for type. The chartId, name and from keys are declared but
   * never read or written here.
   */
  public static class BundledItem
  {
    private static final String ITEM_ID = "itemId";
    private static final String SUB_ID = "subId";
    private static final String SIZE_CHART_ID = "chartId";
    private static final String SIZE_ID = "sizeId";
    private static final String NAME = "name";
    private static final String BARCODE = "barcode";
    private static final String TYPE = "type";
    private static final String FROM = "from";

    String itemId;
    int type;
    String barcode;
    String sizeName;
    String sizeId;
    String subId;

    public BundledItem()
    {
    }

    /**
     * Invalid JSON is swallowed, leaving every field unset.
     */
    public BundledItem(String json)
    {
      try
      {
        fromJSON(new JSONObject(json));

      } catch (JSONException e)
      {
        //no op
      }
    }

    public BundledItem(JSONObject json)
    {
      fromJSON(json);
    }

    /**
     * Only keys present in the JSON overwrite fields, so earlier values survive when a key is
     * absent.
     */
    private void fromJSON(JSONObject json)
    {
      if (json.has(ITEM_ID))
      {
        itemId = json.optString(ITEM_ID);
      }

      if (json.has(TYPE))
      {
        type = json.optInt(TYPE);
      }

      if (json.has(BARCODE))
      {
        barcode = json.optString(BARCODE);
      }

      if (json.has(SIZE_ID))
      {
        sizeId = json.optString(SIZE_ID);
      }

      if (json.has(SUB_ID))
      {
        subId = json.optString(SUB_ID);
      }
    } //end of fromJSON

    public String getItemId()
    {
      // Never returns null, which lets callers pass it to selectItem directly.
      return itemId == null ? "" : itemId;
    }

    public void setItemId(String itemId)
    {
      this.itemId = itemId;
    }

    public String getSizeId()
    {
      return sizeId;
    }

    public void setSizeId(String sizeId)
    {
      this.sizeId = sizeId;
    }

    public String getSubId()
    {
      return subId;
    }

    public void setSubId(String subId)
    {
      this.subId = subId;
    }

    /**
     * Leaves out null fields and a type of 0. Example: itemId "a1" with sizeId "s2" gives
     * {"itemId":"a1","sizeId":"s2"}. The output can be read back through the String constructor.
     */
    private JSONObject toJSON()
    {
      JSONObject jIi = new JSONObject();
      try
      {
        if (itemId != null)
        {
          jIi.put(ITEM_ID, itemId);
        }

        if (type > 0)
        {
          jIi.put(TYPE, type);
        }

        if (barcode != null)
        {
          jIi.put(BARCODE, barcode);
        }

        if (sizeId != null)
        {
          jIi.put(SIZE_ID, sizeId);
        }

        if (subId != null)
        {
          jIi.put(SUB_ID, subId);
        }

      } catch (JSONException e)
      {
        //no op
      }

      return jIi;
    } //end of toJSON

    /**
     * The string form is the JSON that the String constructor parses.
     */
    @NonNull
    @Override
    public String toString()
    {
      return toJSON().toString();
    }
  } //end of BundledItem class


  //region "generic helpers"
  private void Log(String msg)
  {
    // Messages without a level are logged at level 1; every overload ends in Debug.Log with this
    // activity as context.
    Log(1, msg);
  }

  private void Log(int level, String msg)
  {
    Log(level, msg, null);
  }

  private void Log(int level, String msg, Exception e)
  {
    Debug.Log(mContext, level, msg, e);
  } //end of Log
  //endregion

  public void HARDWARE_SCANNER()
  {
  }

  public void NFC()
  {
  }

} //end
