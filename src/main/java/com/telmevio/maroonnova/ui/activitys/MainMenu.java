/*
 * The main screen of the app. It hosts one of four list fragments (home, users, items, orders) in
 * a single content container and swaps them with setFragment, which records the showing one in
 * currentFragmentId. That id drives most behaviour: which barcode request the FAB starts, which
 * toolbar spinner and options menu are bound, where search text goes, what refresh reloads, which
 * contextual action menu runs, and how hardware scans are routed. Choosing a sport in the drawer
 * header or the home spinner goes through changeSport, which rebuilds the drawer's inventory
 * module entries, reloads the visible list directly and starts a background sync for everything
 * else. Results from barcode capture and edit screens come back through onActivityResult, keyed by
 * the RC_ constants.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.Main;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.adapter.UserGroupAdapter;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.barcodereader.HoneywellScanner;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.model.OrderItem;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SizeChartSize;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.SportInvModule;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.fragments.HomeFragment;
import com.telmevio.maroonnova.ui.fragments.ItemListFragment;
import com.telmevio.maroonnova.ui.fragments.OrderListFragment;
import com.telmevio.maroonnova.ui.fragments.UserListFragment;
import com.telmevio.maroonnova.utils.Analytics;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener,
		HomeFragment.OnHomeFragmentInteractionListener,
		UserListFragment.OnUserListFragmentInteractionListener,
		ItemListFragment.OnItemListFragmentInteractionListener,
		OrderListFragment.OnOrderListFragmentInteractionListener,
		NetworkRequest.NetworkErrorDialog.OnFragmentListener,
		HoneywellScanner.BarcodeLookupTask.OnTaskComplete {

    //region : Variables :
	private static final int RC_BARCODE_MAIN = 1;
	/**
	 * Each list fragment has its own barcode request code, so onActivityResult can tell which
	 * screen started the scan and how to use the result.
	 */
	private static final int RC_BARCODE_USER_LIST = 2;
	private static final int RC_BARCODE_ITEM_LIST = 3;
	private static final int RC_BARCODE_ORDER_LIST = 4;

	public static final int RC_ENTER_OFFLINE_DIALOG_REFRESH_ITEMS = 20;

	/**
	 * When edit screens return with these codes, the matching list is refreshed whatever the
	 * result code is.
	 */
	private static final int RC_EDIT_USER = 5;
	private static final int RC_EDIT_ITEM = 6;

	/**
	 * Fragment ids are stored in currentFragmentId and saved under "frag". In onCreate, any other
	 * value goes to the default branch and shows the home fragment. That includes 0 on a fresh
	 * start and -1 from a bundle without the key.
	 */
	public static final int HOME_FRAGMENT = 1;
	public static final int USER_LIST_FRAGMENT = 2;
	public static final int ITEM_LIST_FRAGMENT = 3;
	public static final int ORDER_LIST_FRAGMENT = 4;
	/**
	 * This is 0 until the first setFragment call. setFragment uses replace for any value of 0 or
	 * more and add only for a negative value, which happens when a restored bundle had no "frag"
	 * entry.
	 */
	private int currentFragmentId;
	/**
	 * Holds the activity itself. It is passed wherever a Context is needed, and as the listener
	 * for barcode lookups.
	 */
	private MainMenu mContext;
	/**
	 * A snapshot of the sports, rebuilt each time the sport dialog opens.
	 * handleSelectSportDialogResult reads the dialog's index back against it, so its order must
	 * match the names the dialog showed.
	 */
	private JSONArray mjSports;
	/**
	 * Cloud id of the active sport. changeSport compares new ids against it to skip the refresh
	 * and sync work, and onPause writes it back to settings.
	 */
	private String mCurrentSportId;
	/**
	 * Kept because onCreateOptionsMenu runs after onCreate and still needs the saved "curMenu"
	 * value.
	 */
	private Bundle mSavedInstanceState;

	/**
	 * Each fragment is created lazily on first use and then reused, so switching back shows the
	 * same instance.
	 */
	private HomeFragment homeFragment;
	private UserListFragment userListFragment;
	private ItemListFragment itemListFragment;
	private OrderListFragment orderListFragment;

    Toolbar			mToolbar;
	/**
	 * One spinner is shared by all fragments. Each setup method rebinds its adapter and listener,
	 * so code that reads the adapter casts it and catches the failure when another fragment's
	 * adapter is bound.
	 */
	Spinner			mToolbarSpinner;
	Menu			mMenu;
	/**
	 * Menu resource currently inflated. 0 means none has been chosen yet, and -1 means the menu
	 * was cleared with no resource.
	 */
	int				mMenuId;
	SearchView		mSearchView;
	FloatingActionButton mFab;
	/**
	 * The contextual action bar opened when a list enters multi-select. It is set back to null
	 * when the bar is finished or destroyed.
	 */
	ActionMode		mActionMode;
	/**
	 * Orders that contain the last scanned item. They are shown in place of the normal filter
	 * while the order spinner sits at position 5.
	 */
	List<Order>		mOrderSearchResults;

    //navigation drawer
	TextView		headerSportTv;
	/**
	 * The sport name and its caret both open the sport picker. The logout row sits in the same
	 * drawer header.
	 */
	TextView		headerSportCaretTv;
	ImageView		headerAvatarView;
	TextView		headerNameTv;
	LinearLayout	headerLogoutLayout;
	TextView		headerLogoutIcon;

    /**
     * Opened in onCreate before loadSettings, because changeSport reads the sport from it during
     * that first call.
     */
    DOA db;
	//endregion

	//region : Initialize ApplicationContext :
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        Analytics.basicLog(Analytics.EVENT_MAIN_MENU);

        //region :  Setup/Open Database :
        db = new DOA(mContext);
        // Must be open before loadSettings below, which looks up the saved sport here.
        db.open();
        //endregion

        //setup ui
        setupUI();

        //load settings
        loadSettings();

        //load saved instance state
        mSavedInstanceState = savedInstanceState;
        // Restores the fragment that was showing. If the key is missing the value is -1, which
        // falls to the home fragment in the switch below.
        if(savedInstanceState != null) {
            currentFragmentId = savedInstanceState.getInt("frag", -1);
        }

        switch(currentFragmentId){
            case USER_LIST_FRAGMENT:
                showUserListFragment();
                break;
            case ITEM_LIST_FRAGMENT:
                // The item list's sub type is restored from "subType". 0 is the default and
                // selects the category spinner layout in showItemFragment.
                showItemFragment(savedInstanceState != null ? savedInstanceState.getInt("subType", 0) : 0);
                break;
            case ORDER_LIST_FRAGMENT:
                showOrderListFragment();
                break;

            //default: Home Fragment
            default:
            	showHomeFragment();
                break;
        }
    }

    /**
     * Inflates the layout and wires the toolbar, FAB, drawer and its header views. It must run
     * before loadSettings, which writes the sport and user into those header views.
     */
    private void setupUI() {
    	//inflate
		setContentView(R.layout.activity_main_menu);

		//setup toolbar
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mToolbar.setTitle("");

		//setup fab
		mFab = findViewById(R.id.fab);
		// The request code depends on the fragment showing. Only the home scan omits the
		// single-barcode context extra; the three list scans ask for one barcode.
		mFab.setOnClickListener(v -> {
			switch(currentFragmentId){
				case HOME_FRAGMENT:
					Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
					startActivityForResult(intent, RC_BARCODE_MAIN);
					break;
				case USER_LIST_FRAGMENT:
					intent = new Intent(mContext, BarcodeCaptureActivity.class);
					intent.putExtra(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
					startActivityForResult(intent, RC_BARCODE_USER_LIST);
					break;
				case ITEM_LIST_FRAGMENT:
					intent = new Intent(mContext, BarcodeCaptureActivity.class);
					intent.putExtra(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
					startActivityForResult(intent, RC_BARCODE_ITEM_LIST);
					break;
				case ORDER_LIST_FRAGMENT:
					intent = new Intent(mContext, BarcodeCaptureActivity.class);
					intent.putExtra(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
					startActivityForResult(intent, RC_BARCODE_ORDER_LIST);
					break;
			}
		});

		//setup navigation drawer
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
				mToolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		// Registering the toggle as drawer listener and syncing it keeps the toolbar's drawer icon
		// in step with the open or closed state.
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		Notepad.setupNotepad(drawer, findViewById(R.id.note_pad_drawer));

		// The drawer's header is its first header view, at index 0.
		View headerView = navigationView.getHeaderView(0);
		headerSportTv = headerView.findViewById(R.id.nav_header_sport_name);
		headerSportCaretTv = headerView.findViewById(R.id.nav_header_sport_name_caret);
		headerAvatarView = headerView.findViewById(R.id.nav_header_user_avatar);
		headerNameTv = headerView.findViewById(R.id.nav_header_user_display_name);
		headerLogoutLayout = headerView.findViewById(R.id.nav_header_logout_button);
		headerLogoutIcon = headerView.findViewById(R.id.nav_header_logout_icon);

		headerSportTv.setOnClickListener(v -> showSelectSportDialog());
		headerSportCaretTv.setOnClickListener(v -> showSelectSportDialog());
		headerLogoutIcon.setTypeface(Util.FontManager.getTypeface(mContext, "fontawesome-webfont.ttf"));
		headerLogoutLayout.setOnClickListener(v -> logout());

		// The order entry in the drawer is shown only when the account configuration reports an
		// order module.
		boolean hasOrdersModule = Util.getAccountConfig(mContext).hasOrderModule();
		toggleVisNavDrawerItem(navigationView, R.id.nav_receive_order, hasOrdersModule);

		if(Debug.isDebug()) {
			findViewById(R.id.debug_mode_label).setVisibility(View.VISIBLE);
		}
	}
	//endregion

    //region : Overrides :
    @Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A search submitted while this activity is on top arrives here as ACTION_SEARCH, and its
		// query is handed straight to SearchResultsActivity.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Log("Search - "+query);
			SearchResultsActivity.search(mContext, query);
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		Log("--onResume--");

		// The scanner receiver is registered in onResume and unregistered in onPause, so hardware
		// scans reach this screen only while it is in the foreground.
		startScanners();

		//set toolbar text
		mToolbar.setTitle("");
	}

	@Override
	public void onPause(){
		super.onPause();

		Log("--onPause--");

		stopScanners();

		// Persists the current sport whenever the screen is paused.
		saveSettings();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Four values are saved: fragment id, the item list's sub type, the spinner position and
        // the inflated menu id. onCreate and onCreateOptionsMenu read back "frag", "subType" and
        // "curMenu".
        outState.putInt("frag", currentFragmentId);
        if(itemListFragment != null) {
			outState.putInt("subType", itemListFragment.getSubType());
		}
        if(mToolbarSpinner != null) {
			outState.putInt("toolbarSpinnerPos", mToolbarSpinner.getSelectedItemPosition());
		}
		outState.putInt("curMenu", mMenuId);
	}

    @Override
    public void onBackPressed() {
	    // Back first closes an open start drawer, then an open end drawer, then returns to home
	    // from any other fragment. Only from home does it leave the activity.
	    DrawerLayout drawer = findViewById(R.id.drawer_layout);
	    if (drawer.isDrawerOpen(GravityCompat.START)) {
		    drawer.closeDrawer(GravityCompat.START);
	    }else if (drawer.isDrawerOpen(GravityCompat.END)) {
		    drawer.closeDrawer(GravityCompat.END);
	    }else if (currentFragmentId != HOME_FRAGMENT){
			showHomeFragment();
	    } else {
		    super.onBackPressed();
	    }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	mMenu = menu;
		// The show methods call switchMenuOptions during onCreate while mMenu is still null. That
		// call returns before recording an id, so mMenuId is usually 0 here. It is then taken from
		// the saved "curMenu" value, or defaults to menu_home on a fresh start or when the saved
		// value is -1.
		if (mMenuId == 0) {
			if (mSavedInstanceState != null) {
				mMenuId = mSavedInstanceState.getInt("curMenu", -1);
			}
			if (mMenuId <= 0) {
				mMenuId = R.menu.menu_home;
			}
		}
		switchMenuOptions(mMenuId);
		return true;
	}

	/**
	 * Replaces the options menu. null clears it and stores -1. A negative id clears it but keeps
	 * that id. Any other id inflates the menu. The search view is bound again each time, because
	 * inflating creates a new action_search item.
	 */
	private void switchMenuOptions(Integer menuId){
    	if (mMenu == null) {
    		return;
		}

    	// clear menu
		mMenu.clear();
		for (int i = 0; i < mMenu.size(); ++i) {
			mMenu.removeItem(i);
		}

		if (menuId != null) {
			// null if no menu needed
			if (menuId >= 0) {
				// If has menu, inflate it.
				getMenuInflater().inflate(menuId, mMenu);
			}

			mMenuId = menuId;

			// Set searchable configuration
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			// Only menus that define action_search have a search item, so the search view field
			// keeps its old value for menus without one.
			final MenuItem searchMenuItem = mMenu.findItem(R.id.action_search);
			if (searchMenuItem != null) {
				mSearchView = (SearchView) searchMenuItem.getActionView();
				if (mSearchView != null) {
					mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
				}
			}
		}else{
			mMenuId = -1;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//region : Main :
		//region : Search : Listener
		if(id == R.id.action_search) {
			//expand search view
			mSearchView.setIconifiedByDefault(false);
			mSearchView.setFocusable(true);
			mSearchView.setFocusableInTouchMode(true);
			mSearchView.setQueryHint("Search");
			mSearchView.setIconified(false);
			mSearchView.requestFocus();

			switch (currentFragmentId){
				case HOME_FRAGMENT:
					//Home Fragment: open search results on submit
					mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							SearchResultsActivity.search(mContext, query);
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							return true;
						}
					});
					break;

				case USER_LIST_FRAGMENT:
					//search as text is typed for users
					mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							if(currentFragmentId == USER_LIST_FRAGMENT) {
								userListFragment.executeQuery(query);
							}
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							if(currentFragmentId == USER_LIST_FRAGMENT) {
								userListFragment.executeQuery(newText);
							}
							return true;
						}
					});
					break;

				case ITEM_LIST_FRAGMENT:
					//search as text is typed for items
					mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							if(currentFragmentId == ITEM_LIST_FRAGMENT) {
								itemListFragment.executeQuery(query);
							}
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							if(currentFragmentId == ITEM_LIST_FRAGMENT) {
								itemListFragment.executeQuery(newText);
							}
							return true;
						}
					});
					break;
			}

			// Returns true so the search tap is not passed on to the superclass handler.
			return true;
		}
		//endregion : Search : Listener

		else if(id == R.id.action_add_new) {
			if (currentFragmentId == USER_LIST_FRAGMENT) {
				// An empty id makes the String overloads open the edit screen in new-record mode.
				launchEditUserActivity("");
			}else if (currentFragmentId == ITEM_LIST_FRAGMENT) {
				launchEditItemActivity("");
			}

		//region : Issue :
		} else if(id == R.id.action_issue) {
			// Issue only switches the list into multi-select. The fragment then reports action 1
			// (users) or 3 (items), which opens the contextual bar that does the actual issuing.
			if(currentFragmentId == USER_LIST_FRAGMENT){
				//set button to start mass action
				Snackbar.make(findViewById(R.id.drawer_layout), "Click users to issue items to.", Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
				if(userListFragment != null){
					userListFragment.startMultiSelect();
				}

			}else if(currentFragmentId == ITEM_LIST_FRAGMENT){
				//set button to start mass action
				Snackbar.make(findViewById(R.id.drawer_layout), "Select items to issue.", Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
				if(itemListFragment != null){
					itemListFragment.startMultiSelect();
				}
			}
		//endregion : Issue :

		//region : Refresh :
		} else if(id == R.id.action_refresh) {
			// On home, refresh syncs the whole current sport with every flag on. On the list
			// fragments, only the visible list is reloaded, through refreshList(false).
			if(currentFragmentId == HOME_FRAGMENT) {
				SyncService.startSyncAllInSport(
						mContext,
						new String[]{Util.getCurrentSport(mContext)},
						true, true, true, true,
						0);
			}else if(currentFragmentId == USER_LIST_FRAGMENT) {
				if (userListFragment != null) {
					userListFragment.refreshList(false);
				}
			}else if(currentFragmentId == ITEM_LIST_FRAGMENT) {
				if(itemListFragment != null){
					itemListFragment.refreshList(false);
				}

			}else if(currentFragmentId == ORDER_LIST_FRAGMENT) {
				if (orderListFragment != null) {
					orderListFragment.refreshList(false);
				}
			}
		}
		//endregion : Refresh :

		//endregion : Main :

		return super.onOptionsItemSelected(item);
	}
    //endregion

	//region : onActivityResult :
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_BARCODE_MAIN) {
			Log("Do something here");
		} else if (requestCode == RC_BARCODE_USER_LIST) {
			//start edit user activity
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle b = data.getExtras();
					if(b != null) {
						// Only the first user id from the scan result is used. A missing or empty
						// array shows "Person not found." instead.
						String[] uids = b.getStringArray("com.telmevio.barcode.USER_IDS");
						if (uids == null || uids.length == 0) {
							Toast.makeText(mContext, "Person not found.", Toast.LENGTH_SHORT).show();
						} else {
							launchEditUserActivity(uids[0]);
						}
					}
				} else {
					Toast.makeText(mContext, R.string.barcode_failure, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, R.string.barcode_error, Toast.LENGTH_SHORT).show();
			}
		} else if(requestCode == RC_BARCODE_ITEM_LIST) {
			//start edit item activity
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle b = data.getExtras();
					if(b != null) {
						// Only the first scanned item is opened in the editor. An empty result
						// shows "Item not found."
						List<BarcodeCaptureActivity.ScannedItem> scanResult = BarcodeCaptureActivity.getItemResult(b);
						if (scanResult.size() == 0) {
							Toast.makeText(mContext, "Item not found.", Toast.LENGTH_SHORT).show();
						} else {
							launchEditItemActivity(scanResult.get(0).getItemId());
						}
					}
				} else {
					Toast.makeText(mContext, R.string.barcode_failure, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, R.string.barcode_error, Toast.LENGTH_SHORT).show();
			}
		} else if(requestCode == RC_BARCODE_ORDER_LIST) {
			//jump to item on order it's on
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle b = data.getExtras();
					if(b != null) {
						List<BarcodeCaptureActivity.ScannedItem> scanResult = BarcodeCaptureActivity.getItemResult(b);
						// searchOrder quietly does nothing when the scan result is null or empty.
						searchOrder(scanResult);
					}
				} else {
					Toast.makeText(mContext, R.string.barcode_failure, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, R.string.barcode_error, Toast.LENGTH_SHORT).show();
			}

		} else if(requestCode == RC_EDIT_USER) {
			//refresh current user list, if Users Activity in foreground
			refreshUserList(false);

		}else if(requestCode == RC_EDIT_ITEM) {
			//refresh current item list, if Items Activity in foreground
			refreshItemList(false);

		} else if (requestCode == ReceiveOrderActivity.RC_RECEIVE_ORDER && resultCode == Activity.RESULT_OK) {
			//refresh current order list
			if (currentFragmentId == ORDER_LIST_FRAGMENT) {
				if (orderListFragment != null) {
					orderListFragment.refreshList(false);
				}
			}
		} else {
			//propagate unhandled events
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		if(item.getIntent() != null && item.getIntent().hasExtra("data")) {
			SportInvModule module = new Gson().fromJson(item.getIntent().getStringExtra("data"), SportInvModule.class);
			item.setChecked(true);
			showItemFragment(module.getSubType());

		} else {
			int id = item.getItemId();
		// Entries that open another screen are left unchecked; only entries that switch the hosted
		// list stay checked.
		if (id == R.id.nav_home) {
			item.setChecked(false);
			showHomeFragment();
		} else if (id == R.id.nav_users) {
			item.setChecked(true);
			showUserListFragment();
		} else if (id == R.id.nav_issue) {
			item.setChecked(false);
			// In offline mode, Issue and Return return early with a message dialog. That return
			// skips the drawer close at the end of this method, so the drawer stays open.
			if (NetworkRequest.isOfflineMode(mContext)) {
				Util.showBasicMessageDialog(mContext, "Offline Mode", "Unable to issue in offline mode.");
				return true;
			}
			startActivity(new Intent(mContext, IssueItemActivity.class));
		} else if (id == R.id.nav_return) {
			item.setChecked(false);
			if (NetworkRequest.isOfflineMode(mContext)) {
				Util.showBasicMessageDialog(mContext, "Offline Mode", "Unable to return in offline mode.");
				return true;
			}
			startActivity(new Intent(mContext, ReturnItemActivity.class));
		} else if (id == R.id.nav_receive_order) {
			item.setChecked(true);
			showOrderListFragment();
		} else if (id == R.id.nav_settings) {
			item.setChecked(false);
			startActivity(new Intent(mContext, SettingsActivity.class));
		}
	}

		// Every other path closes the start drawer after handling the selection.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
	//endregion : onActivityResult :

	//region : Settings :
	private void loadSettings(){
		// mCurrentSportId is set before changeSport runs, so changeSport sees the id as unchanged.
		// It only redraws the header and module entries, then returns before any refresh or sync.
		mCurrentSportId = Util.getCurrentSport(mContext);
		changeSport(mCurrentSportId, null);

		SharedPreferences pref = Util.getSavePref(mContext);
		String auImage = pref.getString("auImageName", null);
		// Missing first or last names become empty strings, so a user with no last name shows a
		// trailing space.
		String auName = pref.getString("auFirstName", "")+" "+pref.getString("auLastName", "");
		updateNavHeaderUser(auImage, auName);
	}
	private void saveSettings(){
		// Writes the active sport back to settings; onPause calls this.
		Util.setCurrentSport(mContext, mCurrentSportId);
	}
	//endregion : Settings :

	//region : Top Spinner Actions
	//SPORT ACTIONS
	private void updateNavHeaderSport(String name){
		// A null name leaves the header text unchanged. The caret's icon font is applied on every
		// call either way.
		if(name != null) {
			String sportText = Util.getDynamicText(mContext, "Sport");
			// The label text comes from the dynamic "Sport" wording and the sport name, filled
			// into the drawer_header_sport_label format.
			headerSportTv.setText(String.format(getString(R.string.drawer_header_sport_label), sportText, name));
		}
		headerSportCaretTv.setTypeface(Util.FontManager.getTypeface(mContext, "fontawesome-webfont.ttf"));
	}

	private void updateNavHeaderUser(String avatarUrl, String displayName){
		// Without an avatar URL the image view is hidden rather than left blank. Otherwise the
		// image is loaded with rounded corners.
		if(TextUtils.isEmpty(avatarUrl)){
			headerAvatarView.setVisibility(View.GONE);
		}else{
			headerAvatarView.setVisibility(View.VISIBLE);
			ImageHelper.loadImageWithRoundedCorners(this, avatarUrl, ImageHelper.IMAGE_CORNER_DEFAULT).into(headerAvatarView);
		}
		if(displayName != null) {
			headerNameTv.setText(displayName);
		}
	}

	/**
	 * The sports list is rebuilt from the database on each open. The indexes the dialog hands back
	 * therefore refer to this fresh mjSports.
	 */
	private void showSelectSportDialog(){
		//get list of sports
		List<Sport> sportList = db.getAllSports();
		mjSports = new JSONArray();
		for(Sport s : sportList){
			mjSports.put(s);
		}
		SelectSportDialog sds = SelectSportDialog.newInstance(mjSports);
		sds.show(getFragmentManager(), "SelectSportDialog");
	}

	/**
	 * Static, with its data passed as a string argument, so the framework can recreate the dialog
	 * from its arguments after a configuration change.
	 */
	public static class SelectSportDialog extends DialogFragment {
		public static SelectSportDialog newInstance(JSONArray dbSports){
			SelectSportDialog menu = new SelectSportDialog();
			Bundle args = new Bundle();
			args.putString("sportsDb", dbSports.toString());
			menu.setArguments(args);
			return menu;
		}

		CharSequence[] mItems;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// If the JSON fails to parse, the names collected before the failure are still shown.
			String sportsDbString = getArguments().getString("sportsDb");
			List<String> ss = new ArrayList<>();
			try {
				JSONArray dbsports = new JSONArray(sportsDbString);
				for (int i = 0; i < dbsports.length(); i++) {
					Sport mSport = new Sport(dbsports.optJSONObject(i));
					ss.add(mSport.getName());
				}
			}catch (JSONException e){
				e.printStackTrace();
			}

			//populate strings
			mItems = new CharSequence[ss.size()];
			for(int i=0; i < ss.size(); i++){
				mItems[i] = ss.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Sport")
					.setItems(mItems, (dialog, which) -> {
						// Passes both the clicked index and its name back to the host activity,
						// which is cast to MainMenu.
						String sportName = mItems[which].toString();
						((MainMenu) getActivity()).handleSelectSportDialogResult(which, sportName);
					})
					.setNegativeButton("Cancel", null);
			return builder.create();
		}
	}

	private void handleSelectSportDialogResult(int index, String name){
		Log("handleSelectSportDialogResult: "+index+" "+name);
    	// The index is looked up in mjSports, and the name is compared with the one stored there
    	// as a consistency check. A mismatch is only logged, and the sport does not change.
    	if(index >= 0) {
			try {
				//get cloud_id from list
				Sport sport = new Sport(mjSports.getJSONObject(index));
				Log(sport.toJSON().toString());
				String s_cId = sport.getCloudId();
				if (!name.equals(sport.getName())) {
					Log(3, "Invalid selections");
				} else {
					//update current sport setting
					changeSport(s_cId, name);
				}
			}catch (JSONException e){
				Log(4, "Unable to change sport.", e);
			}
		}
	}

	private void changeSport(String sportId, String sportName){
    	Log("changeSport: "+sportId+" "+sportName);
    	// A null or empty id changes nothing, not even the header.
    	if(sportId == null || sportId.isEmpty()){
			return;
		}

    	//check if sport is valid
		Sport sport = db.getSport(sportId);
		// With no name given, the name comes from the database. "No Sport" is used when the id is
		// not found there.
		if(sportName == null){
			if(sport == null) {
				sportName = "No Sport";
			} else {
				sportName = sport.getName();
			}
		}

		updateNavHeaderSport(sportName);
		// The drawer's module entries are rebuilt whenever the sport is found, even when it has
		// not changed.
		if(sport != null) {
			addNavDrawerInventoryModules(findViewById(R.id.nav_view), sport.getActiveInvModuleList());
		}

		//nothing more to do if the sport did not change
		if(mCurrentSportId != null && mCurrentSportId.equals(sportId)){
			return;
		}

		// Saved at once, as well as in onPause, so the background sync and later lookups use the
		// new sport.
		Util.setCurrentSport(mContext, sportId);
		mCurrentSportId = sportId;

		//the visible list is refreshed directly, so it is skipped in the background sync
		boolean syncItems = true;
		boolean syncUsers = true;
		boolean syncOrders = true;

		switch (currentFragmentId) {
			case ITEM_LIST_FRAGMENT:
				// Categories depend on the sport, so the category spinner, when used, is rebuilt
				// before the list reloads.
				if(itemListFragment == null || itemListFragment.getSubType() == 0) {
					setupItemCategorySpinner();
				}
				refreshItemList(true);
				syncItems = false;
				break;

			case ORDER_LIST_FRAGMENT:
				refreshOrderList(true);
				syncOrders = false;
				break;

			case USER_LIST_FRAGMENT: refreshUserList(true); syncUsers = false; break;
			case HOME_FRAGMENT:
				if(homeFragment != null) {
					homeFragment.refreshButtons();
				}
				// On home, the sport spinner is rebound. Its preselection calls changeSport again
				// with the same id, which stops at the equality check above.
				setupSportSpinner();
				break;
		}
		// The first sync flag is always on. Only the flag for the list refreshed above is turned
		// off.
		SyncService.startSyncAllInSport(
				mContext,
				new String[]{mCurrentSportId},
				true, syncUsers, syncItems, syncOrders,
				0);
	}

	/**
	 * Binds the shared spinner to every sport in the database. Rows are labelled by "displayName"
	 * and identified by "_cloudId".
	 */
	private void setupSportSpinner() {
		mToolbarSpinner = findViewById(R.id.toolbar_spinner);
		if (mToolbarSpinner == null) {
			return;
		}
		mToolbarSpinner.setVisibility(View.VISIBLE);
		mToolbar.setTitle("");

		List<Sport> sports = db.getAllSports();
		List<JSONObject> sportsJson = new ArrayList<>();
		for(Sport s : sports) {
			sportsJson.add(s.toJSON());
		}

		final JsonAdapter adapter = new JsonAdapter(
				mContext,
				R.layout.toolbar_spinner_item,
				R.layout.toolbar_spinner_dropdown_item,
				sportsJson,
				"displayName");
		mToolbarSpinner.setAdapter(adapter);

		mToolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				String sportId = (String) adapter.getItemObject("_cloudId", position);
				String sportName = (String) adapter.getItemObject("displayName", position);
				changeSport(sportId, sportName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Preselects the active sport. This selection fires the listener, which calls changeSport
		// with the current id and returns at its equality check.
		int defaultSelectedPos = adapter.getItemIndex("_cloudId", mCurrentSportId);
		mToolbarSpinner.setSelection(defaultSelectedPos);
	}
	//endregion : Top Spinner Actions

	//region : Home Fragment :
	//region - Functions
	private void showHomeFragment(){
		// setFragment runs before the spinner is bound, so currentFragmentId is already HOME when
		// the spinner's listener first fires.
		if(homeFragment == null){
			homeFragment = HomeFragment.newInstance();
		}
		setFragment(HOME_FRAGMENT, homeFragment);
		setupSportSpinner(); //default for Home: Sports list
		switchMenuOptions(R.menu.menu_home);
	}
	// endregion - Functions

	@Override
	public void onHomeFragmentInteraction(int viewId) {
    	// The home fragment reports which list to open using this class's fragment constants. Any
    	// other value reopens home.
    	switch(viewId) {
			case USER_LIST_FRAGMENT:
				showUserListFragment();
				break;

			case ITEM_LIST_FRAGMENT:
				//get default item module
				SportInvModule defaultInvMod = db.getDefaultInventoryModule(Util.getCurrentSport(mContext), null);
				int subType = defaultInvMod != null ? defaultInvMod.getSubType() : 0;
				showItemFragment(subType);
				break;

			case ORDER_LIST_FRAGMENT:
				showOrderListFragment();
				break;

			default:
				showHomeFragment();
				break;
		}
	}
	//endregion : Home Fragment :

	//region : User List Fragment
	//region : Toolbar spinner setup
	private void setupUserTypeSpinner() {
		// Fills the shared spinner with the groups that db.getAllGroups returns for status 1 and
		// the current sport.
		mToolbarSpinner = findViewById(R.id.toolbar_spinner);
		if (mToolbarSpinner == null) {
			return;
		}
		mToolbarSpinner.setVisibility(View.VISIBLE);
		mToolbar.setTitle("");

		final UserGroupAdapter userGroupAdapter = new UserGroupAdapter(
				mContext,
				R.layout.toolbar_spinner_item,
				R.layout.toolbar_spinner_dropdown_item,
				db.getAllGroups(1, mCurrentSportId));
		mToolbarSpinner.setAdapter(userGroupAdapter);

		mToolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// A position the adapter rejects snaps back to the "Player" group. That selection
				// fires this listener again with a valid position.
				if(!userGroupAdapter.isValidSelection(position)){
					mToolbarSpinner.setSelection(userGroupAdapter.getGroupIndex("Player"));
				}else{
					int userType = userGroupAdapter.getUserType(position);
					String userGroup = userGroupAdapter.getUserGroup(position);
					refreshUserList(false, 1, userType, userGroup, mCurrentSportId);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The initial selection of "Player" triggers the first refine of the user list through the
		// listener.
		mToolbarSpinner.setSelection(userGroupAdapter.getGroupIndex("Player"));
	}
	//endregion : Toolbar spinner setup
	private void refreshUserList(boolean changeSport){
		// Type and group are read from the spinner only while the user list is showing. Otherwise,
		// or if the adapter is not a UserGroupAdapter, they stay 0 and null.
		String userGroupName = null;
		int userType = 0;
		if(currentFragmentId == USER_LIST_FRAGMENT && mToolbarSpinner != null) {
			try {
				UserGroupAdapter adapter = (UserGroupAdapter) mToolbarSpinner.getAdapter();
				userType = adapter.getUserType(mToolbarSpinner.getSelectedItemPosition());
				userGroupName = adapter.getUserGroup(mToolbarSpinner.getSelectedItemPosition());
			}catch (NullPointerException | ClassCastException e){
				Log(3, "Unable to get UserGroupAdapter.", e);
			}
		}
		refreshUserList(changeSport, 1, userType, userGroupName, mCurrentSportId);
	}
	/**
	 * A sport change reloads the whole list. Any other call refines it by status, user type, group
	 * and sport.
	 */
	private void refreshUserList(boolean changeSport, int status, int userType, String userGroupName, String sportId){
		if(currentFragmentId == USER_LIST_FRAGMENT){
			if(userListFragment != null) {
				if(changeSport) {
					userListFragment.refreshList(false);
				}else{
					userListFragment.refineList(status, userType, userGroupName, sportId);
				}
			}
		}
	}

	private void launchEditUserActivity(User user) {
		Intent intent = new Intent(mContext, EditUserActivity.class);

		Bundle args = new Bundle();
		// A null user opens the editor in new-user mode. When the spinner holds user groups, its
		// selected type becomes the default type. An existing user is passed by database id.
		if(user == null) {
			args.putBoolean("com.telmevio.marronnova.NewUser", true);
			//Use the selected user type as default
			if (mToolbarSpinner != null) {
				try {
					UserGroupAdapter adapter = (UserGroupAdapter) mToolbarSpinner.getAdapter();
					args.putInt("com.telmevio.marronnova.NewUserType", adapter.getUserType(mToolbarSpinner.getSelectedItemPosition()));
				}catch (NullPointerException | ClassCastException e){
					Log(3, "Unable to get UserGroupAdapter.", e);
				}
			}

		}else{
			args.putInt("com.telmevio.marronnova.UserId", user.getDbId());
		}
		intent.putExtras(args);
		startActivityForResult(intent, RC_EDIT_USER);
	}

	private void launchEditUserActivity(String userCloudId) {
		Intent intent = new Intent(mContext, EditUserActivity.class);

		Bundle args = new Bundle();
		// A null or empty cloud id opens the editor in new-user mode, the same way as the User
		// overload. Otherwise the user is passed by cloud id.
		if(userCloudId == null || userCloudId.isEmpty()) {
			args.putBoolean("com.telmevio.marronnova.NewUser", true);
			//Use the selected user type as default
			if (mToolbarSpinner != null) {
				try {
					UserGroupAdapter adapter = (UserGroupAdapter) mToolbarSpinner.getAdapter();
					args.putInt("com.telmevio.marronnova.NewUserType", adapter.getUserType(mToolbarSpinner.getSelectedItemPosition()));
				}catch (NullPointerException | ClassCastException e){
					Log(3, "Unable to get UserGroupAdapter.", e);
				}
			}

		}else{
			args.putString("com.telmevio.marronnova.UserCloudId", userCloudId);
		}
		intent.putExtras(args);
		startActivityForResult(intent, RC_EDIT_USER);
	}

	//region : Fragment Interactions

	private void showUserListFragment(){
		// Attaches the fragment, then binds the group spinner, then swaps the menu. Binding after
		// setFragment means the spinner's first refine sees the user list as showing.
		if(userListFragment == null){
			userListFragment = UserListFragment.newInstance();
		}
		setFragment(USER_LIST_FRAGMENT, userListFragment);
		setupUserTypeSpinner();
		switchMenuOptions(R.menu.menu_user_list);
	}

	@Override
	public void onUserListFragmentInteraction(int action, User user) {
		// Action 0 opens the editor for a user, 1 starts the contextual bar for multi-select, and
		// 2 ends it.
		if(action == 0){
			launchEditUserActivity(user);
		}else if(action == 1){
			mActionMode = startSupportActionMode(getActionMode(R.menu.context_menu_user_list));
		}else if(action == 2){
			if(mActionMode != null) {
				mActionMode.finish();
				mActionMode = null;
			}
		}
	}

	/**
	 * Each handled action finishes the contextual bar. onDestroyActionMode then clears the list's
	 * selection.
	 */
	private boolean handleUserContextMenuClick(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {

			//region : Issue :
			case R.id.action_issue:
				if (currentFragmentId == USER_LIST_FRAGMENT) {
					if (userListFragment != null) {
						List<User> users = userListFragment.getSelectedUsers();
						if (users != null) {
							// Issues to the selected users only, with no items, recording "main"
							// as the origin location.
							launchIssueItem(users, null, "main"); //only user, from main
						}
					}
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
			//endregion : Issue :

			//region : Send Email :
			case R.id.action_send_email:
				if (currentFragmentId == USER_LIST_FRAGMENT) {
					if (userListFragment != null) {
						List<User> users = userListFragment.getSelectedUsers();
						if (users != null) {
							List<String> emails = new ArrayList<>();
							for (User u : users) {
								// Each email is looked up by cloud id with a reduced column set.
								// Users without one get a toast and are skipped. The mail intent
								// is still sent with whatever addresses remain.
								String email = db.getUserById(u.getCloudId(), new String[]{"_id", "cloudId", "email"}).getEmail();
								if(email.isEmpty()) {
									Toast.makeText(mContext, "No email for " + u.getFullName(), Toast.LENGTH_SHORT).show();
								}else{
									emails.add(email);
								}
							}
							Util.sendEmail(mContext, Util.listToArray(emails));
						}
					}
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
			//endregion : Send Email :

			//region : Send SMS :
			case R.id.action_send_sms:
				if (currentFragmentId == USER_LIST_FRAGMENT) {
					if (userListFragment != null) {
						List<User> users = userListFragment.getSelectedUsers();
						if (users != null) {
							List<String> phones = new ArrayList<>();
							for (User u : users) {
								User dbUser = db.getUserById(u.getCloudId(), new String[]{"_id", "cloudId", "meta"});
								// The phone number is the "phone" field of the user's meta JSON.
								// optString returns an empty string when the field is missing,
								// which leads to the toast.
								String phone = dbUser.getMeta(new JSONObject()).optString("phone");
								if(phone.isEmpty()) {
									Toast.makeText(mContext, "No phone number for " + u.getFullName(), Toast.LENGTH_SHORT).show();
								}else{
									phones.add(phone);
								}
							}
							Util.sendSms(mContext, Util.listToArray(phones));
						}
					}
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
			//endregion : Send SMS :

			default:
				// Unknown actions return false so the action is not marked as handled.
				return false;
		}
	}
	//endregion : Fragment Interactions
	//endregion : List Fragment


	//region : Inventory/Item List Fragment
	//region : Setup Toolbar Spinner/Categories
	private void initItemListToolbar(){
		// Sets the toolbar back to the toolbar_height dimension when the item list is shown.
		AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
		layoutParams.height = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
		mToolbar.setLayoutParams(layoutParams);
		mToolbar.requestLayout();
	}
	/**
	 * Builds the category spinner list. "All" comes first. Then, for each id in sports, there is a
	 * header row "--name--" with cloud id "#" plus the sport id, followed by that sport's
	 * categories. With two sport ids this gives All, header, categories, header, categories.
	 */
	private void setupItemCategorySpinner() {
		mToolbarSpinner = findViewById(R.id.toolbar_spinner);
		if (mToolbarSpinner == null) {
			return;
		}
		mToolbarSpinner.setVisibility(View.VISIBLE);
		mToolbar.setTitle("");

		String[] cols = {"_id", "cloudId", "displayName", "sport", "special", "arch"};
		String[] sports = {"uni", mCurrentSportId};
		final List<Category> cats = db.getAllCategorys(sports, cols);
		List<JSONObject> catsJson = new ArrayList<>();

		//sort
		Util.JSONComparator mCatComparator = new Util.JSONComparator();
		mCatComparator.setKey("displayName");
		// Sorting once by displayName is enough: the per-sport loop below keeps list order, so
		// each section comes out sorted too.
		Collections.sort(cats, mCatComparator);

		//add root option
		try {
			Category root = new Category();
			root.setName("All");
			catsJson.add(0, root.toJSON());

		}catch (Exception e){
			Debug.warn("Main menu: setup cat", e);
		}

		//add categories per sport
		for(String sportId : sports){
			Category sport = new Category();
			// "___" is the name used when the sport id is not found in the database.
			String sportName = db.getSportName(sportId, "___");
			//make cloudId not go to exlusive search
			sport.setCloudId("#"+sportId);
			sport.setName("--"+sportName+"--");
			catsJson.add(sport.toJSON());

			for(Category c : cats) {
				if(c.getSportId().equals(sportId)) {
					catsJson.add(c.toJSON());
				}
			}
		}

		final JsonAdapter adapter = new JsonAdapter(
				mContext,
				R.layout.toolbar_spinner_item,
				R.layout.toolbar_spinner_dropdown_item,
				catsJson,
				"displayName");
		mToolbarSpinner.setAdapter(adapter);

		mToolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				String itemCatId = (String) adapter.getItemObject("_cloudId", position);
				// Header rows cannot be chosen. Picking one resets the spinner to "All", which
				// fires this listener again and loads that list.
				if(itemCatId != null && itemCatId.startsWith("#")){
					mToolbarSpinner.setSelection(0);
				}else {
					if (itemListFragment != null) {
						itemListFragment.setCatId(itemCatId);
						itemListFragment.reloadList();
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Selecting position 0 fires the listener, so the list first loads with "All".
		mToolbarSpinner.setSelection(0); //default selection first one on list
	}
	private void hideToolbarSpinnderSpinner(){
		// Hides the spinner and sets the field to null, so later null checks treat the toolbar as
		// having no spinner. The next setup method finds the view again by id.
		mToolbarSpinner = findViewById(R.id.toolbar_spinner);
		if (mToolbarSpinner == null) {
			return;
		}
		mToolbarSpinner.setVisibility(View.GONE);
		mToolbar.setTitle("");
		mToolbarSpinner = null;
	}
	//endregion : Setup Toolbar Spinner/Categories
	private void refreshItemList(boolean changeSport) {
		// Acts only while the item list is showing. A sport change does a full refresh; otherwise
		// the current list is just reloaded.
		if (currentFragmentId == ITEM_LIST_FRAGMENT){
			if(itemListFragment != null) {
				if(changeSport) {
					itemListFragment.refreshList(false);
				}else{
					itemListFragment.reloadList();
				}
			}
		}
	}

	//region : Edit Item Activity :
	private void launchEditItemActivity(Item item){
		// null opens the editor for a new item, in the current sport and with the category
		// selected in the spinner. For an existing item, only types 1 to 4 open the editor; any
		// other type does nothing.
		if(item == null){
			//new item
			Intent intent = new Intent(mContext, EditItemActivity.class);
			Bundle args = new Bundle();
			args.putBoolean("com.telmevio.marronnova.NewItem", true);
			args.putString("com.telmevio.marronnova.currentSport", mCurrentSportId);

			if(mToolbarSpinner != null){
				// The selected row is read as a JSONObject, the row type of the category spinner's
				// JsonAdapter, and its "_cloudId" becomes the default category.
				JSONObject selection = (JSONObject) mToolbarSpinner.getSelectedItem();
				args.putString("com.telmevio.marronnova.currentCategory", selection.optString("_cloudId"));
			}

			intent.putExtras(args);
			startActivityForResult(intent, RC_EDIT_ITEM);

		} else {
			int subType = item.getType();

			//Check if item type is supported in the app
			if(subType == 1 || subType == 2 || subType == 3 || subType == 4){
				//launch activity
				Intent intent = new Intent(this, EditItemActivity.class);
				Bundle args = new Bundle();
				args.putString("com.telmevio.marronnova.ItemCloudId", item.getCloudId());

				args.putString("com.telmevio.marronnova.currentSport", mCurrentSportId);

				if(mToolbarSpinner != null){
					JSONObject selection = (JSONObject) mToolbarSpinner.getSelectedItem();
					args.putString("com.telmevio.marronnova.currentCategory", selection.optString("_cloudId"));
				}

				intent.putExtras(args);
				startActivityForResult(intent, RC_EDIT_ITEM);
			}
		}
	}
	private void launchEditItemActivity(String itemId){
		Intent intent = new Intent(this, EditItemActivity.class);
		Bundle args = new Bundle();

		// Category and sub type come from the item list fragment whenever one exists, even if
		// another fragment is showing.
		if(itemListFragment != null){
			String catId = itemListFragment.getCatId();
			if(catId != null) {
				args.putString("com.telmevio.marronnova.currentCategory", catId);
			}
			args.putInt("com.telmevio.marronnova.ItemSubType", itemListFragment.getSubType());
		}

		args.putString("com.telmevio.marronnova.currentSport", mCurrentSportId);
		// A null or empty id opens the editor in new-item mode. Otherwise the item is passed by
		// cloud id.
		if(itemId == null || itemId.isEmpty()){
			args.putBoolean("com.telmevio.marronnova.NewItem", true);
		} else {
			args.putString("com.telmevio.marronnova.ItemCloudId", itemId);
		}

		intent.putExtras(args);
		startActivityForResult(intent, RC_EDIT_ITEM);
	}
	//endregion : Edit Item Activity :

	//region : Fragment Interactions
	private void showItemFragment(int subType){
		if(itemListFragment == null){
			itemListFragment = ItemListFragment.newInstance();
		}
		// The sub type is set before the fragment is attached and the list reloads. Sub type 0
		// gets the category spinner; any other sub type hides the spinner.
		itemListFragment.setSubType(subType);
		setFragment(ITEM_LIST_FRAGMENT, itemListFragment);
		initItemListToolbar();

		switchMenuOptions(R.menu.menu_item_list);
		if(subType == 0) {
			setupItemCategorySpinner(); //default - Item: Category List
		}else{
			//custom toolbar for other sub-types
			hideToolbarSpinnderSpinner();
		}
		// Reloads the list last, after the spinner setup has already set a category through its
		// listener.
		refreshItemList(false);
	}

	@Override
    public void onItemListFragmentInteraction(int action, Object obj) {
		Debug.verbose("--onItemListFragmentInteraction("+action+")--");
        // Action 0 shows a summary for items in the "rcy" location, 2 opens the editor for items
        // in "main", 3 starts the contextual bar, and 4 ends it.
        if(currentFragmentId == ITEM_LIST_FRAGMENT) {
			if(itemListFragment != null) {
				switch (action) {
					case 0:
						if(itemListFragment.getSelectedLocation().equals("rcy")) {
							//recycle bin (in dialog)
							try{
								Item item = (Item)obj;
								StringBuilder msgBuilder = new StringBuilder();

								//different format based on item type
								if(item.getType() == 1){
									// Type 1 items show a single recycle bin quantity.
									msgBuilder.append("Recycle Bin Quantity: ").append(item.getRecycleBinQty());

								}else if(item.getType() == 2){
									// Type 2 lists each size of the item's size chart, dot-padded
									// to the longest size name. Example: for "S" and "XXL" the
									// width is 3, so the lines start "S....." and "XXL..." and the
									// quantities line up.
									SizeChart chart = db.getSizeChart(item.getSizeChartId());
									if(chart != null) {
										List<SizeChartSize> sizes = chart.getSizeList();
										List<ItemSize> issuedSizes = item.getSizeList();

										//sort array by size name
										Util.JSONComparator mSizeComparator = new Util.JSONComparator();
										mSizeComparator.setKey("displayName");
										Collections.sort(sizes, mSizeComparator);

										//get longest to keep list aligned
										int sLong = 0;
										// The width is measured over all sizes, including archived
										// ones that are not printed.
										for (SizeChartSize size : sizes) {
											int s = size.getName().length();
											if (s > sLong) {
												sLong = s;
											}
										}

										//get quantity, and display
										for (SizeChartSize size : sizes) {
											if (!size.isArchived()) {
												String sizeName = size.getName("N/A");
												msgBuilder.append("\n").append(sizeName).append("...");
												int currentLen = sizeName.length();
												while (currentLen < sLong) {
													msgBuilder.append(".");
													currentLen++;
												}
												// Quantities are matched to chart sizes by id. A
												// size with no match prints its padded name with no
												// number after it.
												for (ItemSize iS : issuedSizes) {
													if (iS.getId().equals(size.getId())) {
														msgBuilder.append(iS.getRecycleBinQty());
													}
												}
											}
										}
									}

								}else if(item.getType() == 3){
									// Type 3 sorts sub items by "bc". It prints only non-archived
									// ones whose issuedTo is "rcy". The size name follows a
									// dot-padded barcode, and is left out when empty.
									List<SubItem> subItems = item.getSubItemList();
									Util.JSONComparator mChipComparator = new Util.JSONComparator();
									mChipComparator.setKey("bc");
									Collections.sort(subItems, mChipComparator);

									int sLong=0;
									for (SubItem subItem : subItems) {
										int s = subItem.getBarcode().length();
										if (s > sLong) {
											sLong = s;
										}
									}
									//get barcode and size, display each on new line
									for (SubItem s : subItems) {
										if(!s.isArchived() && s.getIssuedTo().equals("rcy")) {
											String barcode = s.getBarcode();
											msgBuilder.append("\n").append(barcode);
											if(!s.getSizeName().isEmpty()) {
												msgBuilder.append("...");
												int currentLen = barcode.length();
												while (currentLen < sLong) {
													msgBuilder.append(".");
													currentLen++;
												}
												msgBuilder.append(s.getSizeName());
											}
										}
									}
								}

								//display results
								Bundle bun = new Bundle();
								// A monospace font makes the dot padding line up in the dialog.
								bun.putString("dialogMessageFont", "monospace");
								Util.showBasicMessageDialog(mContext, item.getDisplayName(), msgBuilder.toString(), bun);

							}catch (ClassCastException e){
								Debug.Log(mContext, 3, "Unable to cast as an item.");
							}
						}

						break;

					case 2:
						if(itemListFragment.getSelectedLocation().equals("main")) {
							//edit item on recyclerview
							try{
								launchEditItemActivity((Item)obj);

							}catch (ClassCastException e){
								Debug.Log(mContext, 3, "Unable to cast as an item.");
							}
						}

						break;

					case 3:
						mActionMode = startSupportActionMode(getActionMode(R.menu.context_menu_item_list));
						break;

					case 4:
						if (mActionMode != null) {
							mActionMode.finish();
							mActionMode = null;
						}
						break;
				}
			}
		}
    }

	private boolean handleItemContextMenuClick(ActionMode mode, MenuItem item) {
		if (currentFragmentId == ITEM_LIST_FRAGMENT) {
			if (itemListFragment != null) {
				// Issue uses the selected items, with the fragment's current location as origin
				// and no users.
				List<Item> items = itemListFragment.getSelectedItems();
				switch (item.getItemId()) {
					case R.id.action_issue:
						launchIssueItem(null, items, itemListFragment.getSelectedLocation()); //only items, from the selected location
						mode.finish(); // Action picked, so close the CAB
						return true;
				}
			}
		}
		return false;
	}
	//endregion : Fragment Interactions
	//endregion : List Fragment

	//region : Receive Order List Fragment
	private void setupOrderTypeSpinner() {
		// Fills the shared spinner from the order_status array. Its position is passed unchanged
		// to the order list as the filter value.
		mToolbarSpinner = findViewById(R.id.toolbar_spinner);
		if (mToolbarSpinner == null) {
			return;
		}
		mToolbarSpinner.setVisibility(View.VISIBLE);
		mToolbar.setTitle("");

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.order_status, R.layout.toolbar_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mToolbarSpinner.setAdapter(adapter);
		mToolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				Log("toolbarSpinner onItemSelected");
				refreshOrderList(false, position, mCurrentSportId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Selecting position 0 fires the listener, so the order list first loads with that filter.
		mToolbarSpinner.setSelection(0); //default selection first one on list
	}

	private void searchOrder(List<BarcodeCaptureActivity.ScannedItem> scanResult) {
		Log("--searchOrder--");
		// Only the first scanned item is used to search orders.
		if (scanResult != null && scanResult.size() != 0) {
			BarcodeCaptureActivity.ScannedItem item = scanResult.get(0);
			handleOrderItemScan(item.getItemId(), item.getSizeId());
		}
	}

	private void handleOrderItemScan(String itemId, String sizeId){
		Log("--searchOrder--");
		// Searches orders of the sport stored in settings, which changeSport keeps equal to
		// mCurrentSportId.
		String sportId = Util.getCurrentSport(mContext);
		if(itemId != null && !itemId.isEmpty()){
			//get valid order ids
			List<Order> orders = db.getAllOrders(0, sportId);
			mOrderSearchResults = new ArrayList<>();
			for(Order o : orders) {
				for(OrderItem orderItem : o.getItemList()) {
					if(orderItem.getItemId().equals(itemId)) {
						mOrderSearchResults.add(o);
						break;
					}
				}
			}

			//filter results
			if(mOrderSearchResults.size() == 0){
				Toast.makeText(mContext, "This item not found on any orders.", Toast.LENGTH_SHORT).show();
				return;

			}else if(mOrderSearchResults.size() == 1){
				//go directly to item
				launchEditOrderActivity(mOrderSearchResults.get(0), itemId, sizeId);

			}else{
				//refine order list
				if(mToolbarSpinner != null) {
					// Moving the spinner to position 5 fires its listener. From then on
					// refreshOrderList keeps showing the search results.
					mToolbarSpinner.setSelection(5);
				}
				if (currentFragmentId == ORDER_LIST_FRAGMENT) {
					if(orderListFragment != null){
						orderListFragment.refineList(mOrderSearchResults);
					}
				}
			}
		}
	}

	/**
	 * The spinner position is used only while the order list is showing; otherwise 0 is used.
	 */
	private void refreshOrderList(boolean changeSport) {
		int spinnerPos;
		if(currentFragmentId == ORDER_LIST_FRAGMENT && mToolbarSpinner != null) {
			spinnerPos = mToolbarSpinner.getSelectedItemPosition();
		}else{
			spinnerPos = 0;
		}
		refreshOrderList(changeSport, spinnerPos, mCurrentSportId);
	}
	private void refreshOrderList(boolean changeSport, int spinnerPos, String sportId){
		Log("--refreshOrderList--");
		// Position 5 with stored results shows those results. Otherwise a sport change fully
		// refreshes the list, and anything else filters by spinner position and sport.
		if(spinnerPos == 5 && mOrderSearchResults != null && mOrderSearchResults.size() > 0) {
			if (currentFragmentId == ORDER_LIST_FRAGMENT) {
				if(orderListFragment != null){
					orderListFragment.refineList(mOrderSearchResults);
				}
			}
		}else {
			if (currentFragmentId == ORDER_LIST_FRAGMENT) {
				if(orderListFragment != null){
					if(changeSport) {
						orderListFragment.refreshList(false);
					} else {
						orderListFragment.refineList(spinnerPos, sportId);
					}
				}
			}
		}
	}

	private void launchEditOrderActivity(Order order) {
		// Started for a result, so a RESULT_OK return reloads the order list in onActivityResult.
		if(order != null) {
			Intent intent = new Intent(this, ReceiveOrderActivity.class);
			Bundle b = new Bundle();
			b.putString("com.telmevio.ReceiveOrder.ORDER_ID", order.getCloudId());
			intent.putExtras(b);
			startActivityForResult(intent, ReceiveOrderActivity.RC_RECEIVE_ORDER);
		}
	}

	private void launchEditOrderActivity(Order order, String itemId, String sizeId) {
		if(order != null) {
			// Started without a request code, so returning from this screen does not trigger the
			// order list reload in onActivityResult.
			Intent intent = new Intent(this, ReceiveOrderActivity.class);
			Bundle b = new Bundle();
			b.putString("com.telmevio.ReceiveOrder.ORDER_ID", order.getCloudId());
			b.putString("com.telmevio.ReceiveOrder.AUTO_ITEM_ID", itemId);
			b.putString("com.telmevio.ReceiveOrder.AUTO_SIZE_ID", sizeId);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	private void showOrderListFragment(){
		// In offline mode, the order list is not opened and the current fragment stays on screen.
		if(NetworkRequest.isOfflineMode(mContext)){
			Util.showBasicMessageDialog(mContext, "Offline Mode", "Unable to view orders while in offline mode.");
			return;
		}
		if(orderListFragment == null){
			orderListFragment = OrderListFragment.newInstance();
		}
		setFragment(ORDER_LIST_FRAGMENT, orderListFragment);
		setupOrderTypeSpinner();
		switchMenuOptions(R.menu.menu_order_list);
	}

	//region : Fragment Interactions
	@Override
	public void onOrderListFragmentInteraction(int action, Object obj) {
		if(action == 0){
			// Action 0 opens the reported order; obj must be an Order for the cast.
			launchEditOrderActivity((Order)obj);
		}
	}
	//endregion : Fragment Interactions
	//endregion : Order List Fragment

	//region : -unclassified- ?
	private void setFragment(int fragType, Fragment fragment){
		FragmentManager fragMan = getFragmentManager();
		// Normally replaces the container's fragment. A negative id, which comes only from a
		// restored bundle without "frag", adds instead.
		if(currentFragmentId >= 0) {
			fragMan.beginTransaction().replace(R.id.main_menu_content, fragment).commit();
		}else{
			fragMan.beginTransaction().add(R.id.main_menu_content, fragment).commit();
		}
		// Runs the commit now, so the fragment is attached before callers refresh its list.
		fragMan.executePendingTransactions();
		// The id is set only after the transaction runs. The spinner and menu setup that callers
		// run next see the new fragment.
		currentFragmentId = fragType;
	}

	public Spinner getToolbarSpinner(){
    	return mToolbarSpinner;
	}

	/**
	 * Offline mode stops the issue screen from opening at all.
	 */
	private void launchIssueItem(List<User> selectedUsers, List<Item> selectedItems, String location){
    	//do not enter if offline
		if(NetworkRequest.isOfflineMode(mContext)){
			Util.showBasicMessageDialog(mContext, "Offline Mode", "Unable to issue/return while in offline mode.");
			return;
		}

		//check selection sizes
		Intent intent = new Intent(this, IssueItemActivity.class);
		Bundle args = new Bundle();

		// Users are passed as cloud ids, and items as BundledItem strings carrying only the item's
		// cloud id. Null or empty selections leave their extra out; the origin location is always
		// set.
		if(selectedUsers != null && selectedUsers.size() > 0){
			String[] users = new String[selectedUsers.size()];
			for(int i=0; i < selectedUsers.size(); i++){
				users[i] = selectedUsers.get(i).getCloudId();
			}
			args.putStringArray("com.telmevio.maroonnova.Users", users);
		}

		if(selectedItems != null && selectedItems.size() > 0){
			String[] items = new String[selectedItems.size()];
			for(int i=0; i < selectedItems.size(); i++){
				Item item = selectedItems.get(i);
				IssueItemActivity.BundledItem bundleItem = new IssueItemActivity.BundledItem();
				bundleItem.setItemId(item.getCloudId());
				items[i] = bundleItem.toString();
			}
			args.putStringArray("com.telmevio.maroonnova.Items", items);
		}

		args.putString("com.telmevio.maroonnova.OriginLoc", location);

		intent.putExtras(args);
		startActivity(intent);
	}

	private void logout(){
		// Logs out through Util with the open database, then finishes this screen and opens Main.
		Util.logout(mContext, db);
		finish();
		startActivity(new Intent(mContext, Main.class));
	}

	private void removeToolbarSpinner(){
		if (mToolbarSpinner == null) {
			return;
		}
		// Hides the spinner and clears the field, the same way hideToolbarSpinnderSpinner does,
		// without looking the view up again.
		mToolbarSpinner.setVisibility(View.GONE);
		mToolbarSpinner = null;
	}

	private void toggleVisNavDrawerItem(NavigationView navigationView, int itemId, boolean state){
		if(navigationView != null) {
			Menu menu = navigationView.getMenu();
			if(menu != null) {
				// Shows or hides a single drawer entry by id.
				MenuItem mItem = menu.findItem(itemId);
				mItem.setVisible(state);
			}
		}
	}

	private void addNavDrawerInventoryModules(NavigationView navigationView, List<SportInvModule> moduls){
		if(navigationView != null) {
			// Removes previously added module entries first, so a sport change does not stack
			// them.
			removeNavDrawerInventoryModules(navigationView);
			Menu menu = navigationView.getMenu();
			if(menu != null) {
				// A sport without modules gets one default module, "inv", so the drawer always has
				// an inventory entry.
				if (moduls == null || moduls.isEmpty()) {
					moduls = new ArrayList<>();
					//add default module
					moduls.add(new SportInvModule("inv"));
				}
				Collections.sort(moduls, new Util.ModuleComparator());

				for (int i = 0; i < moduls.size(); i++) {
					SportInvModule m = moduls.get(i);
					if (!m.isArchived()) {
						// Every module entry has item id 0 and an order of 200 plus its index.
						// Removal finds entries by the 200 to 299 order band, which covers indexes
						// 0 to 99.
						MenuItem inItem = menu.add(0, 0, i + 200, m.getDisplayName());
						inItem.setCheckable(true);
						inItem.setIcon(m.getIcon());

						Intent intent = new Intent();
						intent.putExtra("data", new Gson().toJson(m));
						inItem.setIntent(intent);
					}
				}
			}
		}
	}

	private void removeNavDrawerInventoryModules(NavigationView navigationView){
		if(navigationView != null) {
			Menu menu = navigationView.getMenu();
			if(menu != null) {
				// Walks from the end so that removing an entry does not shift the positions still
				// to be checked.
				for(int i=menu.size()-1; i >= 0; i--){
					MenuItem mi = menu.getItem(i);
					if(mi.getOrder() >= 200 && mi.getOrder() <= 299){
						menu.removeItem(mi.getItemId());
					}
				}
			}
		}
	}

	private ActionMode.Callback getActionMode(final int menuId) {
    	// One callback for both lists. menuId picks the contextual menu, and clicks are routed by
    	// the fragment showing when they happen.
    	return new ActionMode.Callback() {
			// Called when the action mode is created; startActionMode() was called
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate a menu resource providing context menu items
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(menuId, menu);
				return true;
			}

			// Called each time the action mode is shown. Always called after onCreateActionMode, but
			// may be called multiple times if the mode is invalidated.
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false; // Return false if nothing is done
			}

			// Called when the user selects a contextual menu item
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (currentFragmentId) {
					case USER_LIST_FRAGMENT:
						return handleUserContextMenuClick(mode, item);

					case ITEM_LIST_FRAGMENT:
						return handleItemContextMenuClick(mode, item);

					default: return false;
				}
			}

			// Called when the user exits the action mode
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Ending the bar clears the list's selection and the stored mode, so the next
				// multi-select starts a fresh bar.
				switch (currentFragmentId) {
					case USER_LIST_FRAGMENT:
						if(userListFragment != null) {
							userListFragment.clearSelected();
						}
						break;

					case ITEM_LIST_FRAGMENT:
						if(itemListFragment != null) {
							itemListFragment.clearSelected();
						}
						break;
				}
				mActionMode = null;
			}
		};
	}
	//endregion : -unclassified- UNORGANIZED ITEMS

	//region : SCANG BARCODES
	private final BroadcastReceiver honeywellBarcodeDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turns the scanner broadcast into a barcode and looks it up in the background. This
			// activity is the listener, so the result arrives in onBarcodeLookupComplete.
			String barcode = HoneywellScanner.processData(intent);
			new HoneywellScanner.BarcodeLookupTask(mContext, mContext).execute(barcode);
		}
	};

	private void startScanners() {
		HoneywellScanner.startScanner(this, honeywellBarcodeDataReceiver);
	}

	private void stopScanners() {
		HoneywellScanner.stopScanner(this, honeywellBarcodeDataReceiver);
	}

	@Override
	public void onBarcodeLookupComplete(List<HoneywellScanner.ScannedObject> objects) {
    	// On the order list, only the first scan of type 2 is used, as an order search. Elsewhere,
    	// the first scan of type 1 or 2 in list order opens the user or item editor. If nothing
    	// was used, a toast says the barcode was not found.
    	boolean findUser = true;

		if(currentFragmentId == ORDER_LIST_FRAGMENT) {
			//on the order list only item barcodes are looked up
			for(HoneywellScanner.ScannedObject object : objects) {
				if(object.getScanType() == 2) {
					findUser = false;
					handleOrderItemScan(object.getItemId(), object.getSizeId());
					break;
				}
			}
		}

    	// Excluding the order list here means a scan on that screen never opens a user or item
    	// editor, even when no type 2 scan was found.
    	if(findUser && currentFragmentId != ORDER_LIST_FRAGMENT) {
			for (HoneywellScanner.ScannedObject object : objects) {
				if (object.getScanType() == 1) {
					findUser = false;
					launchEditUserActivity(object.getUserId());
					break;

				} else if (object.getScanType() == 2) {
					findUser = false;
					launchEditItemActivity(object.getItemId());
					break;
				}
			}
		}

		if(findUser) {
			Toast.makeText(mContext, "Barcode not found.", Toast.LENGTH_SHORT).show();
		}
	}
	//endregion : SCANG BARCODES

	public void HARDWARE_SCANNER (){}

	public void UTIL (){}

	//region : Unused :
	@Override
	public void networkDialogPositiveButton(Bundle state) {
	}
	
	@Override
	public void networkDialogNegativeButton(Bundle state) {
	}
	
	@Override
	public void networkDialogNeutralButton(Bundle state) {
	}
	//endregion : UNUSED

	private void Log(String inMessage) {
    	// The short forms log at level 1 with no exception. All three overloads end in Debug.Log
    	// with this activity as the context.
    	Log(1, inMessage);
	}
	private void Log(int level, String inMessage) {
		Log(level, inMessage, null);
	}

	private void Log(int level, String inMessage, Exception exception) {
		Debug.Log(mContext, level, inMessage, exception);
	}
}
