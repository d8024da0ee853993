/*
 * Shows a loading dialog and an update dialog, then, once the main thread is idle, looks up the
 * device's city, fetches a per-channel JSON update descriptor and either downloads a replacement
 * APK or enters the game. A fixed 3-second wait races this check: the check stores its outcome as
 * a TimerTask, and whichever of the two finishes last schedules it. promptHandler drives all
 * dialog animation and must exist before enterGame or update run, which checkIpInfo ensures by
 * creating it first. The host activity must implement EnterGameListener.
 */
package com.albelio.loading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.albelio.libcxxloading.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class CxxLoadingHelper {
	private static String TAG = "CxxLoadingActivity";
	private Activity mActivity;
	/**
	 * Message codes for promptHandler; PROMPT, PROGRESS and UPDATING re-post themselves to animate
	 * the update dialog until they are removed.
	 */
	private static final int MSG_PROMPT = 0;
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_UPDATING = 2;
	private static final int MSG_WAITING = 3;
	private static final int MSG_START_UPDATE = 4;
	private static final int MSG_SHOW_AD = 5;
	private Handler promptHandler;
	
	/** True once the initial waiting time has elapsed. */
	private boolean waitFinished = false;
	/**
	 * Outcome of the version check, null until it arrives; MSG_WAITING schedules it if the check
	 * finished first, otherwise the add method schedules it at once. When both are set, the update
	 * task wins.
	 */
	private TimerTask enterGameTask;
	private TimerTask updateTask;
	/**
	 * Runs tasks on its own background thread with zero delay, which is why each task passes its
	 * work back to the main thread.
	 */
	private Timer timer = new Timer();
	
	private Dialog loadingDialog;
	private Dialog updateDialog;
	private TextView promptTv;
	private TextView progressTv;
	private TextView updatingTv;
	private ProgressBar progressBar;
	
	private String requestUrl;
	private String packageName;
	private EnterGameListener enterGameListener;

	public void onCreate(Activity activity) {
		mActivity = activity;
		// Throws ClassCastException unless the activity implements EnterGameListener.
		enterGameListener = (EnterGameListener)mActivity;
    	try {  
    	    // Every getIdentifier lookup below uses this name; after NameNotFoundException it
    	    // stays null.
    	    PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);  
    	    packageName = info.packageName;  
    	} catch (PackageManager.NameNotFoundException e) {  
    	    e.printStackTrace();  
    	} 
		//fetch information of channels
    	int channelResId = mActivity.getResources().getIdentifier("channel_id", "string", packageName);
    	String channel_id = mActivity.getString(channelResId);
    	Log.w("CxxLoadingHelper", "channel_id="+channel_id);
		requestUrl = "http://www.update-host.example/JspUpDownTest/myfiles/app_update_info_"+channel_id+".json";
		
		// Prepare prompt dialogs
    	showUpdate();
    	showLoading();
    	
    	// Once the GUI is ready, it's time to get network and check version.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				checkIpInfo();
				loadBaiduAds();
				baiduAppUnionInit();
				//返回false表示只处理一次
				return false;
			}
		});
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void onDestroy() {
		baiduAppUnionQuit();
	}
	
	@SuppressLint("HandlerLeak")
	private void initPromptHandler() {
    	// Both arrays are indexed modulo 3, so each needs at least three entries.
    	final String[] prompts = mActivity.getResources().getStringArray(R.array.update_prompt);
    	final String[] updating = mActivity.getResources().getStringArray(R.array.is_updating);
    	promptTv.setText(prompts[0]);
    	// Created on the main thread from inside the idle handler, so handleMessage and its view
    	// updates run on the main looper.
    	promptHandler = new Handler() {
    		int count = 0;
    		int progressCount = 0;
    		int isUpdatingCount = 0;

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_PROMPT:
						// Cycles indices 1, 2, 0, 1… every 3 seconds; index 0 was already shown
						// above.
						promptTv.setText(prompts[++count % 3]);
						promptHandler.sendEmptyMessageDelayed(MSG_PROMPT, 3000);
						break;
					case MSG_PROGRESS:
						// Ten ticks 100 ms apart raise the bar 9 points each, 9%, 18% … 90%; the
						// eleventh tick sees progressCount 10 and stops, leaving no pending
						// MSG_PROGRESS, which is what lets onProgress take over the last 10%.
						if (progressCount > 9) {
							promptHandler.removeMessages(MSG_PROGRESS);
							break;
						}
						progressCount++;
						progressBar.setProgress(progressCount*9);
						progressTv.setText(progressCount*9 + "%");
						promptHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
						break;
					case MSG_UPDATING:
						updatingTv.setText(updating[isUpdatingCount++ % 3]);
						promptHandler.sendEmptyMessageDelayed(MSG_UPDATING, 400);
						break;
					case MSG_WAITING:
						// The 3-second wait from checkIpInfo is over; if no task exists yet, this
						// flag makes the check schedule its own task when it finishes.
						waitFinished = true;
						Log.i("checkIpInfo", ""+waitFinished);
						if (updateTask != null) { // The checking of version finishes first
							timer.schedule(updateTask, 0);
							break;
						}
						if (enterGameTask != null) { // The check already decided to enter the game
							timer.schedule(enterGameTask, 0);
						}
						break;
					case MSG_START_UPDATE:
						// Starts the download, uncovers the update dialog and starts the three
						// animations at their own intervals.
						update((String)msg.obj);
						loadingDialog.dismiss();
						promptHandler.sendEmptyMessageDelayed(MSG_PROMPT, 3000);
						promptHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
						promptHandler.sendEmptyMessageDelayed(MSG_UPDATING, 400);
						break;
					case MSG_SHOW_AD:
						showBaiduAds();
						break;
					default:
						break;		
				}
			}    		
    	};
    }
    
    private void checkIpInfo() {	
		// A known city goes on to the version lookup; failure enters the game directly.
		IpInfoResponseHandler responseHandler = new IpInfoResponseHandler() {
			@Override
			public void onGetIpInfoSuccessed(String city) {
				Log.i("checkIpInfo", "city="+city);
				checkVersionByCases(requestUrl, city);
			}
			@Override
			public void onGetIpInfoFailed() {
				Log.i("checkIpInfo", "onGetIpInfoFailed()");
				addEnterGameTask();
			}			
		};	
		// Must come before the delayed send below and before any callback can touch promptHandler.
		initPromptHandler();
		promptHandler.sendEmptyMessageDelayed(MSG_WAITING, 3000);	
		HttpUtil.getIpInfo(responseHandler);
    }
    
    private void addEnterGameTask() {
		enterGameTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer thread, so enterGame, which touches dialogs, is
				// posted to the UI thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						enterGame();
					}
				});
			}			
		};
		if (waitFinished) {
			timer.schedule(enterGameTask, 0);
		}
    }
    
    private void addUpdateTask(final String update_address) {
		updateTask = new TimerTask() {
			@Override
			public void run() {
				// Handed to promptHandler rather than run here so that update() and its dialog
				// work run on the main thread.
				Message msg = new Message();
				msg.obj = update_address;
				msg.what = MSG_START_UPDATE;
				promptHandler.sendMessageDelayed(msg, 100);
			}			
		};
		if (waitFinished) {
			timer.schedule(updateTask, 0);
		}
    }
    
    private void checkVersionByCases(String url, final String city) {
		TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					// Every outcome except one enters the game: a null or unparseable body,
					// need_update false, the city in the ignore list (case-insensitive, e.g. "abc"
					// matches "ABC"), or an HTTP failure. Only a needed update for an unlisted
					// city schedules the download.
					UpdateResponseBean responseBean = new Gson().fromJson(responseString, UpdateResponseBean.class);
					if (responseBean != null && responseBean.getNeed_update()) {
						String[] ingore_citys = responseBean.getIngore_citys();
						boolean shouldIngore = false;
						if (ingore_citys != null) {
							for (int i = 0; i < ingore_citys.length; i++) {
								if (city.equalsIgnoreCase(ingore_citys[i])) {
									shouldIngore = true;
									break;
								}
							}
						}
						if (shouldIngore) {
							addEnterGameTask();
						} else {
							addUpdateTask(responseBean.getUpdate_address());	
						}
					} else {
						addEnterGameTask();
					}
				} catch (JsonSyntaxException e) {		
					addEnterGameTask();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				addEnterGameTask();
			}
		};
    	HttpUtil.get(requestUrl, responseHandler);
    }
    
	private void update(String downloadUrl) {
    	// Without external storage there is nowhere to save the APK, so the game starts instead.
    	String sdCardPath = Utils.getSDCardPath();
		if (sdCardPath == null) {
			Toast.makeText(mActivity, R.string.sd_not_exist, Toast.LENGTH_SHORT).show();
			enterGame();
		} else {
			File updateFolder = new File(sdCardPath, "update/");
			updateFolder.mkdirs();
			File file = new File(updateFolder, "update.apk");
			// Removing a leftover update.apk makes the range handler download from byte zero
			// instead of resuming onto an old file.
			if (file.exists()) {
				file.delete();
			}
			RangeFileAsyncHttpResponseHandler responseHandler = new RangeFileAsyncHttpResponseHandler(file) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					// Removing the pending messages ends the self-re-posting animation loops
					// before the dialogs are dismissed.
					promptHandler.removeMessages(MSG_PROMPT);
					promptHandler.removeMessages(MSG_PROGRESS);
					promptHandler.removeMessages(MSG_UPDATING);
					enterGame();
					// Installs only when the downloaded APK's signer set equals the installed
					// app's; otherwise the file is deleted and reported as a failed download.
					if (hasSameSigner(file)) {
						Utils.install(mActivity, file);
					} else {
						file.delete();
						Toast.makeText(mActivity, R.string.download_failed, Toast.LENGTH_SHORT).show();
					}
				}		
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					promptHandler.removeMessages(MSG_PROMPT);
					promptHandler.removeMessages(MSG_PROGRESS);
					promptHandler.removeMessages(MSG_UPDATING);
					Toast.makeText(mActivity, R.string.download_failed, Toast.LENGTH_SHORT).show();
					enterGame();
				}	
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
	                super.onProgress(bytesWritten, totalSize);
	                // The simulated progress covers 0-90%, the download the last 10%
	                if (totalSize > 0 && !promptHandler.hasMessages(MSG_PROGRESS)) {
		                int progress = (int) (bytesWritten * 100 / totalSize / 10);
		                progressBar.setProgress(progress+90);
		                progressTv.setText((progress+90) + "%");
	                }	
	            }					
			};
			if (downloadUrl.startsWith("http")) {
				HttpUtil.get(downloadUrl, responseHandler);	
			} else {
				HttpUtil.get("http://" + downloadUrl, responseHandler);
			}	
		}	
	}   
    
	/**
	 * Decides whether a downloaded APK may be installed by comparing its signers with those of the
	 * running package.
	 */
	private boolean hasSameSigner(File apk) {
		PackageManager pm = mActivity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// An unreadable archive, or one without signatures, never passes.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Set comparison ignores order and duplicates, so every signer must appear on both
			// sides.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
    
    private void showLoading() {
    	loadingDialog = new Dialog(mActivity, R.style.Waiting);
    	loadingDialog.setCancelable(false);
    	// Layouts and view ids are resolved by name in the app package, so the host app must
    	// define dialog_loading, dialog_update, pb_download, tv_prompt, tv_progress and
    	// tv_updating.
    	int layoutId = mActivity.getResources().getIdentifier("dialog_loading", "layout", packageName);
    	loadingDialog.setContentView(layoutId);
    	loadingDialog.show();
	}
	
    private void showUpdate() {
    	updateDialog = new Dialog(mActivity, R.style.Waiting);
    	updateDialog.setCancelable(false);  
    	int layoutId = mActivity.getResources().getIdentifier("dialog_update", "layout", packageName);
        View view = View.inflate(mActivity, layoutId, null);
        int progressBarId = mActivity.getResources().getIdentifier("pb_download", "id", packageName);
        int promptTvId = mActivity.getResources().getIdentifier("tv_prompt", "id", packageName);
        int progressTvId = mActivity.getResources().getIdentifier("tv_progress", "id", packageName);
        int updatingTvId = mActivity.getResources().getIdentifier("tv_updating", "id", packageName);
        progressBar = view.findViewById(progressBarId);
        promptTv = view.findViewById(promptTvId);
        progressTv = view.findViewById(progressTvId);
        updatingTv = view.findViewById(updatingTvId);
        updateDialog.setContentView(view);
        updateDialog.show();
    }
	
	/**
	 * Reached from the enter-game task, a missing SD card and either end of a download; dismisses
	 * both dialogs whichever is showing, hands control to the listener and shows ads one second
	 * later through promptHandler.
	 */
	private void enterGame() {
		updateDialog.dismiss();
		loadingDialog.dismiss();
		enterGameListener.initGame();
		promptHandler.sendEmptyMessageDelayed(MSG_SHOW_AD, 1000);
	}	
	
	/**
	 * Implemented by the host activity; initGame is its single entry point once loading ends.
	 */
	public interface EnterGameListener {
		public void initGame();
	}
	
	/* The ad helpers call the optional class com.albelio.loading.BaiduAds by reflection. */
	private void loadBaiduAds() {
		try {
			// Each ad helper looks the class up at call time and calls a static method, hence the
			// null receiver; if the class or method is absent the exception is only printed and
			// loading continues.
			Class<?> cls = Class.forName("com.albelio.loading.BaiduAds");	
			Method method = cls.getMethod("loadAds", Activity.class);
			method.invoke(null, mActivity);		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private void showBaiduAds() {
		try {
			Class<?> cls = Class.forName("com.albelio.loading.BaiduAds");	
			// Unlike the other three helpers, showAds takes no arguments.
			Method method = cls.getMethod("showAds");
			method.invoke(null);		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called once from the idle handler and paired with the quit call made from onDestroy.
	 */
	private void baiduAppUnionInit() {
		try {
			Class<?> cls = Class.forName("com.albelio.loading.BaiduAds");	
			Method method = cls.getMethod("appUnionInit", Activity.class);
			method.invoke(null, mActivity);		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private void baiduAppUnionQuit() {
		try {
			Class<?> cls = Class.forName("com.albelio.loading.BaiduAds");	
			Method method = cls.getMethod("appUnionQuit", Activity.class);
			method.invoke(null, mActivity);		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
