/*
 * Shows three swipeable pages (music room, talking book and radio) in a ViewPager. Three radio
 * buttons act as tabs above it, and an indicator line one third of the screen wide slides beneath
 * them. Swiping moves the line and checks the matching button, and clicking a button sets the
 * pager's page, so tabs and pages stay in step both ways. The fragments are added after the
 * adapter is attached and published with notifyDataSetChanged. No fragment container is used, so
 * getFragmentContainerId returns 0.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ixbelia.soundbox.adapter.MusicContentAdapter;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.MusicRoomFragment;
import com.ixbelia.soundbox.ui.fragment.RadioFragment;
import com.ixbelia.soundbox.ui.fragment.TalkingBookFragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class MusicContentActivity extends HTBaseActivity implements View.OnClickListener {

	private ViewPager viewPgaer;
	private List<Fragment> list;
	private MusicContentAdapter adapter;
	private RadioButton rbMusicRoom;
	private RadioButton rbTalkingBook;
	private RadioButton rbRadio;
	private View line;
	private int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_content);

		// Build.VERSION.SDK is a string and is parsed here; the threshold is the same API 19 as
		// for the translucent status flag.
		if (Integer.parseInt(Build.VERSION.SDK) >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// The xUtils library is initialised with the application context before any page is
		// created.
		x.Ext.init(getApplication());

		setTitle(0, R.string.song_box_music_content);

		viewPgaer = (ViewPager) findViewById(R.id.viewpager);
		// With three pages, a limit of 3 keeps every page alive once created, so swiping never
		// destroys one.
		viewPgaer.setOffscreenPageLimit(3);

		rbMusicRoom = (RadioButton) findViewById(R.id.rb_music_room);
		rbTalkingBook = (RadioButton) findViewById(R.id.rb_talking_book);
		rbRadio = (RadioButton) findViewById(R.id.rb_radio);
		line = findViewById(R.id.line);
		// 设置控件根据屏幕宽高比例动态切换
		WindowManager wm = this.getWindowManager();
		// One tab's width, for example 1080 px / 3 = 360 px; it is reused as the step for the
		// line's left margin.
		width = wm.getDefaultDisplay().getWidth() / 3;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
		params.width = width;
		line.setLayoutParams(params);

		list = new ArrayList<Fragment>();
		// The adapter is given the same list object, so the fragments added in init only show
		// after notifyDataSetChanged.
		adapter = new MusicContentAdapter(getSupportFragmentManager(), list);
		viewPgaer.setAdapter(adapter);

		init();
	}

	private void init() {
		// The first tab is checked directly, because the pager starts on page 0 without calling
		// onPageSelected.
		rbMusicRoom.setChecked(true);
		list.add(new MusicRoomFragment());
		list.add(new TalkingBookFragment());
		list.add(new RadioFragment());

		adapter.notifyDataSetChanged();

		// 监听滑动上方的button跟着下方的layout一起滑动
		viewPgaer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
				// The margin follows the finger. With width 360, halfway from page 0 to page 1
				// gives 360 * 0.5 = 180 px, and resting on page 2 gives 720 px.
				params.leftMargin = (int) (width * (position + positionOffset));
				line.setLayoutParams(params);
			}

			@Override
			public void onPageSelected(int position) {
				// The indexes must match the order in which the fragments are added to the list in
				// init.
				switch (position) {
				case 0:
					rbMusicRoom.setChecked(true);
					break;
				case 1:
					rbTalkingBook.setChecked(true);
					break;
				case 2:
					rbRadio.setChecked(true);
					break;
				default:
					break;
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

		rbMusicRoom.setOnClickListener(this);
		rbTalkingBook.setOnClickListener(this);
		rbRadio.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// This is the reverse of onPageSelected; setCurrentItem animates the pager, which in turn
		// moves the line.
		switch (v.getId()) {
		case R.id.rb_music_room:
			viewPgaer.setCurrentItem(0);
			break;
		case R.id.rb_talking_book:
			viewPgaer.setCurrentItem(1);
			break;
		case R.id.rb_radio:
			viewPgaer.setCurrentItem(2);
			break;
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

}
