/*
 * Shows the screen for a running session, with two buttons: one finishes the host activity, the
 * other sends a session event and then asks whether to close the session. It manages two dialogs:
 * a disconnect confirmation and a connection hint whose checkbox choice is saved in shared
 * preferences under "connectionchecked". When a visible dialog is dismissed by view destruction or
 * a configuration change, a static flag is set so that onResume shows it again. These flags are
 * static and so outlive any one fragment instance, and onResume also clears
 * ConnectionStandByFragment.isResume.
 */
package com.priravel.truedroid.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priravel.pconnect.R;
import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.app.TrueDroidMainActivity;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;

public class ConnectionResultFragment extends Fragment implements
		View.OnClickListener {


	private Button mRunSilent;
	private Button mDisconnect;
	/**
	 * Static so it survives recreation of the fragment; it is set when the disconnect dialog was
	 * torn down while showing, and onResume consumes it.
	 */
	private static boolean isResume = false;
	private AlertDialog mLocalDialog = null;
	private AlertDialog mConnectionHintDialog = null;
	/**
	 * Starts true so the first onResume may show the hint; onResume resets it to false, and
	 * tearing down a visible hint dialog sets it again.
	 */
	public static boolean isResumeConnectionDialog =true;
	/**
	 * Remembers the hint checkbox state across dialog rebuilds; the default of true means the box
	 * starts ticked.
	 */
	public static boolean isNeedChecked = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.connectionresult, container,
				false);
		initView(view);
		return view;
	}

	/**
	 * The ids run_silent and disconnect are the cases that onClick switches on.
	 */
	private void initView(View view) {
		mRunSilent = (Button) view.findViewById(R.id.run_silent);
		mDisconnect = (Button) view.findViewById(R.id.disconnect);
		mRunSilent.setOnClickListener(this);
		mDisconnect.setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing here releases the dialog tied to the old view; the flag lets onResume
		// recreate it.
		if(mLocalDialog != null && mLocalDialog.isShowing()) {
			mLocalDialog.dismiss();
			isResume = true;
		}
		if(mConnectionHintDialog != null && mConnectionHintDialog.isShowing()) {
			mConnectionHintDialog.dismiss();
			isResumeConnectionDialog = true;
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.run_silent:
			getActivity().finish();
			break;
		case R.id.disconnect:
			// The event of type 102 goes out first; after a one second pause the confirmation is
			// shown, and an interruption during the pause is only logged before the dialog still
			// appears.
			SessionEvent event = new SessionEvent();
			event.mEventType = 102;
			ISessionControl session = TrueDroidAppImpl.getInstance().getMediaServer().getSesionControl();
			session.sendSessionEvent(event);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			showDialog();
			break;
		}
		
	}


  @Override
  public void onResume() {
    super.onResume();
    // The flag is cleared before showDialog, so each dismissal leads to at most one restored
    // dialog.
    if(isResume) {
    	isResume = false;
    	showDialog();
    }
    if(isResumeConnectionDialog){
    	 SharedPreferences sp= getActivity().getSharedPreferences(TrueDroidMainActivity.APP_SETTING_SHAREPREFERENCE, Context.MODE_PRIVATE); 
    	
    	// An absent key reads as 0, so the hint shows unless OK was pressed with the box ticked,
    	// which stores 1 and suppresses the hint on later resumes.
    	int flag = sp.getInt("connectionchecked", 0);
    	if(flag!=1){
    		showConnectionHintDialog();  	 
    	}
    	 isResumeConnectionDialog =false;
    }
    // Clearing the standby fragment's flag keeps its onResume from reopening its quit dialog.
    ConnectionStandByFragment.isResume = false;

  }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Same dismiss-and-mark pattern as onDestroyView, so the next onResume rebuilds whichever
		// dialog was visible.
		if(mLocalDialog != null && mLocalDialog.isShowing()) {
			mLocalDialog.dismiss();
			isResume = true;
		}
		if(mConnectionHintDialog != null && mConnectionHintDialog.isShowing()) {
			mConnectionHintDialog.dismiss();
			isResumeConnectionDialog =true;
		}
	}

	/**
	 * Positive button closes the session through disConnectConnection; negative only dismisses.
	 */
	private void showDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(getActivity())
		.setIcon(R.drawable.app_icon).setTitle(R.string.app_name).setMessage(R.string.standby_dialog);
		build.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				disConnectConnection();
				dialog.dismiss();
			}
		});
		build.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Dismissing any earlier dialog keeps a single confirmation on screen, with mLocalDialog
		// pointing at it.
		if(mLocalDialog != null && mLocalDialog.isShowing()) {
			mLocalDialog.dismiss();
		}
		mLocalDialog = build.show();
	}

	/**
	 * Looks the session control up through the application object and does nothing when it is
	 * null.
	 */
	private void disConnectConnection(){
		TrueDroidAppImpl application = (TrueDroidAppImpl) getActivity().getApplication();
		ISessionControl sessionControl = application.getMediaServer().getSesionControl();
		if(sessionControl != null) {
			sessionControl.closeSession(4000, "");
		}
	}
	
	  /**
	   * Builds the hint from a custom layout, ticking the checkbox according to isNeedChecked.
	   */
	  private void showConnectionHintDialog(){
	        LayoutInflater inflater = getActivity().getLayoutInflater();
	        View innerView = inflater.inflate(R.layout.wifi_status_dialog, null);
	        final CheckBox checkBox=(CheckBox)innerView.findViewById(R.id.checkbox);
	        TextView  textView=(TextView)innerView.findViewById(R.id.status_content);
	        textView.setText(R.string.connection_notfication);
	        final  SharedPreferences sp= getActivity().getSharedPreferences(TrueDroidMainActivity.APP_SETTING_SHAREPREFERENCE, Context.MODE_PRIVATE);
	        if(isNeedChecked){
	        	 checkBox.setChecked(true);
	        }else{
	        	 checkBox.setChecked(false);
	        }
	       
	        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
	        build.setIcon(R.drawable.app_icon).setTitle(R.string.app_name).setView(innerView)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                SharedPreferences.Editor editor=sp.edit();
	                if(checkBox.isChecked()){
	                    editor.putInt("connectionchecked", 1);
	                    isNeedChecked = true;
	                  }else{
	                	  editor.putInt("connectionchecked", 0);
	                	  isNeedChecked = false;
	                  }
	                // commit writes synchronously, so the choice is stored before the dialog
	                // closes.
	                editor.commit();
	                mConnectionHintDialog.dismiss();
	            }
	        });
	        
	        // Keeps isNeedChecked current even without pressing OK, so a dialog rebuilt after
	        // rotation keeps the user's tick.
	        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if(checkBox.isChecked()){
	                	isNeedChecked =true;
	                }else{
	                	isNeedChecked =false;
	                }
	                  
	            }
	        });
	        
	        mConnectionHintDialog = build.create();
   	        mConnectionHintDialog.show();
	    }
	
}
