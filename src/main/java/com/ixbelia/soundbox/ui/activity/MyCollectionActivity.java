/*
 * Shows the user's favorites as five fragment pages in a ViewPager with a tab indicator whose
 * titles come from the type string array. The fragments are built once in onCreate and added in a
 * fixed order, which must match the order of that array. Whenever a page is selected, every
 * fragment that has opened its edit window is put back into normal list mode, and onDestroy
 * dismisses those windows. Activity results are forwarded to one registered listener.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.WindowManager;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.FavorRadio;
import com.ixbelia.soundbox.ui.fragment.FavorSingers;
import com.ixbelia.soundbox.ui.fragment.FavorSongList;
import com.ixbelia.soundbox.ui.fragment.FavorSongs;
import com.ixbelia.soundbox.ui.fragment.FavorTalkingBook;
import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends HTBaseActivity{
	private ViewPager vpFavor;
	private ArrayList<Fragment> mFavorPager;
	/**
	 * Tab titles, looked up by getPageTitle.
	 */
	private String[] mMenuLists;
	private FavorPagerAdapter mAdapter;
	private FavorSongs favorSongs;
	private FavorSingers favorSinger;
	private FavorSongList favorSonglist;
	private FavorTalkingBook favorTalkingBook;
	private FavorRadio favorRadio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= 19){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_my_collection);
		setTitle(0, R.string.my_collection);
		vpFavor = (ViewPager) findViewById(R.id.vp_favor);
		mMenuLists = getResources().getStringArray(R.array.type);
		mAdapter = new FavorPagerAdapter(getSupportFragmentManager());
		favorSongs = new FavorSongs();
		favorSinger = new FavorSingers();
		favorSonglist = new FavorSongList();
		favorTalkingBook = new FavorTalkingBook();
		favorRadio = new FavorRadio();
		// Insertion order is the page order, and getPageTitle pairs it with mMenuLists by index.
		mAdapter.addFragemnt(favorSongs);
		mAdapter.addFragemnt(favorSinger);
		mAdapter.addFragemnt(favorSonglist);
		mAdapter.addFragemnt(favorTalkingBook);
		mAdapter.addFragemnt(favorRadio);
		vpFavor.setAdapter(mAdapter);
		vpFavor.setCurrentItem(0);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(vpFavor);
		// Set on the indicator rather than the pager; selecting any page resets edit mode on all
		// five fragments, not only the one being left.
		indicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				clearEditWindow();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
	}
	/**
	 * 清除编辑状态
	 */
	private void clearEditWindow(){
		if(favorSongs.favorSongWindow != null){
			favorSongs.cb.setVisibility(View.GONE);
			favorSongs.tvSelectNum.setVisibility(View.GONE);
			favorSongs.favorSongWindow.dismiss();
			favorSongs.mList.setAdapter(favorSongs.mAdapter);
			favorSongs.btnEditAll.setText(R.string.Management);
			// The songs page also shows its play-all button again.
			favorSongs.btnPalyAll.setVisibility(View.VISIBLE);
		}
		if(favorSinger.window != null){
			favorSinger.btnManager.setText(R.string.Management);
			favorSinger.cb.setVisibility(View.GONE);
			favorSinger.tvSelectNum.setVisibility(View.GONE);
			favorSinger.mList.setAdapter(favorSinger.mAdapter);
			favorSinger.window.dismiss();
		}
		
		if(favorSonglist.window != null){
			favorSonglist.btnManager.setText(R.string.Management);
			favorSonglist.cb.setVisibility(View.GONE);
			favorSonglist.tvSelectNum.setVisibility(View.GONE);
			favorSonglist.mList.setAdapter(favorSonglist.mAdapter);
			favorSonglist.window.dismiss();
		}
		
		if(favorTalkingBook.window != null){
			favorTalkingBook.btnManager.setText(R.string.Management);
			favorTalkingBook.cb.setVisibility(View.GONE);
			favorTalkingBook.tvSelectNum.setVisibility(View.GONE);
			favorTalkingBook.mList.setAdapter(favorTalkingBook.mAdapter);
			favorTalkingBook.window.dismiss();
		}
		if(favorRadio.window != null){
			favorRadio.btnManager.setText(R.string.Management);
			favorRadio.cb.setVisibility(View.GONE);
			favorRadio.tvSelectNum.setVisibility(View.GONE);
			favorRadio.mList.setAdapter(favorRadio.mAdapter);
			favorRadio.window.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResoucre();
	}
	
	/**
	 * Only dismisses the edit windows; the fragments' lists are left as they are.
	 */
	public void releaseResoucre(){
		if(favorSongs.favorSongWindow != null){
			favorSongs.favorSongWindow.dismiss();
		}
		if(favorSinger.window != null){
			favorSinger.window.dismiss();
		}
		
		if(favorSonglist.window != null){
			favorSonglist.window.dismiss();
		}
		
		if(favorTalkingBook.window != null){
			favorTalkingBook.window.dismiss();
		}
		if(favorRadio.window != null){
			favorRadio.window.dismiss();
		}
	}
	/**
	 * Holds prebuilt fragment instances; getItem returns the same object for a position each time
	 * instead of creating one.
	 */
	class FavorPagerAdapter extends FragmentStatePagerAdapter {
		public List<Fragment> mList = new ArrayList<Fragment>();

		public FavorPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}
		public CharSequence getPageTitle(int position){
			// The modulo keeps the lookup inside the array: with three titles, page 4 would use
			// title 1.
			return mMenuLists[position % mMenuLists.length];
		}
		
		public void addFragemnt(Fragment fragment){
			mList.add(fragment);
		}
	}

	@Override
	protected String getCloseWarning() {
		return null;
	}

	@Override
	protected int getFragmentContainerId() {
		return 0;
	}
	/**
	 * Callback for results delivered to this activity.
	 */
	public  interface OnActivityResultListener{
		public void onResult(int requestCode, int resultCode, Intent data);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no listener, the result gets only the base handling.
		if(listener != null){
			listener.onResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Only one listener is kept; a new call replaces the previous one, and null clears it.
	 */
	public void setOnActivityResultListener(OnActivityResultListener listener){
		this.listener = listener;
	}
	private OnActivityResultListener listener;
}
