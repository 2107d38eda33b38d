/*
 * Shows search results for a query received in the "search" intent extra across five ViewPager
 * tabs, in the order song, singer, song list, walking book and radio, with a RadioGroup title bar
 * and a sliding underline kept in step with the pager. One combined request fills the first three
 * tabs, and separate requests fill the walking-book and radio tabs. These two tabs can load
 * further pages through the OnSearchBack callback, and isStartDownload blocks overlapping page
 * loads. Search history is loaded from and saved to the preferences owned by ActivityLatelySearch.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.OutRaidoBean;
import com.ixbelia.soundbox.bean.SearchBean;
import com.ixbelia.soundbox.bean.SearchRadioBean;
import com.ixbelia.soundbox.bean.SearchWalkingBookBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.RadioSearchFragment;
import com.ixbelia.soundbox.ui.fragment.SingerSearchFragment;
import com.ixbelia.soundbox.ui.fragment.SongListSearchFragment;
import com.ixbelia.soundbox.ui.fragment.SongSearchFragment;
import com.ixbelia.soundbox.ui.fragment.WalkingBookSearchFragment;
import com.ixbelia.soundbox.ui.inter.OnSearchBack;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ActivitySearch extends HTBaseActivity implements OnSearchBack {
	/**
	 * Each constant is both the tab index in list and the tag that fragments pass to
	 * searchBottoming.
	 */
	public static final int TAG_SONG_SEARCH = 0;
	public static final int TAG_SINGER_SEARCH = 1;
	public static final int TAG_SONG_LIST_SEARCH = 2;
	public static final int TAG_WALKING_BOOK_SEARCH = 3;
	public static final int TAG_RADIO_SEARCH = 4;

	private RelativeLayout rlMain;
	private ViewPager pager;
	private RadioGroup rgTitle;
	private List<Fragment> list;
	private SearchPagerAdapter adapter;
	private ImageView ivBack;
	private EditText etSearch;
	/**
	 * Set by the text watcher; true when the search box holds only whitespace, which switches
	 * ivDelete from clearing the text to opening history.
	 */
	private boolean isNoTxt;
	private ImageView ivDelete, ivPlayer;
	private String search;
	private List<String> historySearch;
	private View underline;
	private int width;
	private SearchWalkingBookBean walkingBookBean;
	private SearchRadioBean radioiBean;
	/**
	 * Guard against starting another page load while one is still running; it is cleared in the
	 * request callbacks.
	 */
	private boolean isStartDownload;
	/**
	 * Set when history is opened, so onRestart knows to reload history that may have been edited
	 * there.
	 */
	private boolean isOpenHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_search);
		findView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any active soft keyboard is hidden so the results are not covered on entry.
		boolean isOpen = imm.isActive();

		if (isOpen) {
			imm.hideSoftInputFromWindow(rlMain.getWindowToken(), 0);
		}

		search = getIntent().getStringExtra("search");
		// Setting the text fires the text watcher that findView already installed, which updates
		// isNoTxt and the ivDelete icon.
		etSearch.setText(search);
		// init must run before the history check and download, because it creates historySearch
		// and the fragments that download's callbacks fill.
		init();
		if (!historySearch.contains(search)) {
			historySearch.add(search);
		}
		download();
		underline();
		selectTitle(0);
		radioButtonClick();
		editLister();
	}

	private void underline() {
		WindowManager wm = getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = underline.getLayoutParams();
		// One fifth of the screen width per tab; for example, a 1080 px screen gives a 216 px
		// underline.
		params.width = width / 5;
		underline.setLayoutParams(params);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTitle(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) underline.getLayoutParams();
				// Slides the underline with the drag. With width 1080, position 1 and offset 0.5,
				// the margin is 1.5 × 1080 / 5 = 324 px.
				params.leftMargin = (int) ((position + positionOffset) * width / 5);
				underline.setLayoutParams(params);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void selectPager(int position) {
		pager.setCurrentItem(position);
	}

	private void selectTitle(int position) {
		// Checking the button does not run its click listener, so this call does not move the
		// pager again and no loop forms with radioButtonClick.
		RadioButton rb = (RadioButton) rgTitle.getChildAt(position);
		rb.setChecked(true);
	}

	private void init() {
		getHistorySearch();
		list = new ArrayList<Fragment>();
		SongSearchFragment songFragment = new SongSearchFragment();
		SingerSearchFragment singerFragment = new SingerSearchFragment();
		SongListSearchFragment songListFragment = new SongListSearchFragment();
		WalkingBookSearchFragment walkingBookFragment = new WalkingBookSearchFragment();
		walkingBookFragment.setOnSearchListener(this);
		RadioSearchFragment radioFragment = new RadioSearchFragment();
		radioFragment.setOnSearchListener(this);
		// Each fragment gets an empty Bundle so the download callbacks can call
		// getArguments().putString without a null check.
		songFragment.setArguments(new Bundle());
		singerFragment.setArguments(new Bundle());
		songListFragment.setArguments(new Bundle());
		walkingBookFragment.setArguments(new Bundle());
		radioFragment.setArguments(new Bundle());
		list.add(songFragment);
		list.add(singerFragment);
		list.add(songListFragment);
		list.add(walkingBookFragment);
		list.add(radioFragment);
		adapter = new SearchPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
	}

	private void getHistorySearch() {
		historySearch = new ArrayList<String>();
		SharedPreferences preferences = getSharedPreferences(ActivityLatelySearch.LATELY_SEARCH, MODE_PRIVATE);
		String json = preferences.getString(ActivityLatelySearch.SEARCH, "");
		// historySearch is a new list each call, so an empty stored value yields an empty history.
		ActivityLatelySearch.parse(json, historySearch);
	}

	/**
	 * Uses the current value of the search field, so the key listener must update search before
	 * calling this. Both the walking-book and the radio requests start again at page 0.
	 */
	private void download() {
		downloadWalkingBook(0, false);
		downloadRadio(0, false);
		RequestParams params = new RequestParams(ApiUtils.search(search));
		x.http().get(params, new CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// A single response carries music, singer and song-list JSON, and each piece goes
				// to its tab both as a stored argument and as a direct refresh.
				SearchBean bean = new SearchBean(result);
				SongSearchFragment songFragment = (SongSearchFragment) list.get(TAG_SONG_SEARCH);
				songFragment.getArguments().putString("json", bean.musicsJson);
				songFragment.notifyDataSetChanged(bean.musicsJson);

				SingerSearchFragment singerFragment = (SingerSearchFragment) list.get(TAG_SINGER_SEARCH);
				singerFragment.getArguments().putString("json", bean.singersJson);
				singerFragment.notifyDataSetChanged(bean.singersJson);

				SongListSearchFragment songListFragment = (SongListSearchFragment) list.get(TAG_SONG_LIST_SEARCH);
				songListFragment.getArguments().putString("json", bean.songlistsJson);
				songListFragment.notifyDataSetChanged(bean.songlistsJson);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	private void downloadRadio(int page, final boolean isLoadMore) {
		// When isZh returns 0, the paged search API is used and the waiting toast is shown for
		// load-more requests. Otherwise a different API that takes no page number is used, and its
		// response is mapped through Gson into OutRaidoBean.
		if (LanguageUtils.isZh(this) == 0) {
			if (isLoadMore) {
				ToastSNS.show(this, R.string.waiting);
			}
			RequestParams params = new RequestParams(ApiUtils.getXmlySearchRadioApi(search, page));
			x.http().get(params, new CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					// radioiBean keeps the paging state that searchBottoming reads for the next
					// request.
					radioiBean = new SearchRadioBean(result);
					RadioSearchFragment radioFragment = (RadioSearchFragment) list.get(TAG_RADIO_SEARCH);
					radioFragment.getArguments().putString("json", result);
					radioFragment.notifyDataSetChanged(result, isLoadMore);
					if (isLoadMore) {

					}
					isStartDownload = false;
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
				}

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onFinished() {
					if (isLoadMore) {

					}
					isStartDownload = false;
				}
			});
		} else {
			RequestParams params = new RequestParams(ApiUtils.getIheartSearchApi(search));
			x.http().get(params, new CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					Gson gson = new Gson();
					OutRaidoBean outRaidoBean = gson.fromJson(result, OutRaidoBean.class);
					radioiBean = new SearchRadioBean(outRaidoBean);
					RadioSearchFragment radioFragment = (RadioSearchFragment) list.get(TAG_RADIO_SEARCH);
					radioFragment.getArguments().putString("json", result);
					radioFragment.notifyDataSetChanged(result, isLoadMore);
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
				}

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onFinished() {
					// Clearing the flag in onFinished also releases the guard when a request
					// fails.
					isStartDownload = false;
				}
			});
		}
	}

	/**
	 * Loads one page of walking-book results. When isLoadMore is true, the fragment is told it is
	 * a further page through notifyDataSetChanged(result, true).
	 */
	private void downloadWalkingBook(final int page, final boolean isLoadMore) {
		if (isLoadMore) {
			ToastSNS.show(this, R.string.waiting);
		}
		RequestParams params = new RequestParams(ApiUtils.getXmlySearchWalkintBookApi(search, page));
		x.http().get(params, new CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// walkingBookBean keeps current_page and total_page for the next searchBottoming
				// call.
				walkingBookBean = new SearchWalkingBookBean(result);
				WalkingBookSearchFragment walkingBookFragment = (WalkingBookSearchFragment) list.get(TAG_WALKING_BOOK_SEARCH);
				walkingBookFragment.getArguments().putString("json", result);
				walkingBookFragment.notifyDataSetChanged(result, isLoadMore);
				if (isLoadMore) {
				}
				isStartDownload = false;
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				if (isLoadMore) {
				}
				isStartDownload = false;
			}
		});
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
	 * Serves the prebuilt fragments from list by index; the tab order depends on the order in
	 * which init adds them.
	 */
	private class SearchPagerAdapter extends FragmentStatePagerAdapter {
		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	private void findView() {
		rlMain = (RelativeLayout) findViewById(R.id.main);
		pager = (ViewPager) findViewById(R.id.viewpager);
		etSearch = (EditText) findViewById(R.id.et_search);
		rgTitle = (RadioGroup) findViewById(R.id.group);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivDelete = (ImageView) findViewById(R.id.iv_delete);
		underline = findViewById(R.id.underline);
		ivPlayer = (ImageView) findViewById(R.id.iv_right);
		// A limit of 4 with five pages keeps every tab alive, so results delivered to a tab that
		// is not shown are not lost.
		pager.setOffscreenPageLimit(4);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty box, the current history is saved first so ActivityLatelySearch
				// shows it; otherwise the box is cleared.
				if (isNoTxt) {
					SharedPreferences preferences = getSharedPreferences(ActivityLatelySearch.LATELY_SEARCH, MODE_PRIVATE);
					preferences.edit().putString(ActivityLatelySearch.SEARCH, ActivityLatelySearch.toJson(historySearch)).commit();
					isOpenHistory = true;
					startActivity(new Intent(ActivitySearch.this, ActivityLatelySearch.class));
				} else {
					search = "";
					etSearch.setText("");
				}
			}
		});

		ivPlayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActivitySearch.this, MusicPlayerActivity.class);// 跳转播发界面
				startActivity(intent);
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().length() == 0) {
					isNoTxt = true;
					ivDelete.setImageResource(R.drawable.icon_search_time);
				} else {
					isNoTxt = false;
					ivDelete.setImageResource(R.drawable.icon_delete);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	private void radioButtonClick() {
		for (int i = 0; i < rgTitle.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rgTitle.getChildAt(i);
			// The child index is stored as the tag and used as the pager position, so the
			// RadioGroup's children must match the fragment order.
			rb.setTag(Integer.valueOf(i));
			rb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectPager((Integer) v.getTag());
				}
			});
		}
	}

	private void editLister() {

		etSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// search is refreshed on every key event, whatever the key and whatever the text.
				search = etSearch.getText().toString().trim();
				// A new search runs only for key code 66 on key release with non-blank text, so
				// one press does not trigger two searches.
				if (keyCode == 66 && !"".equals(search)) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (!historySearch.contains(search)) {
							historySearch.add(search);
						}
						download();
					}
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isOpenHistory) {
			isOpenHistory = false;
			// Rebuilds historySearch from preferences, since entries may have been deleted on the
			// history screen.
			getHistorySearch();
		}
	}

	@Override
	public void onBackPressed() {
		// An empty history is not written, so the stored value stays as it was.
		if (historySearch != null && historySearch.size() != 0) {
			SharedPreferences preferences = getSharedPreferences(ActivityLatelySearch.LATELY_SEARCH, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			String value = ActivityLatelySearch.toJson(historySearch);
			editor.putString(ActivityLatelySearch.SEARCH, value);
			editor.commit();
		}
		super.onBackPressed();
	}

	@Override
	public void searchBottoming(int tag) {
		if (isStartDownload) {
			return;
		}
		switch (tag) {
		case TAG_WALKING_BOOK_SEARCH:
			if (walkingBookBean.current_page <= walkingBookBean.total_page) {
				isStartDownload = true;
				downloadWalkingBook(walkingBookBean.current_page, true);
			}
			break;
		case TAG_RADIO_SEARCH:
			if (radioiBean.current_page <= radioiBean.total_page) {
				isStartDownload = true;
				downloadRadio(radioiBean.current_page, true);
			}
			break;
		}
	}
}
