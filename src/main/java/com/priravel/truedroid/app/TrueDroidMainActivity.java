/*
 * Hosts one of three pages in android.R.id.content: a Wi-Fi page (with a Wi-Fi Direct tab when the
 * device supports it), a standby page, and a connection result page. Each time the activity
 * resumes, the page is chosen from the session state, and the activity registers itself as the
 * session listener. Session callbacks post their page switches to mHandler. Static fields carry
 * open-dialog and page state across the recreate that follows a configuration change:
 * onConfigurationChanged records which dialog was showing and dismisses it, and onCreate or
 * onResume shows it again. Shared preferences hold whether the Wi-Fi sleep-policy dialog is
 * suppressed and whether a disconnected resume should land on the standby page.
 */
package com.priravel.truedroid.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.priravel.pconnect.R;
import com.priravel.truedroid.app.fragment.ConnectionResultFragment;
import com.priravel.truedroid.app.fragment.ConnectionStandByFragment;
import com.priravel.truedroid.app.fragment.WifiDirectFragment;
import com.priravel.truedroid.app.fragment.WifiFragment;
import com.priravel.truedroid.camera.TrueDroidCameraPreviewMonitor;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.ISessionListener;
import com.priravel.truedroid.session.SessionEvent;

public class TrueDroidMainActivity extends SherlockFragmentActivity implements
		ISessionListener {
	private static final String TAG = "TrueDroidMainActivity";
	/**
	 * Tags under which the page fragments are added and later found again with findFragmentByTag,
	 * so existing instances are reattached rather than duplicated.
	 */
	private static final String WIFI_FRAGMENT = "wifi";
	private static final String WIFI_DIRECT_FRAGMENT = "wifidirect";
	private static final String CONNECTION_FRAGMENT = "connection";
	private static final String STANDBY_FRAGMENT = "standby";

	/**
	 * Static so the value survives into the activity instance started by the pre-API-11 restart
	 * path. When false, the next uninit() sets it back to true.
	 */
	private static boolean mIsNeedRemoveListener = true;
	/**
	 * Static so it survives recreate(). onConfigurationChanged sets it to the dialog that was
	 * open, and onResume reopens that dialog and resets the field to NONE_DIALOG_SHOW.
	 */
	private static int mDialogStatus = DialogStatus.NONE_DIALOG_SHOW;
	/**
	 * Starts at WIFI_STATUS_DIALOG_SHOW so the first onCreate in a process runs the sleep-policy
	 * check. onCreate then clears it, and onConfigurationChanged or forceFullyExit set it again.
	 */
	private static int mWifiStatusDialogStatus = DialogStatus.WIFI_STATUS_DIALOG_SHOW;
	/**
	 * Key in the application's preferences. onSessionOpen sets it true and forceFullyExit sets it
	 * false. When no peer is connected and the key is true, updateSessionState picks the standby
	 * page.
	 */
	private static final String NEED_RESUME_CONNECTION = "need_resume_connection";

	/**
	 * Only ABOUT, LICENSE and EXIT are stored in mDialogStatus; WIFI_STATUS is tracked separately
	 * in mWifiStatusDialogStatus.
	 */
	private interface DialogStatus {
		int NONE_DIALOG_SHOW = 0;
		int ABOUT_DIALOG_SHOW = 1;
		int LICENSE_DIALOG_SHOW = 2;
		int WIFI_STATUS_DIALOG_SHOW = 3;
		int EXIT_DIALOG_SHOW = 4;
	}

	/**
	 * Built with the thread of the activity's construction; session callbacks post their fragment
	 * work through it.
	 */
	private Handler mHandler = new Handler();
	private TrueDroidAppImpl mApplication;
	private ISessionControl mSessionControl;
	private ActionBar.Tab mWifiFragmentTab = null;
	private ActionBar.Tab mWifiDirectFragmentTab = null;
	private ActionBar mActionBar = null;
	private Dialog mLicenseDialog = null;
	private Dialog mAboutDialog = null;
	private Dialog mQuitDialog = null;
	private Dialog mWifiStatusDialog = null;
	/**
	 * Reused by every page switch for each fragment it looks up. After a switch it holds the
	 * fragment that was put on screen.
	 */
	private Fragment mDefaultFragment;

	/**
	 * The id cancelled in forceFullyExit.
	 */
	private static int NOTIFICATION_ID = R.layout.notification;
	private NotificationManager mNM;
	/**
	 * Static so updateSessionState returns to the standby page after a recreate; each page-switch
	 * method sets or clears it.
	 */
	private static boolean isStandbyPageShows = false;
	public static final String APP_SETTING_SHAREPREFERENCE = "setting_preference";
	/**
	 * Tracks the sleep-policy dialog checkbox between dialog instances; forceFullyExit sets it
	 * back to true.
	 */
	public static boolean isNeedChecked = true;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// init must run first: it sets mApplication and mSessionControl, which onResume's
		// updateSessionState relies on.
		init();

		mActionBar = getSupportActionBar();
		assert mActionBar != null;
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		// Clears any existing tabs so the one or two tabs below are the only ones on the bar.
		mActionBar.removeAllTabs();

		mWifiFragmentTab = mActionBar.newTab().setText(R.string.WiFi_Name);
		mWifiDirectFragmentTab = mActionBar.newTab().setText(
				R.string.WiFi_Direct_Name);

		mActionBar.addTab(mWifiFragmentTab
				.setTabListener(new FragmentTabsListener<WifiFragment>(this,
						WIFI_FRAGMENT, WifiFragment.class)));

		// The Wi-Fi Direct tab, and tab navigation, are added only when the device reports the
		// feature; otherwise the bar shows no tabs.
		if (Utils.hasWiFiDirectFeature(this)) {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mActionBar
					.addTab(mWifiDirectFragmentTab
							.setTabListener(new FragmentTabsListener<WifiDirectFragment>(
									this, WIFI_DIRECT_FRAGMENT,
									WifiDirectFragment.class)));
		} else {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		// the fragment manager's findFragmentByTag uses the same tags that were passed as
		// parameters
		// to setTabListener(). the manager's findFragmentByid uses content view id (in this case,
		// it's
		// android.R.id.content).
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// After a recreate, the fragment manager has already restored the tagged Wi-Fi fragment,
		// so it is attached instead of a second copy being added.
		mDefaultFragment = fragmentManager.findFragmentByTag(WIFI_FRAGMENT);

		if (mDefaultFragment == null) {
			mDefaultFragment = Fragment.instantiate(this,
					WifiFragment.class.getName(), null);
			fragmentTransaction.add(android.R.id.content, mDefaultFragment,
					WIFI_FRAGMENT);
		} else {
			// if the fragment exists but it is not attached, attach!
			fragmentTransaction.attach(mDefaultFragment);
		}

		try {
			// commitAllowingStateLoss does not throw when the state has already been saved; any
			// other failure is only logged.
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		// True on the first creation in a process, after a configuration change that closed this
		// dialog, or after forceFullyExit.
		if (mWifiStatusDialogStatus == DialogStatus.WIFI_STATUS_DIALOG_SHOW) {
			checkWifiStatus();
			mWifiStatusDialogStatus = DialogStatus.NONE_DIALOG_SHOW;
		}
	}

	private void checkWifiStatus() {
		int status = 0;
		final SharedPreferences sp = getSharedPreferences(
				APP_SETTING_SHAREPREFERENCE, MODE_PRIVATE);
		// "checked" is 1 only after the user pressed OK with the checkbox ticked; the check is
		// then skipped for good.
		int checked = sp.getInt("checked", 0);
		if (checked != 1) {
			// From API 17 the sleep policy is read from Settings.Global, and before that from
			// Settings.System. An unset value defaults to NEVER, which shows no dialog.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				status = getStatusUnderLevel17();
			} else {
				status = getStatusUpperLevel17();
			}
			showWifiStatusDialog(status);
		}
	}

	public void updateConnectionStatus(boolean flag) {
		SharedPreferences sp = mApplication.getSharePreference();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(NEED_RESUME_CONNECTION, flag);
		// commit writes synchronously, so the flag is on disk before the method returns.
		editor.commit();
	}

	private boolean isNeedResumeToConnection() {
		SharedPreferences sp = mApplication.getSharePreference();
		return sp.getBoolean(NEED_RESUME_CONNECTION, false);
	}

	private int getStatusUnderLevel17() {
		return Settings.System.getInt(getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getStatusUpperLevel17() {
		return Settings.Global.getInt(getContentResolver(),
				Settings.Global.WIFI_SLEEP_POLICY,
				Settings.Global.WIFI_SLEEP_POLICY_NEVER);
	}

	private void showWifiStatusDialog(int status) {
		// The dialog appears only for a policy other than NEVER, for example when Wi-Fi sleeps
		// with the screen off.
		if (status != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
			LayoutInflater inflater = getLayoutInflater();
			final View checkboxLayout = inflater.inflate(
					R.layout.wifi_status_dialog, null);
			final CheckBox checkBox = (CheckBox) checkboxLayout
					.findViewById(R.id.checkbox);
			final SharedPreferences sp = getSharedPreferences(
					APP_SETTING_SHAREPREFERENCE, MODE_PRIVATE);

			// The initial tick comes from the static flag, so a dialog rebuilt after a recreate
			// keeps the user's unsaved choice.
			if (isNeedChecked) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setIcon(R.drawable.app_icon)
					.setTitle(R.string.app_name)
					.setView(checkboxLayout)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only OK stores the choice. Closing the dialog another way
									// writes nothing, so the dialog appears again on the next
									// check.
									SharedPreferences.Editor editor = sp.edit();
									if (checkBox.isChecked()) {
										editor.putInt("checked", 1);
										isNeedChecked = true;
									} else {
										editor.putInt("checked", 0);
										isNeedChecked = false;
									}
									editor.commit();
									mWifiStatusDialog.dismiss();
								}
							});

			// Each toggle updates the static flag, so the state is not lost when
			// onConfigurationChanged dismisses the dialog.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (checkBox.isChecked()) {
						isNeedChecked = true;
					} else {
						isNeedChecked = false;
					}
				}
			});
			mWifiStatusDialog = build.create();
			mWifiStatusDialog.show();
		}

	}

	/**
	 * In one transaction, detaches the standby and result fragments, adds or attaches the Wi-Fi
	 * fragment, and selects the Wi-Fi tab.
	 */
	private void showDefaultPage() {
		if (Utils.hasWiFiDirectFeature(this)) {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		} else {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		mDefaultFragment = fragmentManager.findFragmentByTag(STANDBY_FRAGMENT);
		if (mDefaultFragment != null && !mDefaultFragment.isDetached()) {
			fragmentTransaction.detach(mDefaultFragment);
		}

		mDefaultFragment = fragmentManager
				.findFragmentByTag(CONNECTION_FRAGMENT);
		if (mDefaultFragment != null && !mDefaultFragment.isDetached()) {
			fragmentTransaction.detach(mDefaultFragment);
		}

		mDefaultFragment = fragmentManager.findFragmentByTag(WIFI_FRAGMENT);

		if (mDefaultFragment == null) {
			mDefaultFragment = Fragment.instantiate(this,
					WifiFragment.class.getName(), null);
			fragmentTransaction.add(android.R.id.content, mDefaultFragment,
					WIFI_FRAGMENT);
		} else {
			// if the fragment exists but it is not attached, attach!
			fragmentTransaction.attach(mDefaultFragment);
		}

		mActionBar.selectTab(mWifiFragmentTab);

		try {
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		isStandbyPageShows = false;
	}

	public void showDefaultPageFromStandBy() {
		// Runs showDefaultPage later on mHandler's thread, so callers need not be on that thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				showDefaultPage();
			}
		});
	}

	/**
	 * Mirrors showDefaultPage: detaches the Wi-Fi and result fragments and shows the standby
	 * fragment, then records that standby is showing.
	 */
	private void showStandByPage() {
		if (Utils.hasWiFiDirectFeature(this)) {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		} else {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		mDefaultFragment = fragmentManager.findFragmentByTag(WIFI_FRAGMENT);
		if (mDefaultFragment != null && !mDefaultFragment.isDetached()) {
			fragmentTransaction.detach(mDefaultFragment);
		}

		mDefaultFragment = fragmentManager
				.findFragmentByTag(CONNECTION_FRAGMENT);
		if (mDefaultFragment != null && !mDefaultFragment.isDetached()) {
			fragmentTransaction.detach(mDefaultFragment);
		}

		mDefaultFragment = fragmentManager.findFragmentByTag(STANDBY_FRAGMENT);
		if (mDefaultFragment == null) {
			mDefaultFragment = Fragment.instantiate(this,
					ConnectionStandByFragment.class.getName(), null);
			fragmentTransaction.add(android.R.id.content, mDefaultFragment,
					STANDBY_FRAGMENT);
		} else {
			// A standby view with zero height or width is discarded, and a fresh instance is added
			// under the same tag instead of the old one being reattached.
			if (isOrientationChanged(mDefaultFragment.getView())) {
				fragmentTransaction.detach(mDefaultFragment);
				mDefaultFragment = Fragment.instantiate(this,
						ConnectionStandByFragment.class.getName(), null);
				fragmentTransaction.add(android.R.id.content, mDefaultFragment,
						STANDBY_FRAGMENT);
			} else {
				// if the fragment exists but it is not attached, attach!
				fragmentTransaction.attach(mDefaultFragment);
			}
		}

		try {
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		isStandbyPageShows = true;
	}

	private void showConnectionResultPage() {
		// Every dialog this activity opens is closed first, so none stays over the result page.
		disappearDialog(mLicenseDialog);
		disappearDialog(mAboutDialog);
		disappearDialog(mQuitDialog);
		disappearDialog(mWifiStatusDialog);

		// Standard navigation hides the tabs while connected.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		mDefaultFragment = fragmentManager.findFragmentByTag(WIFI_FRAGMENT);
		if (mDefaultFragment != null && !mDefaultFragment.isDetached()) {
			fragmentTransaction.detach(mDefaultFragment);
		}

		mDefaultFragment = fragmentManager.findFragmentByTag(STANDBY_FRAGMENT);
		if (mDefaultFragment != null && !mDefaultFragment.isDetached()) {
			fragmentTransaction.detach(mDefaultFragment);
		}

		mDefaultFragment = fragmentManager
				.findFragmentByTag(CONNECTION_FRAGMENT);
		if (mDefaultFragment == null) {
			mDefaultFragment = Fragment.instantiate(this,
					ConnectionResultFragment.class.getName(), null);
			fragmentTransaction.add(android.R.id.content, mDefaultFragment,
					CONNECTION_FRAGMENT);
		} else {
			if (isOrientationChanged(mDefaultFragment.getView())) {
				fragmentTransaction.detach(mDefaultFragment);
				mDefaultFragment = Fragment.instantiate(this,
						ConnectionResultFragment.class.getName(), null);
				fragmentTransaction.add(android.R.id.content, mDefaultFragment,
						CONNECTION_FRAGMENT);
			} else {
				// if the fragment exists but it is not attached, attach!
				fragmentTransaction.attach(mDefaultFragment);
			}
		}

		try {
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		isStandbyPageShows = false;
	}

	private boolean isOrientationChanged(View view) {
		// True only for a non-null view with a zero dimension. A detached fragment's null view
		// yields false, so that fragment is simply reattached.
		return view != null
				&& (view.getHeight() == 0 || view.getWidth() == 0);
	}

	private void init() {
		// Started on every creation. The listener added here is removed in uninit from onDestroy.
		startService(new Intent(this, TrueDroidService.class));
		mApplication = (TrueDroidAppImpl) this.getApplication();
		mSessionControl = mApplication.getMediaServer().getSesionControl();
		mSessionControl.addSessionListener(this);
		TrueDroidBlockingConfirmDialog.Initialize(this);

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private void updateSessionState() {
		if (mSessionControl != null) {
			// A non-null peer address means connected. Priority is result page, then standby
			// (in-memory flag or stored resume flag), then default page. For example, after a
			// close with code 1000, onSessionClose shows standby and sets the flag, so the next
			// resume shows standby again.
			boolean connected = mSessionControl.getSessionPeerAddress() != null;
			if (connected) {
				showConnectionResultPage();
			} else {
				if (isStandbyPageShows || isNeedResumeToConnection()) {
					showStandByPage();
				} else {
					showDefaultPage();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_about:
			try {
				showAboutDialog();
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
			break;
		case R.id.menu_upgrade:
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens this package's store page; a failure, such as no app that handles the URI,
				// is logged.
				intent.setData(Uri.parse("market://details?id="
						+ this.getPackageName()));
				startActivity(intent);
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
			break;
		case R.id.menu_exit:
			showQuitDialog();
			break;

		default:
			// Unknown ids return false so the superclass handling can take them.
			bRet = false;
			break;
		}
		return bRet;
	}

	private void showAboutDialog() {
		AppUtils instance = AppUtils.getInstance();
		// The version label is "V" followed by versionName from AppUtils.
		String version = "V" + instance.getAppVersion().versionName;
		String strLicense = getResources()
				.getString(R.string.open_source_licenses);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.about_view, null);

		TextView appversion = (TextView) view
				.findViewById(R.id.about_appversion);
		TextView license = (TextView) view.findViewById(R.id.about_license);
		appversion.setText(version);

		SpannableString spanStr = new SpannableString(strLicense);
		// The license label is underlined across its full length and acts as the link to the
		// license dialog.
		spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
		license.setText(spanStr);

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setTitle(R.string.about).setContentView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAboutDialog.dismiss();
					}
				});

		mAboutDialog = customBuilder.create();
		mAboutDialog.show();

		// Set after show(); the view is the same object inside the dialog, so the click still
		// reaches it.
		license.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showLicenseDialog();
				} catch (Throwable e) {
					Log.e(TAG, "", e);
				}
			}
		});
	}

	private void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Dismisses a quit dialog that is already showing, so a repeated menu tap or a restore
		// does not stack two of them.
		if (mQuitDialog != null) {
			if (mQuitDialog.isShowing()) {
				mQuitDialog.dismiss();
			}
		}

		mQuitDialog = builder
				.setCancelable(true)
				.setTitle(R.string.app_name)
				.setMessage(R.string.really_quit)
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mQuitDialog.dismiss();
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								forceFullyExit();
							}
						}).create();
		mQuitDialog.show();
	}

	private void showLicenseDialog() {
		String license = Utils
				.loadFileFromRawResource(R.raw.license, TrueDroidMainActivity.this);

		// The license dialog replaces the about dialog instead of stacking above it. Its OK
		// handler is empty because AlertDialog buttons already dismiss.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (mAboutDialog != null) {
			if (mAboutDialog.isShowing()) {
				mAboutDialog.dismiss();
			}
		}

		mLicenseDialog = builder
				.setCancelable(true)
				.setTitle(R.string.open_source_licenses)
				.setMessage(license)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		mLicenseDialog.show();

	}

	private void forceFullyExit() {
		try {
			// The session is closed with code 4004, the code onSessionClose treats as "do not show
			// standby". The static flags are reset to first-launch values because they outlive the
			// activity. If any step throws, the rest, including finish, is skipped and the error
			// is logged.
			mNM.cancel(NOTIFICATION_ID);
			mSessionControl.removeSessionListener(this);
			mSessionControl.closeSession(4004, "forceFullyExit");
			mApplication.forceFullyExit();
			mWifiStatusDialogStatus = DialogStatus.WIFI_STATUS_DIALOG_SHOW;
			isNeedChecked = true;
			ConnectionResultFragment.isResumeConnectionDialog = true;
			ConnectionResultFragment.isNeedChecked = true;
			isStandbyPageShows = false;
			setAllowVisitFlag(false);
			updateConnectionStatus(false);
			finish();
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	private void setAllowVisitFlag(boolean flag) {
		// Writes ALLOW_VISIT in the preferences file named by Constants.VISIT_SETTING_HREF.
		SharedPreferences sharedPrefs = mApplication.getSharedPreferences(
				Constants.VISIT_SETTING_HREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(Constants.ALLOW_VISIT, flag);
		editor.commit();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// At most one of about, license or quit is recorded, checked in that order. The
		// sleep-policy dialog is tracked on its own because it can show alongside them.
		if (mAboutDialog != null && mAboutDialog.isShowing()) {
			mDialogStatus = DialogStatus.ABOUT_DIALOG_SHOW;
			mAboutDialog.dismiss();
		} else if (mLicenseDialog != null && mLicenseDialog.isShowing()) {
			mDialogStatus = DialogStatus.LICENSE_DIALOG_SHOW;
			mLicenseDialog.dismiss();
		} else if (mQuitDialog != null && mQuitDialog.isShowing()) {
			mDialogStatus = DialogStatus.EXIT_DIALOG_SHOW;
			mQuitDialog.dismiss();
		}

		// Dismissing before the restart keeps the dialog from outliving its window. onCreate
		// reopens it, because this flag is set again.
		if (mWifiStatusDialog != null && mWifiStatusDialog.isShowing()) {
			mWifiStatusDialogStatus = DialogStatus.WIFI_STATUS_DIALOG_SHOW;
			mWifiStatusDialog.dismiss();
		}

		// From API 11 recreate() rebuilds the activity. Older devices restart it with finish and
		// startActivity, with transitions suppressed; the old instance's onDestroy still removes
		// its own session listener, and the new instance adds its own in init.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		} else {
			mIsNeedRemoveListener = false;
			Intent intent = getIntent();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(intent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is chosen from the session state before any saved dialog is reopened, and the
		// status is reset so the dialog opens only once.
		updateSessionState();

		if (mDialogStatus == DialogStatus.ABOUT_DIALOG_SHOW) {
			showAboutDialog();
		} else if (mDialogStatus == DialogStatus.LICENSE_DIALOG_SHOW) {
			showLicenseDialog();
		} else if (mDialogStatus == DialogStatus.EXIT_DIALOG_SHOW) {
			showQuitDialog();
		}
		mDialogStatus = DialogStatus.NONE_DIALOG_SHOW;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// uninit always removes this instance's listener and re-arms the pre-API-11 restart flag.
		uninit();

		if (mSessionControl != null && mSessionControl.getSessionPeerAddress() == null) {
		}
	}

	private void disappearDialog(Dialog dialog) {
		// Null-safe dismiss that ignores dialogs that are not showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Removes this instance's session listener. After a pre-API-11 restart it also re-arms
	 * mIsNeedRemoveListener for the next destroy.
	 */
	private void uninit() {
		if (mIsNeedRemoveListener) {
			mSessionControl.removeSessionListener(this);
		} else {
			mSessionControl.removeSessionListener(this);
			mIsNeedRemoveListener = true;
		}
	}

	@Override
	public void onSessionOpen(final String remote) {
		Log.d(TAG, "onSessionOpen");

		// The page switch and the stored resume flag are posted together. The flag lets a later
		// resume land on standby once disconnected.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				showConnectionResultPage();
				updateConnectionStatus(true);
			}
		});

	}

	@Override
	public void onSessionClose(final int code, final String message) {
		Log.d(TAG, "onSessionClose");

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Stops a running camera preview when the session closes.
				if (TrueDroidCameraPreviewMonitor.getMonitorInstance()
						.isRunning()) {
					TrueDroidCameraPreviewMonitor.getMonitorInstance()
							.forceCloseCamera();
				}

				// Code 4004 comes from forceFullyExit, which finishes the activity, so standby is
				// shown for every other code.
				if (code != 4004) {
					showStandByPage();
				}
			}
		});
		// Set at once on the calling thread rather than posted, so the result fragment's dialog
		// flags are re-armed for the next connection.
		ConnectionResultFragment.isResumeConnectionDialog = true;
		ConnectionResultFragment.isNeedChecked = true;
	}

	@Override
	public void onSessionEvent(SessionEvent event) {
		Log.d(TAG, "onSessionEvent: " + event.mEventType);
	}

	/**
	 * The tab's fragment is found by tag, or created, once in the constructor. Selecting the tab
	 * replaces the content with it, and unselecting the tab removes it.
	 */
	class FragmentTabsListener<T> implements ActionBar.TabListener {
		private Fragment mFragment;
		private final FragmentActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		public FragmentTabsListener(FragmentActivity activity, String tag, Class<T> clz) {
			this(activity, tag, clz, null);
		}

		public FragmentTabsListener(FragmentActivity activity, String tag, Class<T> clz,
				Bundle args) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;

			// Check to see if we already have a fragment for this tab, probably
			// from a previously saved state.
			mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
			// A new fragment is created from the class name with no arguments when none is saved
			// under the tag.
			if (mFragment == null) {
				mFragment = Fragment.instantiate(TrueDroidMainActivity.this, mClass.getName(), null);
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// replace removes every fragment in android.R.id.content, including pages added by the
			// show methods, before adding this tab's fragment.
			ft.replace(android.R.id.content, mFragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// Remove the fragment, because another one is being attached
				ft.remove(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
	}
}
