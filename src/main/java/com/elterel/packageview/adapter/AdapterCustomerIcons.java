/*
 * Feeds a list with the customer packages that PackageClass supplies, showing each package's
 * label, package name and icon, plus a checkbox that is shown only in selection mode. Checked
 * states live in a static map keyed by list position, which initData fills with false for every
 * position. setSelectionMode, the checkbox callbacks and notifyDataSetChanged change or reset that
 * map, and getSelectionPackageName reads it back. Each checkbox change recounts the checked rows
 * and reports that count and the list size to the registered listener. Icons pass through a
 * per-adapter LruCache keyed by package name, and AsyncImageLoader handles a cache miss.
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

public class AdapterCustomerIcons extends BaseAdapter{
	private PackageManager packageManager = null;
	private List<PackageInfo> app = null;
	private LayoutInflater mInflater;
	private boolean isSelectionMode = false;
	private int selectionPosition = -1;
	private int selectionCount = 0;
	private boolean isInitData = false;
	/**
	 * Static, so every instance of this class shares it; each constructor call replaces it with a
	 * new map, and getIsSelected exposes it to other classes.
	 */
	private static HashMap<Integer,Boolean> isSelected;
	private OnAdpCustomerCheckboxChangeListener listener;
	private LruCache<String, Drawable> lruCache;
	
	static class ViewHolder{
		ImageView ivIcon;
		TextView tvTitle;
		TextView tvPackageName;
		CheckBox cbSelection;
		LinearLayout llLeftSign;
	}
	
	public AdapterCustomerIcons(PackageClass pClass, Context c) {
		packageManager = c.getPackageManager();
		app = pClass.getCustomerPackage();
		mInflater = LayoutInflater.from(c);
		isSelected = new HashMap<Integer,Boolean>();
		// LruCache here has no sizeOf override, so it counts entries and the limit is a number of
		// drawables. For example, a 256 MB heap gives 268435456 / 1024 / 8 = 32768 entries.
		lruCache = new LruCache<String, Drawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		// Must come after app is assigned, because initData sizes the map from that list.
		initData();
	}
	
	//初始化數據
	private void initData(){
	  // Clearing first drops keys left over from a longer list. Afterwards keys 0 to size-1 all
	  // exist, which getView and the count loop rely on when they unbox get(i).
	  getIsSelected().clear();
	  for (int i = 0; i < app.size(); i++) {
	   getIsSelected().put(i, false);
	  }
	  selectionCount = 0;
	}

	/**
	 * A position of 0 or more marks that row checked and keeps any earlier marks. A negative
	 * position, such as -1, clears every mark.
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
	
	public void setOnAdpCustomerCheckboxChangeListener(OnAdpCustomerCheckboxChangeListener listener) {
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
	 * Rows reuse convertView through the ViewHolder stored in its tag, so every bound field below
	 * is reassigned for the new position, including the checkbox listener and its checked state.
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
			holder.llLeftSign = (LinearLayout) convertView.findViewById(R.id.llLeftSign);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvTitle.setText(packageManager.getApplicationLabel(app.get(position).applicationInfo).toString());
		holder.tvPackageName.setText(app.get(position).applicationInfo.packageName);

		holder.ivIcon.setTag(app.get(position).applicationInfo.packageName);
		// The callback reads the row index from this tag instead of a captured value, so a
		// recycled checkbox reports the position it currently shows.
		holder.cbSelection.setTag(position);
		
		if(!isSelectionMode){
			holder.cbSelection.setVisibility(View.GONE);
		}else{
			holder.cbSelection.setVisibility(View.VISIBLE);
		}
		
		// The listener is replaced before setChecked below, so any callback fired while restoring
		// the state writes to this row's key and not to the previous row's key.
		holder.cbSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				getIsSelected().put(Integer.parseInt(buttonView.getTag().toString()), isChecked);
				if(listener != null){
					// The count is rebuilt from the whole map on every change. For example,
					// {0:true, 1:false, 2:true} reports 2 of 3.
					selectionCount = 0;
					for(int i = 0; i < getIsSelected().size(); i++){
						if(getIsSelected().get(i)){
							selectionCount++;
						}
					}
				   listener.AdpCustomerCheckboxChangeListener(selectionCount,app.size());
				}
			}
		});
		
		holder.cbSelection.setChecked(getIsSelected().get(position));
		
		holder.llLeftSign.setVisibility(View.VISIBLE);
		
		// The icon is fetched from PackageManager on every bind; loadDrawable then decides whether
		// the cached copy is shown or the loader runs.
		loadDrawable(packageManager.getApplicationIcon(app.get(position).applicationInfo),holder.ivIcon);
		
		return convertView;
	}
	
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
	
	/**
	 * With isRestore false the box toggles and select is ignored; with true it is set to select.
	 * Either change goes through the row's checkbox callback, which updates the map.
	 */
	public static void setIsChecked(CheckBox cb, boolean isRestore, boolean select) {
	   if(!isRestore){
		   cb.setChecked(!cb.isChecked());
	   }else{
		   cb.setChecked(select);
	   }
	}
	
	/**
	 * Once setIsInitData(true) has been called, every refresh also clears all checked states
	 * before the list redraws.
	 */
	@Override
	public void notifyDataSetChanged() {
		if(isInitData){
			initData();
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Builds one "label - packageName" line ending in CRLF for each checked row, in list order.
	 * With nothing checked it returns an empty string.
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
	 * The ImageView tag set in getView holds the package name, which is used as the cache key. On
	 * a miss the view is cleared first, so a recycled row does not keep another package's icon
	 * while the loader runs.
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
	
	public interface OnAdpCustomerCheckboxChangeListener{
		void AdpCustomerCheckboxChangeListener(int count, int totalCount);
	}
}
