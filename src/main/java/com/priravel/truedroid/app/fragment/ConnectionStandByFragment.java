/*
 * Shows the standby screen: one button opens the system Wi-Fi settings, the other asks whether to
 * quit pairing. Confirming stores false under Constants.ALLOW_VISIT, then asks the host
 * TrueDroidMainActivity to mark itself disconnected and show its default page. A confirmation
 * dismissed by view destruction or a configuration change is re-shown in onResume through the
 * static isResume flag, which ConnectionResultFragment also clears.
 */
package com.priravel.truedroid.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priravel.pconnect.R;
import com.priravel.truedroid.app.Constants;
import com.priravel.truedroid.app.TrueDroidMainActivity;

public class ConnectionStandByFragment extends Fragment implements
		View.OnClickListener {
	


	private Button mSetupWifi;
	private Button mRemovePairing;
	private AlertDialog mLocalDialog = null;
	public static boolean isResume = false;
	public static boolean isResumeConnectionDialog =true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.standby, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		// The layout reuses the ids run_silent and disconnect for the Wi-Fi and remove-pairing
		// buttons, and onClick switches on those ids.
		mSetupWifi = (Button) view.findViewById(R.id.run_silent);
		mRemovePairing = (Button) view.findViewById(R.id.disconnect);
		mSetupWifi.setOnClickListener(this);
		mRemovePairing.setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Marks the visible dialog for recreation in the next onResume.
		if(mLocalDialog != null && mLocalDialog.isShowing()) {
			mLocalDialog.dismiss();
			isResume = true;
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.run_silent:
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			break;
		case R.id.disconnect:
			showDialog();
			break;
		}
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(mLocalDialog != null && mLocalDialog.isShowing()) {
			mLocalDialog.dismiss();
			isResume = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is reset first, so the dialog is restored once per dismissal.
		if(isResume) {
			isResume = false;
			showDialog();
		}
	}
	private void showDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(getActivity())
		.setIcon(R.drawable.app_icon).setTitle(R.string.app_name).setMessage(R.string.quit_tips);
		build.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); 
				// The preference is written before the activity updates its status and page; the
				// cast requires the host to be TrueDroidMainActivity.
				ConnectionStandByFragment.this.setAllowVisitFlag(false);
				TrueDroidMainActivity activity =(TrueDroidMainActivity)getActivity(); 
			    activity.updateConnectionStatus(false);
				
			    activity.showDefaultPageFromStandBy();
			}
		});
		build.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mLocalDialog = build.show();
	}
	
	/**
	 * Writes the flag with commit, which stores it synchronously.
	 */
	private void setAllowVisitFlag(boolean allowVisit) {
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(Constants.VISIT_SETTING_HREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(Constants.ALLOW_VISIT, allowVisit);
		editor.commit();
	}
}
