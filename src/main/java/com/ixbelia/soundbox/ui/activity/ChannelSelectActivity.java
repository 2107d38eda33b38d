/*
 * Lets the user replace one channel slot of a device with a new source picked across five
 * swipeable pages of lists. onCreate first fetches the user's favourites and only then, on the
 * main thread, initData builds the pages, links the ViewPager with the radio-button titles and an
 * underline, and opens the page matching the channel_type extra. A pick in any page comes back
 * through a getBack callback, which nudges the device, rewrites the shared ChannelFragment.list
 * through changeChannel, sends the new channel list to the server, reloads ChannelFragment and
 * closes the screen.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPISelectorChannel;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.ChannelItem;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.ChannelFragment;
import com.ixbelia.soundbox.ui.fragment.SelectFragment;
import com.ixbelia.soundbox.ui.fragment.SelectSongListFragment;
import com.ixbelia.soundbox.ui.fragment.SelectSystemFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：歌单下所有频道界面
 */
public class ChannelSelectActivity extends HTBaseActivity implements View.OnClickListener,
        SelectFragment.OnCallBack, SelectSongListFragment.OnCallBack {

    private ViewPager mViewPager;
    private View underline;
    /**
     * Screen width in pixels, set in setUnderline and used to place the underline at one fifth of
     * the width per page.
     */
    private int width;
    private HTBaseActivity mActivity = ChannelSelectActivity.this;
    private RadioGroup rgTitle;
    private SelectViewPagerAdapter adapter;
    private List<Fragment> list;
    /**
     * Device whose id matches the show_device extra, looked up by findDevice; stays null if no
     * match was ever found.
     */
    private FplayDevice device;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.song_box_select_channel);
        setTitle(0, R.string.change_channel);
        findView();

        // Pages are built only after this request ends, so initData runs in its main-thread
        // callback rather than directly in onCreate.
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(ChannelSelectActivity.this);
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase concurrentBase) {
                initData();
            }
        });
        get.startSearch();
    }

    private void findView() {
        mViewPager = (ViewPager) this.findViewById(R.id.viewpage);
        underline = this.findViewById(R.id.underline);
        rgTitle = (RadioGroup) this.findViewById(R.id.rg_);
    }

    /**
     * 根据屏幕宽度设置线条和viewPage与按钮的联动
     *
     */
    private void setUnderline() {
        //获取屏幕宽度
        WindowManager wm = mActivity.getWindowManager();
        width = wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams lp = underline.getLayoutParams();

        // Five title buttons share the width, so the underline is one fifth wide, e.g. 216 px on a
        // 1080 px screen.
        lp.width = width / 5;
        //修改线的宽度
        underline.setLayoutParams(lp);
        //联动
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) underline.getLayoutParams();
                //修改线的位置
                lp.leftMargin = (int) ((position + positionOffset) * width / 5.0F);
                underline.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the title buttons in step when the page changes by swiping; the title at
                // index i matches page i.
                RadioButton rb = (RadioButton) rgTitle.getChildAt(position);
                rb.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        for (int i = 0; i < rgTitle.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rgTitle.getChildAt(i);
            // Stores each title's index so its click handler can switch to the page of the same
            // index.
            rb.setTag(i);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int page = (Integer) v.getTag();
                    mViewPager.setCurrentItem(page);
                }
            });
        }
    }

    public void initData() {

        // Pages and the adapter must exist before setUnderline and setCurrentItem act on the
        // pager.
        getView();
        setUnderline();

        // Maps a channel type to the page index that getView gave it: 10 to 0, 3 to 1, 2 to 2, 5
        // to 3, 4 to 4; any other value, including the default -1, leaves the first page and
        // current underline.
        int type = getIntent().getIntExtra("channel_type", -1);
        //设置默认位置
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) underline.getLayoutParams();
        // With five pages, a limit of 4 keeps all pages alive at once whichever one is shown.
        mViewPager.setOffscreenPageLimit(4);
        switch (type) {
            case 2:
                mViewPager.setCurrentItem(2);
                lp.leftMargin = width * 2 / 5;
                underline.setLayoutParams(lp);
                break;
            case 3:
                mViewPager.setCurrentItem(1);
                lp.leftMargin = width * 1 / 5;
                underline.setLayoutParams(lp);
                break;
            case 4:
                mViewPager.setCurrentItem(4);
                lp.leftMargin = width * 4 / 5;
                break;
            case 5:
                mViewPager.setCurrentItem(3);
                lp.leftMargin = width * 3 / 5;
                underline.setLayoutParams(lp);
                break;
            case 10:
                mViewPager.setCurrentItem(0);
                lp.leftMargin = width * 0 / 5;
                underline.setLayoutParams(lp);
                break;
        }
    }

    private void getView() {

        list = new ArrayList<>();
        list.clear();
        // Page order here fixes the page index for each type used in initData and by the titles.
        list.add(getFragment(10));
        list.add(getFragment(3));
        list.add(getFragment(2));
        list.add(getFragment(5));
        list.add(getFragment(4));

        //适配器
        adapter = new SelectViewPagerAdapter(mActivity.getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
    }

    private class SelectViewPagerAdapter extends FragmentStatePagerAdapter {

        public SelectViewPagerAdapter(FragmentManager fm) {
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

    /**
     * Type 10 gets a system-subscription page with its own inline callback, type 2 a song-list
     * page, and every other type a general select page; each receives its type under the key type.
     */
    private Fragment getFragment(int type) {
        Fragment f = null;
        if (type == 10) {//系统订阅
            Bundle b = new Bundle();
            b.putInt("type", type);
            f = new SelectSystemFragment();
            ((SelectSystemFragment) f).setOnCallBackListener(new SelectSystemFragment.OnCallBack() {
                @Override
                public void getBack(MediaRecommendInfo info, int type) {
                    // Same sequence as the other getBack paths: poke the device if found, send the
                    // rebuilt channel list, reload ChannelFragment, then close.
                    findDevice();
                    if (device != null) {
                        device.cmdChannelRefresh();
                        device.cmdUpdate();
                    }
                    int position = getIntent().getIntExtra("position_by_cw", -1);
                    // show_device must hold a decimal integer string, or parseInt throws
                    // NumberFormatException.
                    int id = Integer.parseInt(getIntent().getStringExtra("show_device"));
                    IHTAPISelectorChannel api = new IHTAPISelectorChannel(mActivity,
                            ApiUtils.channelChangeApi(id, changeChannel(info.id, position, type)), null);
                    api.setOnCallBackListener(new IHTAPISelectorChannel.OnCallBack() {
                        @Override
                        public void getCallBack(String back) {

                        }
                    });
                    api.startSearch();
                    // Refreshes the channel list screen through its static instance before this
                    // activity closes.
                    ChannelFragment.fragment.initData();
                    ChannelSelectActivity.this.finish();
                }
            });
            f.setArguments(b);
        }
        else if (type == 2) {
            Bundle b = new Bundle();
            b.putInt("type", type);
            f = new SelectSongListFragment();
            ((SelectSongListFragment) f).setOnCallBackListener(this);
            f.setArguments(b);
        }
        else {
            Bundle b = new Bundle();
            b.putInt("type", type);
            f = new SelectFragment();
            ((SelectFragment) f).setOnCallBackListener(this);
            f.setArguments(b);
        }
        return f;
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Edits the shared ChannelFragment.list in place and serialises it; position must lie between
     * 0 and the list size, where equal to the size appends a new item and smaller replaces the
     * item's value and type.
     */
    private String changeChannel(int value, int position, int type) {

        List<ChannelItem> items = ChannelFragment.list;

        if (position == ChannelFragment.list.size()) {
            ChannelItem item = new ChannelItem();
            item.position = value;
            item.type = type;
            items.add(item);
        } else {
            ChannelItem item = items.get(position);
            item.position = value;
            item.type = type;
        }

        // Produces a quoted, semicolon-separated list of type:value pairs with no trailing
        // separator, e.g. items (10,5) and (3,7) give "10:5;3:7" with the quotes included.
        StringBuilder sb = new StringBuilder();

        sb.append("\"");
        for (int i = 0; i < items.size(); i++) {
            if (i != items.size() - 1) {
                sb.append(items.get(i).type + ":" + items.get(i).position + ";");
            } else {
                sb.append(items.get(i).type + ":" + items.get(i).position);
            }
        }
        sb.append("\"");

        return sb.toString();
    }

    /**
     * Callback from the general select pages; the song-list page has its own overload further
     * down.
     */
    @Override
    public void getBack(MusicFavorInfo info, int type) {

        findDevice();
        if (device != null) {
            device.cmdChannelRefresh();
            device.cmdUpdate();
        }

        refreshChannel(info, type);
    }

    private void refreshChannel(MusicFavorInfo info, int type) {
        int position = getIntent().getIntExtra("position_by_cw", -1);
        // The device id is parsed from a string extra, while findDevice compares it to each
        // device's numeric id.
        int id = Integer.parseInt(getIntent().getStringExtra("show_device"));
        IHTAPISelectorChannel api = new IHTAPISelectorChannel(mActivity,
                ApiUtils.channelChangeApi(id, changeChannel(info.mediaId, position, type)), null);
        api.setOnCallBackListener(new IHTAPISelectorChannel.OnCallBack() {
            @Override
            public void getCallBack(String back) {

            }
        });
        api.startSearch();
        ChannelFragment.fragment.initData();
        finish();
    }

    /**
     * Scans the device manager's list for the id in show_device and stops at the first match; with
     * no match, device keeps its earlier value.
     */
    private void findDevice() {
        int showDevice = Integer.parseInt(getIntent().getStringExtra("show_device"));
        List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
        for (FplayDevice fplayDevice : mDeviceList) {
            if (fplayDevice.getDid() == showDevice) {
                device = fplayDevice;
                break;
            }
        }
    }

    @Override
    public void getBack(SelectSongListFragment.MenuAndListBean info, int type) {
        findDevice();
        if (device != null) {
            device.cmdChannelRefresh();
            device.cmdUpdate();
        }
        int position = getIntent().getIntExtra("position_by_cw", -1);
        int id = Integer.parseInt(getIntent().getStringExtra("show_device"));
        IHTAPISelectorChannel api = new IHTAPISelectorChannel(mActivity,
                ApiUtils.channelChangeApi(id, changeChannel((int) info.id, position, type)), null);
        api.setOnCallBackListener(new IHTAPISelectorChannel.OnCallBack() {
            @Override
            public void getCallBack(String back) {

            }
        });
        api.startSearch();
        ChannelFragment.fragment.initData();
        finish();
    }
}
