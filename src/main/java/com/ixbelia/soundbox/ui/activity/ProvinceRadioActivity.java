/*
 * Fetches the province list once, on creation, through a download thread. The main-thread handler
 * turns each entry into a pager page, a tab and a name in the picker grid. Three lists stay in
 * step by index (province info, page fragments and grid names), so a grid position can be used
 * directly as a pager position. The adapter starts with no pages and is refreshed only after the
 * whole array is parsed. The picker is a popup built once and shown over the tab strip. Destroying
 * the activity stops the thread and drops any pending messages.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.ContentBaseRadio;
import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.parser.XmlyProvinceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Provincial radio: the Ximalaya provinces (live/provinces), one pager page of that province's
 * stations (ContentBaseRadio, PROVINCE_RADIO) per province. The button beside the tabs opens a grid
 * of the province names to jump to one.
 */
public class ProvinceRadioActivity extends HTBaseActivity implements View.OnClickListener {
    private ViewPager vpProRadio;
    private TabPageIndicator indicator;
    private View rlWaitting;
    private PopupWindow window;
    private ArrayAdapter<String> mNameAdapter;
    private XDnldThreadPool mDnldThread;
    /**
     * Only the handler fills this list. Index i here, in mFragment and in mNameAdapter always
     * refers to the same province.
     */
    private final List<XmlyProvinceInfo> mProvinceInfo = new ArrayList<XmlyProvinceInfo>();
    private final List<ContentBaseRadio> mFragment = new ArrayList<ContentBaseRadio>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 19 the status bar is made translucent, so the layout draws beneath it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // the same pager, tabs and picker button as a talking-book category
        setContentView(R.layout.activity_talking_book_list);
        setTitle(0, R.string.province_radio);
        rlWaitting = findViewById(R.id.rl_waitting);
        vpProRadio = (ViewPager) findViewById(R.id.vp_province_radio);
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        findViewById(R.id.btn_show_province_detail).setOnClickListener(this);
        // The adapter has no pages yet, because its count follows mFragment, which only the
        // handler fills.
        vpProRadio.setAdapter(new ProvinceRadioAdapter(getSupportFragmentManager()));
        indicator.setViewPager(vpProRadio);
        // This must run before the download starts, because it creates mNameAdapter, which the
        // handler appends to.
        initProvinceWindow();

        rlWaitting.setVisibility(View.VISIBLE);
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        // The handler reacts only to messages with what 1 and a DOWNLOAD_SUCCESS arg1, and it
        // reads obj as the JSON array text.
        mDnldThread.addDownloadTask(mHandler, ApiUtils.getXmlyRadioProvinceListApi(), 0, 1);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 36865: the province list arrived; on a failure the spinner stays
            if (msg.what == 1 && msg.arg1 == XDnldThreadPool.DOWNLOAD_SUCCESS) {
                try {
                    // Each object in the array yields one tab, one page and one grid entry, in the
                    // order received; for example, three objects give three pages.
                    JSONArray array = new JSONArray((String) msg.obj);
                    for (int i = 0; i < array.length(); i++) {
                        XmlyProvinceInfo info = new XmlyProvinceInfo();
                        info.copyValues(array.getJSONObject(i));
                        mProvinceInfo.add(info);
                        mFragment.add(new ContentBaseRadio(ContentBaseRadio.PROVINCE_RADIO, info.getCode()));
                        mNameAdapter.add(info.getName());
                    }
                } catch (Exception e) {
                    // On a parse error the spinner stays and nothing is refreshed, but the entries
                    // added before the error remain in the lists.
                    return;
                }
                rlWaitting.setVisibility(View.GONE);
                // Both are refreshed only once, after the last entry, so all pages appear
                // together.
                vpProRadio.getAdapter().notifyDataSetChanged();
                indicator.notifyDataSetChanged();
            }
        }
    };

    /**
     * Serves the pre-built fragments by position, so all three lookups depend on the lists being
     * in step.
     */
    class ProvinceRadioAdapter extends FragmentStatePagerAdapter {
        ProvinceRadioAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mProvinceInfo.get(position).getName();
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the instance built in the handler instead of creating a new one.
            return mFragment.get(position);
        }

        @Override
        public int getCount() {
            return mFragment.size();
        }
    }

    private void initProvinceWindow() {
        View view = View.inflate(this, R.layout.window, null);
        // INVISIBLE rather than GONE keeps that label's space in the window layout.
        view.findViewById(R.id.tv_province).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.btn_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        GridView gvProvince = (GridView) view.findViewById(R.id.gv_window);
        mNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        gvProvince.setAdapter(mNameAdapter);
        gvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position equals the pager position because names were added in the same
                // order as the pages.
                vpProRadio.setCurrentItem(position);
                window.dismiss();
            }
        });
        // The popup is full width and as tall as its content.
        window = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.popupTabWindow_style);
        // On older platform versions a PopupWindow needs a background drawable before a touch
        // outside it can dismiss it.
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xb0000000));
    }

    @Override
    public void onClick(View v) {
        // Places the popup at the tab strip's top-left screen position, so it opens over the tabs.
        View tabs = findViewById(R.id.ll_tab_indicator);
        int[] location = new int[2];
        tabs.getLocationOnScreen(location);
        window.showAtLocation(tabs, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDnldThread != null) {
            // Stopping the thread and removing queued messages keeps a late result from touching
            // this activity's views after it is destroyed.
            mDnldThread.stopTask();
            mDnldThread = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        // Returns 0 because no back-stack container is used; this screen's pages come from the
        // pager adapter.
        return 0;
    }
}
