/*
 * Acts as the launch screen: it shows a splash layout, sends a logged-out user to LoginActivity,
 * then downloads account, sport, category, group, size-chart and, optionally, reserved-id data
 * before opening MainMenu and finishing. startSync resets the shared counters and starts one
 * AsyncTask per download. Each task's constructor raises mDownloadThreads, and its onPostExecute
 * reports on the main thread to onSyncComplete, which counts results in downloadsCompleted. A
 * failed download raises a dialog whose buttons call back into startSync, finish or onSyncSuccess.
 * MainMenu is started only from onSyncSuccess, which also picks a current sport when none is
 * stored.
 */
package com.telmevio.maroonnova;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.operations.ConfigOperations;
import com.telmevio.maroonnova.operations.ItemOperations;
import com.telmevio.maroonnova.operations.OrderOperations;
import com.telmevio.maroonnova.operations.UserOperations;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.utils.Analytics;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class Main extends AppCompatActivity implements NetworkRequest.NetworkErrorDialog.OnFragmentListener {
	private final static int LOGIN_ACTIVITY = 0;
	/**
	 * Return codes of handleRequestError: RC_CONTINUE lets onSyncComplete keep counting, RC_PAUSE
	 * stops the round and leaves the shown dialog to decide, and RC_FATAL also finishes the
	 * activity.
	 */
	private final static int RC_CONTINUE = 1;
	private final static int RC_PAUSE = 2;
	private final static int RC_FATAL = 3;
	private DOA db;
	private Context mContext;
	/**
	 * Number of tasks started in the current round. Each task constructor raises it, and
	 * onSyncComplete compares it against downloadsCompleted.
	 */
	int mDownloadThreads = 0;
	private int downloadsCompleted = 0;
	private final List<AsyncTask<?, ?, ?>> mSyncTasks = new ArrayList<>();
	/**
	 * Once set, further non-null results are counted and then dropped, which keeps onSyncSuccess
	 * from running; only startSync clears it.
	 */
	private boolean fatalError = false;
	/**
	 * startSync saves mStartTime and mLastOrientation, and onSyncSuccess reads them for the
	 * load-time event and to undo the orientation lock.
	 */
	long mStartTime;
	int mLastOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Util.initRollbar(this);
		Analytics.initAmplitude(this);
		this.getApplicationContext().startService(new Intent(this.getApplicationContext(), TransferService.class));
		Debug.Log(mContext, 0, "--onCreate--");

		setContentView(R.layout.splash_screen);

		// A stored login goes straight to syncing; otherwise syncing waits for LoginActivity to
		// return RESULT_OK in onActivityResult.
		if (Util.isLoggedIn(mContext)) {
			startSync();
		} else {
			startActivityForResult(new Intent(mContext, LoginActivity.class), LOGIN_ACTIVITY);
		}

		setupNotificationChannel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other outcome, including an unknown request code or a cancelled login, shows a toast
		// and finishes this activity.
		if (requestCode == LOGIN_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				Util.initRollbar(mContext);
				startSync();
			} else {
				Toast.makeText(mContext, "Failed to login", Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			Toast.makeText(mContext, "Failed to login", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Can run more than once: first from onCreate or onActivityResult, and again each time the
	 * dialog's Try Again button is pressed.
	 */
	private void startSync() {
		Debug.info("Start Sync");
		mStartTime = System.currentTimeMillis();
		mLastOrientation = getRequestedOrientation();
		// The lock holds until onSyncSuccess restores the saved orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		// The database must be open before any task starts, because the sports, categories, groups
		// and size-chart tasks use mainClass.db in the background. The offline path needs it too,
		// since onSyncSuccess reads sports from it.
		db = new DOA(mContext);
		db.open();

		// just go to MainMenu if in offline mode
		if (NetworkRequest.isOfflineMode(mContext)) {
			// Offline mode skips every download and continues with the data already stored.
			onSyncSuccess();
			return;
		}

		// Reset before constructing the tasks, since each constructor increments mDownloadThreads;
		// resetting afterwards would lose the count. A retry from the dialog comes back through
		// here, and tasks of an earlier round are cancelled so their results are not counted.
		downloadsCompleted = 0;
		mDownloadThreads = 0;
		fatalError = false;
		for (AsyncTask<?, ?, ?> task : mSyncTasks) {
			task.cancel(false);
		}
		mSyncTasks.clear();
		// The constructors all run here on the main thread, so mDownloadThreads reaches its final
		// count before any onPostExecute can reach onSyncComplete.
		mSyncTasks.add(new downloadAccountTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		mSyncTasks.add(new downloadSportsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		mSyncTasks.add(new downloadCategoriesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		mSyncTasks.add(new downloadGroupsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

		String sportId = Util.getCurrentSport(mContext);
		// With no current sport stored yet, every chart is stored, since onSyncSuccess is about
		// to pick the sport.
		mSyncTasks.add(new downloadSizeChartsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sportId == null ? null : new String[]{"uni", sportId}));
		// Example: with this option on, six tasks start and onSyncComplete waits for six results;
		// with it off, five.
		if (Util.getSavePref(this).getBoolean(Consts.offlineModeEnabledAllowed, false)) {
			// only load reserved ids if the user has checked offline mode
			mSyncTasks.add(new downloadReservedIdTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		}

		//syncAll = false, syncUsers = true, syncHelmets = true, syncShoulderPads = true
		SyncService.startSyncAllInSport(mContext, new String[]{sportId}, false, true, true, true, 0L);
	}

	/**
	 * Runs on the main thread once per finished task. The null check comes before counting, so a
	 * null response is never counted and always shows its dialog. The count comes before the
	 * fatalError check, so results arriving after a failure are still counted.
	 */
	private void onSyncComplete(HttpResponse httpResponse) {
		Debug.Log(null, 0, "--onSyncComplete--");

		if (httpResponse == null) {
			Debug.error("Null server response.");
			fatalError = true;
			// Reached when a download operation returned null; this dialog offers only Try Again
			// and Close.
			showDialog("Memory error", "Unable to communucate with the server. error 000", false);
			return;
		}
		Debug.Log(null, 0, "httpResponse: " + httpResponse.toString());

		downloadsCompleted++;
		if (fatalError) {
			return;
		}

		// handleRequestError classifies a non-OK status. RC_CONTINUE falls through to the
		// completion check as a success does; for example, a response with error code 203 still
		// counts toward finishing the round.
		if (httpResponse.getStatus() != HttpURLConnection.HTTP_OK) {
			int rc = handleRequestError(httpResponse.getStatus(), httpResponse.getErrorCode());
			if (rc == RC_PAUSE) {
				fatalError = true;
				return;
			} else if (rc == RC_FATAL) {
				fatalError = true;
				finish();
				return;
			}
		}

		// Example: with five tasks, results one to four return here and the fifth continues to
		// onSyncSuccess.
		if (downloadsCompleted < mDownloadThreads) {
			return;
		}
		Debug.Log(mContext, 0, "final download completed");

		onSyncSuccess();
	}

	/**
	 * Reached after a full round, in offline mode, or from the dialog's Offline Mode button, in
	 * which case some downloads may not have completed.
	 */
	private void onSyncSuccess() {
		setRequestedOrientation(mLastOrientation);
		Debug.info("Sync time: " + (System.currentTimeMillis() - mStartTime));
		Analytics.basicLogWithProperties(Analytics.EVENT_MAIN_SYNC, new Analytics.Properties().add(Analytics.PROP_MAIN_SYNC_LOAD_TIME, System.currentTimeMillis() - mStartTime));

		// Runs only when no sport is stored. The first sport flagged default wins; failing that,
		// the first sport with a non-empty cloud id. Example: sports A (not default, id "") and B
		// (not default, id "b1") select "b1". With no sports, nothing is stored and MainMenu still
		// opens.
		if (Util.getCurrentSport(mContext) == null) {
			boolean defaultFound = false;
			List<Sport> sportsList = db.getAllSports();
			for (Sport sport : sportsList) {
				if (sport.isDefault()) {
					Util.setCurrentSport(mContext, sport.getCloudId());
					defaultFound = true;
					break;
				}
			}
			if (!defaultFound) {
				for (Sport sport : sportsList) {
					String id = sport.getCloudId();
					if (!id.isEmpty()) {
						Util.setCurrentSport(mContext, id);
						break;
					}
				}
			}
		}

		Intent intent = new Intent(this, MainMenu.class);
		startActivity(intent);
		// Finishing removes the splash screen from the back stack, so pressing back in MainMenu
		// does not return here.
		finish();
	}

	/**
	 * Maps a failed response to an RC_ code and shows the matching dialog or toast itself.
	 * Connection-level statuses are checked first, so they win over any error code.
	 */
	private int handleRequestError(int httpStatus, int errorCode) {
		Debug.error("handleRequestError: " + httpStatus + "-" + errorCode);
		// connection level failures
		if (httpStatus == 604 ||
				httpStatus == 601 ||
				httpStatus == 602 ||
				httpStatus == 603) {
			showDialog("Unable to sync.", "Please check your data connection and try again.", true);
			return RC_PAUSE;
		}
		switch (errorCode) {
			case 201:
			case 202:
				// invalid authentication
				Toast.makeText(mContext, "Invalid authentication.", Toast.LENGTH_SHORT).show();
				// Logs out through the open database; onSyncComplete then finishes the activity.
				Util.logout(mContext, db);
				return RC_FATAL;
			// The result counts toward completion with no message to the user.
			case 203:
				return RC_CONTINUE;
			case 140:
				// Shows the update dialog instead of the retry dialog, and the round stays paused.
				Util.showUpdateDialog(this.getFragmentManager());
				return RC_PAUSE;
			default:
				// The message ends with the code in the form "error " followed by the number.
				showDialog("Unable to sync.", "Please try again later.\n\n" + "error " + errorCode, false);
				return RC_PAUSE;
		}
	}

	/**
	 * Builds the arguments for NetworkRequest's dialog, whose buttons come back through the three
	 * networkDialog callbacks below. A null title becomes "error". The third, Offline Mode button
	 * appears only when showNutButton is true, which only the connection-failure path passes.
	 */
	private void showDialog(String title, String message, boolean showNutButton) {
		title = title == null ? "error" : title;
		Bundle bundle = new Bundle();
		bundle.putString("dialogTitle", title);
		bundle.putString("dialogMessage", message);
		bundle.putBoolean("showNutButton", showNutButton);
		bundle.putString("posButtonText", "Try Again");
		bundle.putString("negButtonText", "Close");
		bundle.putString("nutButtonText", "Offline Mode");
		NetworkRequest.showEnterOfflineModeDialog(this, bundle);
	}

	@Override
	public void networkDialogPositiveButton(Bundle bundle) {
		startSync();
	}

	@Override
	public void networkDialogNegativeButton(Bundle bundle) {
		finish();
	}

	@Override
	public void networkDialogNeutralButton(Bundle bundle) {
		onSyncSuccess();
	}

	/**
	 * Creates the offline-mode reminder channel on API 26 and above, where notifications need a
	 * channel; older versions skip it. Running this on every launch adds no duplicates, because
	 * creating a channel whose id already exists does not make a second one.
	 */
	private void setupNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			final String OFFLINE_MODE_NOTIFICATION_CHANNEL = "OFFLINE_MODE_NOTIFICATION_CHANNEL";
			NotificationChannel mChannel = new NotificationChannel(
					OFFLINE_MODE_NOTIFICATION_CHANNEL,
					"Ongoing notification for offline mode",
					NotificationManager.IMPORTANCE_HIGH
			);

			mChannel.setDescription("Reminds you when offline mode is still enabled and needs syncing.");
			mChannel.enableLights(true);
			mChannel.enableVibration(false);
			mChannel.setShowBadge(true);

			if (notificationManager != null) {
				notificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	/**
	 * Holds Main only through a WeakReference, so a pending task does not keep a finished activity
	 * in memory. If the activity is gone, doInBackground returns null and onPostExecute reports
	 * nothing. The private constructor raises mDownloadThreads, so only Main builds these tasks,
	 * on the main thread, before the round's results arrive.
	 */
	public static class downloadAccountTask extends AsyncTask<Void, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;
		long mStartTime;

		private downloadAccountTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			mStartTime = System.currentTimeMillis();
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				return ConfigOperations.downloadAccountData(mainClass.mContext);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	/**
	 * Stores sports in db, where onSyncSuccess later reads them to choose the current sport.
	 */
	public static class downloadSportsTask extends AsyncTask<Void, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;
		long mStartTime;

		private downloadSportsTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			mStartTime = System.currentTimeMillis();
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				return ConfigOperations.downloadAllSports(mainClass.mContext, mainClass.db);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	public static class downloadCategoriesTask extends AsyncTask<Void, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;
		long mStartTime;

		private downloadCategoriesTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			mStartTime = System.currentTimeMillis();
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				return ConfigOperations.downloadAllCategories(mainClass.mContext, mainClass.db);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	public static class downloadGroupsTask extends AsyncTask<Void, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;
		long mStartTime;

		private downloadGroupsTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			mStartTime = System.currentTimeMillis();
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				return ConfigOperations.downloadAllGroups(mainClass.mContext, mainClass.db);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	/**
	 * Hands the array given to executeOnExecutor unchanged to downloadAllSizeCharts; when
	 * startSync has no current sport, that array is null.
	 */
	public static class downloadSizeChartsTask extends AsyncTask<String, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;
		long mStartTime;

		private downloadSizeChartsTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(String... params) {
			mStartTime = System.currentTimeMillis();
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				return ConfigOperations.downloadAllSizeCharts(mainClass.mContext, mainClass.db, params);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	/**
	 * startSync creates this task only when the offline-mode option is allowed in the saved
	 * preferences.
	 */
	public static class downloadReservedIdTask extends AsyncTask<Void, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;
		long mStartTime;

		private downloadReservedIdTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			mStartTime = System.currentTimeMillis();
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				return ConfigOperations.downloadReservedIds(mainClass.mContext);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	/**
	 * Reads the sport id from params[0], so it must be started with at least one argument; it
	 * reports through onSyncComplete like the other tasks.
	 */
	public static class downloadUsersTask extends AsyncTask<String, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;

		private downloadUsersTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(String... params) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				String sportID = params[0];
				return UserOperations.downloadAllUsers(mainClass.mContext, mainClass.db, sportID);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	/**
	 * Reads the sport id from params[0] as well and counts toward mDownloadThreads when built.
	 */
	public static class downloadOrdersTask extends AsyncTask<String, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;

		private downloadOrdersTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(String... params) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				String sportID = params[0];
				return OrderOperations.downloadAllOrders(mainClass.mContext, mainClass.db, sportID);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}

	/**
	 * Also expects the sport id in params[0], and its result reaches onSyncComplete.
	 */
	public static class downloadItemsTask extends AsyncTask<String, Integer, HttpResponse> {
		private WeakReference<Main> weakReferenceContext;

		private downloadItemsTask(Main mainClass) {
			weakReferenceContext = new WeakReference<>(mainClass);
			mainClass.mDownloadThreads++;
		}

		@Override
		protected HttpResponse doInBackground(String... params) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				String sportID = params[0];
				return ItemOperations.downloadAllItems(mainClass.mContext, mainClass.db, sportID);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			Main mainClass = weakReferenceContext.get();
			if (mainClass != null) {
				mainClass.onSyncComplete(httpResponse);
			}
		}
	}
}
