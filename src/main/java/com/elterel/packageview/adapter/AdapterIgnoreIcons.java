/*
 * Feeds a list with the ignored packages from PackageClass, binding label, package name and icon
 * per row, with a checkbox that appears only in selection mode. A static position-to-boolean map
 * holds which rows are checked. initData resets that map to all false; setSelectionMode, checkbox
 * callbacks and notifyDataSetChanged change it; getSelectionPackageName turns it into text. On
 * each checkbox change the checked rows are recounted and the registered listener gets that count
 * and the list size. Row icons are shown from a per-adapter LruCache keyed by package name, or
 * loaded through AsyncImageLoader when absent.
 */
package com.elterel.packageview.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elterel.packageview.R;
import com.elterel.packageview.functions.AsyncImageLoader;
import com.elterel.packageview.functions.PackageClass;

import java.util.HashMap;
import java.util.List;

public class AdapterIgnoreIcons extends BaseAdapter{
	private PackageManager packageManager = null;
	private List<PackageInfo> app = null;
	private LayoutInflater mInflater;
	private boolean isSelectionMode = false;
	private int selectionPosition = -1;
	private int selectionCount = 0;
	private boolean isInitData = false;
	/**
	 * Shared by every instance of this class because it is static; constructing another adapter
	 * swaps in a new map, which getIsSelected hands to other classes.
	 */
	private static HashMap<Integer,Boolean> isSelected;
	private OnAdpIgnoreCheckboxChangeListener listener;
	private LruCache<String, Drawable> lruCache;
	
	static class ViewHolder{
		ImageView ivIcon;
		TextView tvTitle;
		TextView tvPackageName;
		CheckBox cbSelection;
		LinearLayout llRightSign;
	}
	
	public AdapterIgnoreIcons(PackageClass pClass, Context c) {
		packageManager = c.getPackageManager();
		app = pClass.getIgnorePackage();
		mInflater = LayoutInflater.from(c);
		isSelected = new HashMap<Integer,Boolean>();
		// With the default sizeOf the cache counts entries, not bytes. For example, a 128 MB heap
		// gives 134217728 / 1024 / 8 = 16384 drawables.
		lruCache = new LruCache<String, Drawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		// Depends on app already being set, since the map gets one key per package.
		initData();
	}
	
	//初始化數據
	private void initData(){
	  // The clear removes keys beyond a shorter list. The loop then guarantees a key for every
	  // position 0 to size-1, which the unboxing get calls elsewhere depend on.
	  getIsSelected().clear();
	  for (int i = 0; i < app.size(); i++) {
	   getIsSelected().put(i, false);
	  }
	  selectionCount = 0;
	}

	/**
	 * A non-negative position adds that row as checked without clearing others. A negative one
	 * resets all rows to unchecked.
	 */
	public void setSelectionMode(boolean flag, int position) {
		isSelectionMode = flag;
		selectionPosition = position;
		
		if(position >= 0){
			getIsSelected().put(position, true);
		}else{
			initData();
		}
	}
	
	public void setOnAdpIgnoreCheckboxChangeListener(OnAdpIgnoreCheckboxChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return app.size();
	}

	@Override
	public Object getItem(int i) {
		return app.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * A recycled convertView brings its ViewHolder from the tag, so every per-row value below must
	 * be set again, or the row would show the previous position's data.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adp_list_icons, null);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvPackageName = (TextView) convertView.findViewById(R.id.tvPackageName);
			holder.cbSelection = (CheckBox) convertView.findViewById(R.id.cbSelection);
			holder.llRightSign = (LinearLayout) convertView.findViewById(R.id.llRightSign);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvTitle.setText(packageManager.getApplicationLabel(app.get(position).applicationInfo).toString());
		holder.tvPackageName.setText(app.get(position).applicationInfo.packageName);
		
		holder.ivIcon.setTag(app.get(position).applicationInfo.packageName);
		// The checkbox tag carries the position, and the callback parses it back, so a reused
		// checkbox reports the row it is currently bound to.
		holder.cbSelection.setTag(position);

		if(!isSelectionMode){
			holder.cbSelection.setVisibility(View.GONE);
		}else{
			holder.cbSelection.setVisibility(View.VISIBLE);
		}
		
		// Installing this listener before the setChecked call keeps any callback from that call
		// pointed at the current row's key.
		holder.cbSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				getIsSelected().put(Integer.parseInt(buttonView.getTag().toString()), isChecked);
				if(listener != null){
					// A full recount on each change. For example, two of five keys true reports
					// (2, 5).
					selectionCount = 0;
					for(int i = 0; i < getIsSelected().size(); i++){
						if(getIsSelected().get(i)){
							selectionCount++;
						}
					}
				   listener.AdpIgnoreCheckboxChangeListener(selectionCount,app.size());
				}
			}
		});
		
		holder.cbSelection.setChecked(getIsSelected().get(position));
		
		holder.llRightSign.setVisibility(View.VISIBLE);
		
		// The icon Drawable is always obtained from PackageManager; loadDrawable chooses between
		// the cached copy and the loader.
		loadDrawable(packageManager.getApplicationIcon(app.get(position).applicationInfo),holder.ivIcon);
		
		return convertView;
	}
	
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
	
	/**
	 * isRestore false flips the box and ignores select; isRestore true sets it to select. The
	 * resulting change reaches the map through the row's callback.
	 */
	public static void setIsChecked(CheckBox cb, boolean isRestore, boolean select) {
	   if(!isRestore){
		   cb.setChecked(!cb.isChecked());
	   }else{
		   cb.setChecked(select);
	   }
	}
	
	/**
	 * After setIsInitData(true), each refresh clears every checked state before redrawing.
	 */
	@Override
	public void notifyDataSetChanged() {
		if(isInitData){
			initData();
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Returns the checked rows as "label - packageName" lines, each ending in CRLF, or an empty
	 * string if none are checked.
	 */
	public String getSelectionPackageName(){
		String pmStr = "";
		
		for(int i = 0; i < app.size(); i++){
			if(getIsSelected().get(i)){
				pmStr = pmStr + packageManager.getApplicationLabel(app.get(i).applicationInfo).toString() + " - " + 
	                    app.get(i).packageName + "\r\n";
			}
		}
		
		return pmStr;
	}
	
	/**
	 * The package name in the ImageView tag is the cache key. On a miss the image is cleared so a
	 * reused row shows no stale icon until the loader finishes.
	 */
	private void loadDrawable(Drawable source_drawable, ImageView imageView) {
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader(imageView, lruCache);
		Drawable drawable = asyncImageLoader.getDrawableFromMemoryCache(imageView.getTag().toString()); 
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		} else {
			imageView.setImageDrawable(null);
			asyncImageLoader.execute(source_drawable);
		}
	}
	public void setIsInitData(boolean isInit){
		isInitData = isInit;
	}
	
	public interface OnAdpIgnoreCheckboxChangeListener{
		void AdpIgnoreCheckboxChangeListener(int count, int totalCount);
	}
}
