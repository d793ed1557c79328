/*
 * Dialog that only inflates a layout: the constructor stores the layout resource, and onCreate
 * sets it as content when the dialog is first created, with no views bound and no logic of its
 * own.
 */
package com.elterel.packageview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.elterel.packageview.R;

public class IconsCoverageDialog extends Dialog {

	private int layoutRes;
	private Context context;

	/**
	 * Defaults to the coverage layout and the shared ItemActionDialog style.
	 */
	public IconsCoverageDialog(Context context) {
		super(context, R.style.ItemActionDialog);
		this.context = context;
		this.layoutRes = R.layout.dialog_iconscoverage;
	}

	public IconsCoverageDialog(Context context, int resLayout) {
		super(context, R.style.ItemActionDialog);
		this.context = context;
		this.layoutRes = resLayout;
	}

	public IconsCoverageDialog(Context context, int theme, int resLayout) {
		super(context, theme);
		this.context = context;
		this.layoutRes = resLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
	}

}
