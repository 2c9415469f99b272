/*
 * Scans a QR code with the camera and hands the decoded text to LinkTask. LinkTask treats the text
 * as '#'-separated ip:port pairs and tries each pair in order. For each pair it connects, sends
 * this device's UPnP description URL and records the outcome as the allow-visit preference. The
 * camera opens in onResume when a surface already exists, or otherwise in surfaceCreated. onPause
 * quits CaptureActivityHandler and closes the camera. A successful link finishes the activity. A
 * failed one shows a dialog, and answering that dialog recreates the handler so scanning resumes.
 * If the activity is recreated while the dialog is up, the dialog is shown again.
 */
package com.priravel.truedroid.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.priravel.pconnect.R;
import com.priravel.truedroid.qrcode.camera.CameraManager;
import com.priravel.truedroid.qrcode.decoding.CaptureActivityHandler;
import com.priravel.truedroid.qrcode.decoding.FinishListener;
import com.priravel.truedroid.qrcode.view.ViewfinderView;
import com.priravel.truedroid.util.NetworkUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;

public class LinkActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "LinkActivity"; // 定义该Activity对象的相关标签，用于android内置的日志系统区分

	public static final String restart_preview = "com.priravel.truedroid.restart_preview";
	/**
	 * While true, initCamera opens the camera but creates no CaptureActivityHandler, so no
	 * decoding happens until the failure dialog is answered.
	 */
	private boolean isResume = false; // 判断activity是否被停止掉，true表示在暂停是已被停止，false表示在暂停时未被停止(有可能被回收)

	private TrueDroidAppImpl mApplication;

	/**
	 * Created in initCamera or by the dialog listeners, and quit and nulled in onPause and
	 * showDialog. Code outside this class obtains it through getHandler.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Chooses, in onResume, between starting the camera at once and waiting for surfaceCreated. It
	 * is set in surfaceCreated and cleared in surfaceDestroyed.
	 */
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private String characterSet;
	private AlertDialog alert;
	private CameraManager cameraManager;

	private SurfaceView surfaceView;

	private boolean playBeep; // 开启声音的标记
	private boolean vibrate; // 开启振动的标记

	// 播放声音的MediaPlayer对象
	private MediaPlayer mediaPlayer;

	private static final long VIBRATE_DURATION = 200L; // 控制震动时间的效果

	private static final float BEEP_VOLUME = 0.50f; // 开启声音时的音量

	/* 音频文件播放完的响应监听实现 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) { // 播放完时倒回开头，以便再次播放
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_layout);

		// 解析activity被回收时保存下来的数据信息
		isResume = savedInstanceState != null
				&& savedInstanceState.getBoolean("alertShown", false);
		initView();

		// The old dialog was dismissed in onSaveInstanceState, so it is rebuilt here. The handler
		// is left null until the user answers.
		if (isResume) {
			showDialog();
			return;
		}

	}

	private void initView() {
		mApplication = (TrueDroidAppImpl) this.getApplicationContext();
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinderView);

		hasSurface = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new CameraManager is made on each resume because onPause closed the previous driver.
		// viewfinderView must get the new one before the camera starts.
		cameraManager = new CameraManager(LinkActivity.this);
		viewfinderView.setCameraManager(cameraManager);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists.
			// Therefore surfaceCreated() won't be called, so init the camera
			// here.
			initCamera(surfaceHolder);

		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		playBeep = true;

		AudioManager audioService = (AudioManager) mApplication
				.getSystemService(AUDIO_SERVICE);
		// Sound plays only in normal ringer mode; silent and vibrate modes turn the beep off.
		// Vibration is still turned on below.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	/**
	 * 初始化播放音频的参数设置
	 */

	private void initBeepSound() {
		// The player is built once and kept across resumes until onDestroy releases it.
		if (playBeep && mediaPlayer == null) {
			// Play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep); // 加载mp3音频文件
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) { // 发生异常时对播放声音对象的处理
				mediaPlayer = null;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Quitting the handler before closing the driver stops decoding before the camera goes
		// away.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();

		// The callback is removed only when the surface never appeared. The callback was added in
		// onResume for that case and would otherwise pile up over repeated resumes.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Returns false when the camera is already open or fails to open, and true once it is opened.
	 * A null holder throws instead.
	 */
	private boolean initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}

		if (cameraManager.isOpen()) {
			return false;
		}

		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null && !this.isResume)
				handler = new CaptureActivityHandler(this, decodeFormats,
						characterSet, cameraManager);
		} catch (Exception e) {
			e.printStackTrace();
			displayFrameworkBugMessageAndExit();
			return false;
		}
		
		return true;

	}

	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.msg_camera_framework_bug);
		builder.setPositiveButton(android.R.string.ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	////--interface method implementation
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The hasSurface guard means the camera is started only once per created surface, even if
		// this callback repeats.
		if (!hasSurface) {
			hasSurface = true;
			if (!initCamera(holder)) {
				return;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The dialog is dismissed and recorded in the bundle. onCreate reads the flag to set
		// isResume and to show the dialog again.
		if (alert != null && alert.isShowing()) { // 判断AlertDialog不为空并且是显示状态
			alert.dismiss(); // 使AlertDialog消失
			outState.putBoolean("alertShown", true);
		} else {
			outState.putBoolean("alertShown", false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) { // 判断开启声音并且音频播放对象不为空时，开始播放音频
			mediaPlayer.start();
		}

		if (vibrate) { // 判断开启震动，就开始震动
			// Vibrator对象是实现震动效果的关键，里面有震动的相关API
			Vibrator vibrator = (Vibrator) mApplication
					.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION); // 指定震动的时间
		}
	}

	/**
	 * Stops scanning first so nothing is decoded behind the dialog. The OK and cancel paths both
	 * clear isResume and recreate the handler, which restarts scanning. Errors from recreating the
	 * handler are ignored.
	 */
	protected void showDialog() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.link_failed_title);
		

		// The message depends on connectivity at that moment: a link-failure text when a network
		// is up, otherwise a no-network text.
		if(NetworkUtil.checkConnection(mApplication)){
			builder.setMessage(R.string.link_failed_message);
		}else{
			builder.setMessage(R.string.no_network);
		}

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isResume = false;
						try {
							if (handler == null)
								handler = new CaptureActivityHandler(
										LinkActivity.this, decodeFormats,
										characterSet, cameraManager);
						} catch (Exception e) {
						}
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isResume = false;
				try {
					if (handler == null)
						handler = new CaptureActivityHandler(LinkActivity.this,
								decodeFormats, characterSet, cameraManager);
				} catch (Exception e) {
				}

			}
		});
		alert = builder.create();

		alert.show();
	}

	/**
	 * Called with the decode result. A null result is ignored. Otherwise the user is signalled and
	 * the network work runs on LinkTask's background thread.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		if (rawResult != null) {

			playBeepSoundAndVibrate();

			String ip_port = rawResult.getText();

			new LinkTask().execute(ip_port);
		}
	}

	private class LinkTask extends AsyncTask<String, Integer, Integer> {

		// Length-prefixed (big-endian int) UTF-8 bytes
		private byte[] stringToBytes(String uri) {
			// Example: an 8-byte URL becomes a 12-byte array, the four bytes 00 00 00 08 followed
			// by the URL bytes.
			byte[] buffer = uri.getBytes(Charset.forName("UTF-8"));
			ByteBuffer bb = ByteBuffer.allocate(buffer.length + 4);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.putInt(buffer.length);
			bb.put(buffer);
			return bb.array();
		}

		private String getDeviceBaseURL(InetAddress address) {
			String udn = mApplication.getConfiguration().getServerUDN();
			return "http://" + address.getHostAddress() + ":"
					+ TrueDroidAppConfig.UPNP_HTTP_SERVER_DEFAULT_PORT + "/upnp/dev/" + udn + "/desc";
		}

		private String[][] parseIpPortPairs(String content) {
			// Example: "a:1#b:2" gives {{"a","1"},{"b","2"}}, and a trailing '#' adds no entry. An
			// entry without ':' throws an index exception, which the outer catch in doInBackground
			// turns into -1. Text after a second ':' is dropped.
			String[] IpPortPairs = content.split("#");
			String[][] result = new String[IpPortPairs.length][2];
			for (int i = 0; i < IpPortPairs.length; i++) {
				String[] IpPortPair = IpPortPairs[i].split(":");
				result[i][0] = IpPortPair[0].trim();
				result[i][1] = IpPortPair[1].trim();
			}
			return result;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				Log.d(TAG, "IpPortPairs: " + params[0]);
				String[][] IpPortPairs = parseIpPortPairs(params[0]);
				boolean linkRet = false;

				mApplication.enableRouterIfNotRunning();

				for (int i = 0; i < IpPortPairs.length; i++) {
					Socket socket = null;
					try {
						socket = new Socket();
						SocketAddress socketAddress = new InetSocketAddress(
								IpPortPairs[i][0],
								Integer.parseInt(IpPortPairs[i][1]));
						// Each pair gets a 5 second connect timeout. A bad port number throws
						// NumberFormatException, which the inner catch handles before moving on to
						// the next pair.
						socket.connect(socketAddress, 5000);
						String baseURL = getDeviceBaseURL(socket
								.getLocalAddress());
						Log.d(TAG, "baseURL: " + baseURL);
						byte[] b = stringToBytes(baseURL);
						
						OutputStream os = socket.getOutputStream();
						os.write(b);
						os.flush();
		                // Half-closes the socket so the peer sees end of stream right after the
		                // length-prefixed URL.
		                socket.shutdownOutput();
						os.close();
						socket.close();
						// Nulled so the finally block does not close the socket a second time.
						socket = null;

						//connect successful
						linkRet = true;
						setAllowVisitFlag(true);
						// Pairs after the first success are never tried.
						break;
					} catch (Throwable e) {
						// Each failed pair writes false, and a later success overwrites it with
						// true. The stored flag therefore reflects the last pair tried.
						setAllowVisitFlag(false);
						Log.e(TAG, "", e);
					} finally {
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								Log.e(TAG, "", e);
							}
						}
					}
				}

				if (linkRet) {
					return 0;
				}
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
			return -1;
		}
		
		
		private void setAllowVisitFlag(boolean value) {
			SharedPreferences sharedPrefs = mApplication.getSharedPreferences(
					Constants.VISIT_SETTING_HREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean(Constants.ALLOW_VISIT, value);
			// commit writes synchronously, which is acceptable here because this runs on the
			// task's background thread.
			editor.commit();

		}

		@Override
		protected void onPostExecute(Integer state) {
			try{
				// On success the scanner closes. On failure the dialog appears and scanning waits
				// for the user's answer. Any exception here is swallowed.
				if (state == 0) {
					finish();
				}else{
					showDialog();
				}
			}catch(Throwable t){
			}
		}
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Falls back to 0 when the display rotation cannot be read.
	 */
	public int getRotation() {
		int rotation = 0;
		try {
			rotation = this.getWindowManager().getDefaultDisplay()
					.getRotation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotation;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

}
