/*
 * Presents an action menu for one app. The caller stores the package name, PackageInfo, mode and
 * callback, then calls show(). onCreate binds seven buttons to one shared click listener, and
 * show() decides whether the ignore or the restore button appears. Each action button reports a
 * numeric code with the stored package to the callback and then dismisses the dialog.
 */
package com.elterel.packageview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elterel.packageview.R;

public class ItemActionDialog extends Dialog {

	private int layoutRes;
	private Context context;
	private Button btnCloseDialog;
	private Button btnUploadToElterelWebsite;
	private Button btnIgnoreItem;
	private Button btnRestorationItem;
	private Button btnUninstallApp;
	private Button btnCopyPackageName;
	private Button btnSharePackageName;
	/**
	 * Required before any action button is pressed, since every button except close calls it
	 * directly.
	 */
	private ItemActionDialog.OnItemActionCallbackListener mListener;
	private String _package = "";
	private PackageInfo _pi = null;
	/**
	 * 1 shows the ignore button and 2 shows the restore button; any other value leaves both as the
	 * layout defines them.
	 */
	private int mode = 1;

	public ItemActionDialog(Context context) {
		super(context, R.style.ItemActionDialog);
		this.context = context;
		this.layoutRes = R.layout.dialog_itemaction;
	}

	public ItemActionDialog(Context context, int resLayout) {
		super(context, R.style.ItemActionDialog);
		this.context = context;
		this.layoutRes = resLayout;
	}

	public ItemActionDialog(Context context, int theme, int resLayout) {
		super(context, theme);
		this.context = context;
		this.layoutRes = resLayout;
	}

	public void setOnItemActionCallbackListener(
			ItemActionDialog.OnItemActionCallbackListener listener) {
		this.mListener = listener;
	}

	public void setPackage(String pname) {
		this._package = pname;
	}

	public void setPackageInfo(PackageInfo pi) {
		this._pi = pi;
	}

	/**
	 * Read in show(), so a change takes effect at the next show().
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);

		btnCloseDialog = (Button) findViewById(R.id.btnCloseDialog);
		btnUploadToElterelWebsite = (Button) findViewById(R.id.btnUploadToElterelWebsite);
		btnCopyPackageName = (Button) findViewById(R.id.btnCopyPackageName);
		btnSharePackageName = (Button) findViewById(R.id.btnSharePackageName);
		btnIgnoreItem = (Button) findViewById(R.id.btnIgnoreItem);
		btnRestorationItem = (Button) findViewById(R.id.btnRestorationItem);
		btnUninstallApp = (Button) findViewById(R.id.btnUninstallApp);

		btnCloseDialog.setOnClickListener(onButtonClickListener);
		btnUploadToElterelWebsite.setOnClickListener(onButtonClickListener);
		btnCopyPackageName.setOnClickListener(onButtonClickListener);
		btnSharePackageName.setOnClickListener(onButtonClickListener);
		btnIgnoreItem.setOnClickListener(onButtonClickListener);
		btnRestorationItem.setOnClickListener(onButtonClickListener);
		btnUninstallApp.setOnClickListener(onButtonClickListener);

	}

	/**
	 * super.show() comes first because on the first show it runs onCreate, which binds the
	 * buttons; setting visibility before that would find the fields still null.
	 */
	@Override
	public void show() {
		super.show();
		switch (this.mode) {
		case 1:
			btnRestorationItem.setVisibility(View.GONE);
			btnIgnoreItem.setVisibility(View.VISIBLE);
			break;
		case 2:
			btnIgnoreItem.setVisibility(View.GONE);
			btnRestorationItem.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Callers receive the action code together with whatever package name and PackageInfo were
	 * stored by the setters; the mapping from button to code lives in onButtonClickListener.
	 */
	public interface OnItemActionCallbackListener {
		public void itemActionCallbackListener(int action, String pname,
				PackageInfo pi);
		// action:1 上传 ； 2 忽略；3 卸载；4 恢复； 5 复制包名；6 分享包名
		// pname: 当前选中的APP包名
	}

	/**
	 * One listener serves all seven buttons and branches on view id. Upload sends 1, ignore 2,
	 * uninstall 3, restore 4, copy 5 and share 6, each followed by dismiss(). Close only dismisses
	 * and never calls back.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnUploadToElterelWebsite:// 上传
				mListener.itemActionCallbackListener(1, _package, _pi);
				dismiss();
				break;
			case R.id.btnCopyPackageName:// 复制包名
				mListener.itemActionCallbackListener(5, _package, _pi);
				dismiss();
				break;
			case R.id.btnSharePackageName:// 分享包名
				mListener.itemActionCallbackListener(6, _package, _pi);
				dismiss();
				break;
			case R.id.btnIgnoreItem:// 忽略
				mListener.itemActionCallbackListener(2, _package, _pi);
				dismiss();
				break;
			case R.id.btnRestorationItem: // 撤销忽略
				mListener.itemActionCallbackListener(4, _package, _pi);
				dismiss();
				break;
			case R.id.btnUninstallApp: //卸载
				mListener.itemActionCallbackListener(3, _package, _pi);
				dismiss();
				break;
			case R.id.btnCloseDialog://关闭
				dismiss();
				break;
			default:
				break;
			}
		}
	};

}
