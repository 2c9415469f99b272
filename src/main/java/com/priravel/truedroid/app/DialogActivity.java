/*
 * Shows a title-less activity asking the user to accept or reject a peer. The "ip" extra is placed
 * into the prompt text. The answer goes to the TrueDroidBlockingConfirmDialog singleton through
 * setResult, and the activity then finishes.
 */
package com.priravel.truedroid.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.priravel.pconnect.R;

public class DialogActivity extends Activity {
	/**
	 * Accept passes true; reject passes false. Each calls setResult before finish.
	 */
	private View.OnClickListener mAcceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrueDroidBlockingConfirmDialog.getInstance().setResult(true);

			finish();
		}
	};

	private View.OnClickListener mRejectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrueDroidBlockingConfirmDialog.getInstance().setResult(false);

			finish();
		}
	};

	/**
	 * Back counts as a rejection, so setResult(false) is still called before the activity closes.
	 */
	@Override
	public void onBackPressed() {
		mRejectListener.onClick(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the two buttons and back close this activity, so a result is always set before it ends.
		setFinishOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_activity);

		String ip = getIntent().getStringExtra("ip");
		TextView textView = (TextView) findViewById(R.id.text);
		Button accept = (Button) findViewById(R.id.add);
		accept.setOnClickListener(mAcceptListener);
		Button reject = (Button) findViewById(R.id.remove);
		reject.setOnClickListener(mRejectListener);
		// Without an "ip" extra the text view keeps its layout text. With one, the address fills
		// the format placeholder in communicationString.
		if (null != ip){
			String information = String.format(getString(R.string.communicationString), ip);
			textView.setText(information);
		}
	}
}
