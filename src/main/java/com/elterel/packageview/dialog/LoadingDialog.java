/*
 * Shows a radial progress dialog while a background thread processes a list of installed packages
 * and reports the outcome to a listener. The caller sets a target, the packages and the listener,
 * then calls show(). show() creates the views through onCreate, resets the progress and starts the
 * worker when external storage is mounted. Per package, the worker talks to the server and may
 * save and upload the app icon and write an ignore marker file, posting one message when each
 * package finishes. A Handler on the dialog's creating thread turns those messages into progress
 * steps and the final success or failure callback.
 */
package com.elterel.packageview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elterel.packageview.R;
import com.elterel.packageview.functions.CommonClass;
import com.elterel.packageview.functions.FormFile;
import com.elterel.packageview.functions.HttpRequestUtil;
import com.elterel.packageview.functions.SharedPreferencesClass;
import com.touchmenotapps.widget.radialmenu.progress.widget.RadialProgressWidget;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadingDialog extends Dialog {

	private int layoutRes;
	private Context context;
	/**
	 * Used to build the file-existence queries; customer mode appends "customer" to it.
	 */
	private static String bucketName = "elterel-app";
	private static String domain = bucketName + ".qiniudn.com";
	/**
	 * Fetched once at the start of each target 1 or 2 run and sent with every upload in that run.
	 */
	private String UP_TOKEN = "";
	private boolean uploading = false;
	private Thread mThread;
	/**
	 * Set by show() to the mpackageview/ignore folder on external storage; run() saves icons in
	 * its icons subfolder, so it must be set before the thread starts.
	 */
	private File rootPath;
	private PackageManager pManager;
	private List<HashMap<String, Object>> qiniu_upload_queue = new ArrayList<HashMap<String, Object>>();
	private CommonClass common = new CommonClass();
	private ProgressBar pb;
	private RadialProgressWidget radialProgressWidget;
	private WindowManager windowManager;
	private Display display;
	private OnLoadingDialogFinishListener mListener;
	/**
	 * Its size becomes the progress maximum; for target 1, show() replaces its contents with pi
	 * alone.
	 */
	private List<PackageInfo> pis = new ArrayList<PackageInfo>();
	/**
	 * 1 uploads the single package from setPackageInfo, 2 uploads every package in pis, and 3
	 * checks each package name with the server; any other value starts nothing.
	 */
	private int _target = 0;
	private SharedPreferencesClass sp;
	/**
	 * Overwritten in onCreate from preferences, defaulting to true. In run() it selects the token
	 * endpoint, package endpoint, reply rule and storage-key form.
	 */
	private boolean customer_mode = true;

	// define message type
	private static final int MSG_FAILURE = 0;
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FINISH = 999;

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
		this.context = context;
		this.layoutRes = R.layout.dialog_loading;
		sp = new SharedPreferencesClass(context);
	}

	public LoadingDialog(Context context, int resLayout) {
		super(context, R.style.LoadingDialog);
		this.context = context;
		this.layoutRes = resLayout;
		sp = new SharedPreferencesClass(context);
	}

	public LoadingDialog(Context context, int theme, int resLayout) {
		super(context, theme);
		this.context = context;
		this.layoutRes = resLayout;
		sp = new SharedPreferencesClass(context);
	}

	public interface OnLoadingDialogFinishListener {
		public void loadingDialogFinishListener(int target, boolean success,
				List<PackageInfo> packageInfos);
	}

	public void setOnLoadingDialogFinishListener(
			OnLoadingDialogFinishListener listener) {
		this.mListener = listener;
	}

	public void setTarget(int target) {
		this._target = target;
	}

	/**
	 * Read only by target 1 in show().
	 */
	private PackageInfo pi;

	public void setPackageInfo(PackageInfo pi) {
		this.pi = pi;
	}

	/**
	 * Stores the caller's list itself, so the clear() in show() for target 1 empties that same
	 * list.
	 */
	public void setPackageInfos(List<PackageInfo> pis) {
		this.pis = pis;
	}

	// Handler that received the message
	private Handler mHandler = new Handler() {
		// Bound to the looper of the thread that constructed the dialog, so the worker's messages
		// update the widget and call the listener there. Each MSG_SUCCESS advances progress by one
		// but never past the maximum; with 3 packages the value goes 1, 2, 3. Failure and finish
		// both report pis with the target, so the listener must be set before the worker ends.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FAILURE: // failure
				mListener.loadingDialogFinishListener(_target, false, pis);
				break;
			case MSG_SUCCESS: // success
				if (radialProgressWidget.getCurrentValue() + 1 <= radialProgressWidget
						.getMaxValue()) {
					radialProgressWidget.setCurrentValue(radialProgressWidget
							.getCurrentValue() + 1);
					radialProgressWidget.postInvalidate();
				}
				break;
			case MSG_FINISH:
				mListener.loadingDialogFinishListener(_target, true, pis);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Runs on mThread. Any exception in either branch ends the whole loop with MSG_FAILURE, while
	 * markers written for earlier packages stay on disk.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (_target == 1 || _target == 2) {
				int index = 0;
				Map<String, Object> map = new HashMap<String, Object>();
				// 接口参数
				Map<String, String> web_map = new HashMap<String, String>();
				try {
					boolean redirect_ignore = true;
					if (!customer_mode) {
						UP_TOKEN = common
								.getInput("http://api.example/api/qiniu_token");
					} else {
						UP_TOKEN = common
								.getInput("http://api.example/api/qiniu_token_customer");
					}
					// Icons go in the icons subfolder of rootPath, created on first use.
					String path = rootPath.getAbsolutePath() + "/icons";
					File fileTmp = new File(path);
					if (!fileTmp.exists()) {
						fileTmp.mkdirs();
					}
					// Packages are handled in list order; one MSG_SUCCESS is sent for each package
					// that completes, so progress counts finished packages.
					for (PackageInfo _pi : pis) {
						String pname = _pi.packageName.toString();
						pname = pname.trim();
						String img_name = pname + ".png";
						// The icon is passed with path and file name; the upload and cleanup below
						// read it back as path/img_name.
						common.drawableSaveToLocal(
								pManager.getApplicationIcon(_pi
										.applicationInfo), path, img_name);
						map.put("key", img_name);
						map.put("path", path + "/" + pname);
						// web_map is reused across iterations and its pinfo value is overwritten
						// each time, joining label and package name with a pipe, e.g.
						// Notes|com.example.notes.
						web_map.put(
								"pinfo",
								pManager.getApplicationLabel(
										_pi.applicationInfo).toString()
										+ "|" + pname);
						HttpURLConnection conn;
						if (!customer_mode) {
							conn = (HttpURLConnection) HttpRequestUtil
									.sendPostRequest(
											"http://api.example/api/package",
											web_map, null);
						} else {
							conn = (HttpURLConnection) HttpRequestUtil
									.sendPostRequest(
											"http://api.example/api/package_customer",
											web_map, null);
						}
						// The reply body is read as a plain string and chooses the branch below.
						InputStream in = conn.getInputStream();
						String returnCode = HttpRequestUtil
								.read2String(in);
						if (!customer_mode) {
							// In normal mode, only a reply of 0 or 1 continues; any other reply
							// skips both the upload and the marker for this package.
							if (returnCode.equals("0")
									|| returnCode.equals("1")) {
								String returnCode2 = common
										.getInput("http://api.example/api/qiniu_file_check_exist?bucket="
												+ bucketName + "&key="
												+ img_name);
								// Uploads only when the existence check replies 0; any other reply
								// skips the upload but still writes the marker below.
								if (returnCode2.equals("0")) {
									try {
										File file = new File(path + "/"
												+ img_name);
										FormFile formFile = new FormFile(
												file.getName(), file, "file",
												"image/png");

										Map<String, String> qiniu_map = new HashMap<String, String>();
										qiniu_map.put("key", img_name);
										qiniu_map.put("token", UP_TOKEN);
										qiniu_map.put("position", index + "");
										HttpRequestUtil
												.uploadFile(
														"http://up.qiniu.com/",
														qiniu_map, formFile);
										file.delete();
									} catch (Exception e) {
										e.printStackTrace();
										// the upload failed: the run fails, and the package is not ignored
										throw e;
									}
								}
								// The marker is an empty file named after the package in the
								// ignore folder; a failure to create it is swallowed so the loop
								// continues.
								if (redirect_ignore) {
									File fileIgnore = new File(
											"/sdcard/mpackageview/ignore/");
									if (!fileIgnore.exists()) {
										fileIgnore.mkdirs();
									}
									File fileIgnore1 = new File(
											"/sdcard/mpackageview/ignore/"
													+ pname + ".dat");
									try {
										fileIgnore1.createNewFile();
									} catch (Exception e) {
									}
								}
							}
						} else {
							// In customer mode the reply must parse as an integer; a non-numeric
							// reply throws and fails the whole run. A positive value prefixes the
							// storage key, so reply 12 for com.example.notes gives the key
							// 12_com.example.notes.png, checked in the bucket name with customer
							// appended. Zero or less skips the upload and the marker.
							if (Integer.parseInt(returnCode) > 0) {
								String returnCode2 = common
										.getInput("http://api.example/api/qiniu_file_check_exist?bucket="
												+ bucketName
												+ "customer&key="
												+ returnCode
												+ "_" + img_name);
								if (returnCode2.equals("0")) {
									try {
										File file = new File(path + "/"
												+ img_name);
										FormFile formFile = new FormFile(
												file.getName(), file, "file",
												"image/png");

										Map<String, String> qiniu_map = new HashMap<String, String>();
										qiniu_map.put("key", returnCode
												+ "_" + img_name);
										qiniu_map.put("token", UP_TOKEN);
										qiniu_map.put("position", index + "");
										HttpRequestUtil
												.uploadFile(
														"http://up.qiniu.com/",
														qiniu_map, formFile);
										file.delete();
									} catch (Exception e) {
										e.printStackTrace();
										// the upload failed: the run fails, and the package is not ignored
										throw e;
									}
								}
								if (redirect_ignore) {
									File fileIgnore = new File(
											"/sdcard/mpackageview/ignore/");
									if (!fileIgnore.exists()) {
										fileIgnore.mkdirs();
									}
									File fileIgnore1 = new File(
											"/sdcard/mpackageview/ignore/"
													+ pname + ".dat");
									try {
										fileIgnore1.createNewFile();
									} catch (Exception e) {
									}
								}
							}
						}
						// Removes the saved icon whether or not it was uploaded, so the icons
						// folder keeps no files between packages.
						File fileTmp1 = new File(path + "/" + img_name);
						if (fileTmp1.exists()) {
							fileTmp1.delete();
						}
						mHandler.obtainMessage(MSG_SUCCESS)
								.sendToTarget();
					}
					// Reached only if every package finished without an exception.
					mHandler.obtainMessage(MSG_FINISH).sendToTarget();
				} catch (Exception e) {
					// map is attached to the message, but the handler reports failure with pis
					// only.
					mHandler.obtainMessage(MSG_FAILURE, map).sendToTarget();
					e.printStackTrace();
				}
			} else if (_target == 3) {
				Map<String, Object> map = new HashMap<String, Object>();
				// 接口参数
				Map<String, String> web_map = new HashMap<String, String>();
				try {
					for (PackageInfo _pi : pis) {
						// Only the name is sent here; no icon is saved and no token is fetched for
						// this target.
						web_map.put("pname", _pi.packageName.toString());
						HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil
								.sendPostRequest(
										"http://api.example/api/check_packagename",
										web_map, null);
						InputStream in = conn.getInputStream();
						String returnInfo = HttpRequestUtil.read2String(in);
						// A reply of 1 writes the ignore marker; any other reply only advances the
						// progress.
						if (returnInfo.equals("1")) {
							File fileIgnore = new File(
									"/sdcard/mpackageview/ignore/");
							if (!fileIgnore.exists()) {
								fileIgnore.mkdirs();
							}
							File fileIgnore1 = new File(
									"/sdcard/mpackageview/ignore/"
											+ _pi.packageName.toString()
											+ ".dat");
							try {
								fileIgnore1.createNewFile();
							} catch (Exception e) {
							}
						}
						mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
					}
					mHandler.obtainMessage(MSG_FINISH).sendToTarget();
				} catch (Exception e) {
					mHandler.obtainMessage(MSG_FAILURE, map).sendToTarget();
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Runs on the first show(), before its switch, so the widgets, package manager and
	 * customer_mode are ready before the worker starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);

		pManager = context.getPackageManager();
		pb = (ProgressBar) findViewById(R.id.pb);
		radialProgressWidget = (RadialProgressWidget) findViewById(R.id.radialProgress);
		radialProgressWidget.setTouchEnabled(false);
		windowManager = this.getWindow().getWindowManager();
		display = windowManager.getDefaultDisplay();
		// Makes the radial widget a square half the screen width, e.g. 540 by 540 on a
		// 1080-pixel-wide display.
		radialProgressWidget.setLayoutParams(new LinearLayout.LayoutParams(display
				.getWidth() / 2, display.getWidth() / 2));
		customer_mode = sp.getSp().getBoolean("customer_mode", true);
	}

	/**
	 * Target, packages and listener must be set before this call. Each target starts the worker
	 * only when external storage is mounted; otherwise the dialog stays open with no work, and the
	 * listener is never called.
	 */
	@Override
	public void show() {
		super.show();
		switch (_target) {
		case 1:
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = Environment.getExternalStorageDirectory();
				rootPath = new File(dir.getAbsolutePath() + "/mpackageview"
						+ "/ignore");
				if (!rootPath.exists()) {
					rootPath.mkdirs();
				}
				// Target 1 swaps the list contents for the single pi, so progress runs from 0 to
				// 1.
				pis.clear();
				pis.add(pi);
				pb.setVisibility(View.GONE);
				radialProgressWidget.setVisibility(View.VISIBLE);
				radialProgressWidget.setCurrentValue(0);
				// With no packages the maximum is 0, and the loop sends only MSG_FINISH.
				radialProgressWidget.setMaxValue(pis.size());
				radialProgressWidget.setSecondaryText("正在上传");
				mThread = new Thread(runnable);
				mThread.start();
			}
			break;
		case 2:
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = Environment.getExternalStorageDirectory();
				rootPath = new File(dir.getAbsolutePath() + "/mpackageview"
						+ "/ignore");
				if (!rootPath.exists()) {
					rootPath.mkdirs();
				}
				pb.setVisibility(View.GONE);
				radialProgressWidget.setVisibility(View.VISIBLE);
				radialProgressWidget.setCurrentValue(0);
				radialProgressWidget.setMaxValue(pis.size());
				radialProgressWidget.setSecondaryText("正在上传");
				mThread = new Thread(runnable);
				mThread.start();
			}
			break;
		case 3:
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = Environment.getExternalStorageDirectory();
				rootPath = new File(dir.getAbsolutePath() + "/mpackageview"
						+ "/ignore");
				if (!rootPath.exists()) {
					rootPath.mkdirs();
				}
				pb.setVisibility(View.GONE);
				radialProgressWidget.setVisibility(View.VISIBLE);
				radialProgressWidget.setCurrentValue(0);
				radialProgressWidget.setMaxValue(pis.size());
				// Target 3 shows a syncing label instead of the uploading label used by targets 1
				// and 2.
				radialProgressWidget.setSecondaryText("正在同步");
				mThread = new Thread(runnable);
				mThread.start();
			}
			break;
		default:
			break;
		}

	}

}
