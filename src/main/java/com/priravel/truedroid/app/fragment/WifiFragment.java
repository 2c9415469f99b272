/*
 * Offers two buttons whose actions depend on mConnected. When it is true, the first finishes the
 * host activity and the second closes the session through mSessionControl. Otherwise the first
 * opens the system Wi-Fi settings and the second starts LinkActivity.
 */
package com.priravel.truedroid.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priravel.pconnect.R;
import com.priravel.truedroid.app.LinkActivity;
import com.priravel.truedroid.session.ISessionControl;

public class WifiFragment extends Fragment implements
		View.OnClickListener {
	
	private Button mSetupWifiOrRunSilent;
	private Button mQRCodeScanOrDisconnect;
	private ISessionControl mSessionControl;
	private boolean mConnected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.wifi, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mSetupWifiOrRunSilent = (Button) view.findViewById(R.id.setup_wifi_or_run_silent);
		mQRCodeScanOrDisconnect = (Button) view.findViewById(R.id.barcode_scan_or_disconnect);
		mSetupWifiOrRunSilent.setOnClickListener(this);
		mQRCodeScanOrDisconnect.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.setup_wifi_or_run_silent:
			if(mConnected) {
				getActivity().finish();
			} else {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
			break;
		case R.id.barcode_scan_or_disconnect:
			if(mConnected) {
				// mSessionControl is reached only on this connected branch.
				mSessionControl.closeSession(4000, "User manually disconnect");
			} else {
				getActivity().startActivity(new Intent(getActivity(), LinkActivity.class));
			}
			break;
		}
		
	}
	
}
