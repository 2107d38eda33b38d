/*
 * Lists the user's song lists and lets each one be created, opened, played, favoured, shared or
 * deleted. onStart runs refresh, whose callback copies the user manager's lists into mMenus and
 * redraws MenuAdapter; create and delete both end in that same refresh. A row's edit button stores
 * its list in mCurMenu before the popup opens, and every popup action reads mCurMenu, so the popup
 * must only be shown from that button. Opening a row writes the static ids before it starts the
 * detail screen.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.IHTAPIUserSongMenuGet;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.LocalSongMenuEditWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.x;

/**
 * 我的歌单: my own song lists (/api/usersonglistget). A new one is made from the name typed above
 * the list (/api/usersonglistadd); a tap opens it in MyMusicMenuDetailActivity, which reads the
 * songs' ids from ids; the row menu (LocalSongMenuEditWindow) plays, favours, shares, deletes
 * (/api/usersonglistrm) or edits it (EditSongListActivity).
 */
public class ActivityMyMusicMenu extends HTBaseActivity implements AdapterView.OnItemClickListener {
    /** The song ids of the list last opened, read by MyMusicMenuDetailActivity. */
    public static List<String> ids = new ArrayList<String>();

    /**
     * The message code given to MusicPlayUtils for mHandler; the handler passes that message's
     * arg1 as playSong's third argument, where the direct phone path passes 0.
     */
    private static final int MESSAGE_START_PLAY = 0x101;

    /**
     * Filled only in refresh's callback; its indexes are the adapter positions and the tags stored
     * on the edit buttons.
     */
    private List<UserSongMenuItem> mMenus = new ArrayList<UserSongMenuItem>();
    private MenuAdapter mAdapter;
    private EditText etName;
    /**
     * The list the popup acts on, set by a row's edit button before showEditDialog; play, favor,
     * share and delete all read it.
     */
    private UserSongMenuItem mCurMenu;
    private LocalSongMenuEditWindow menuWindow;
    private ShareWindow shareWindow;
    private MusicPlayUtils mPlayUtil;
    /**
     * Songs fetched by play(), kept so the handler can start them after the play dialog answers.
     */
    private SongsBean mPlayBean;

    /**
     * Created on the main thread with that thread's looper, so playback starts on the UI thread;
     * play() sets mPlayBean before it can show the dialog that leads here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_START_PLAY) {
                mPlayUtil.playSong(mPlayBean.list, 0, msg.arg1, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag exists only from API 19 on.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_my_music_menu);
        setTitle(0, R.string.music_menu);
        etName = (EditText) findViewById(R.id.et_song_menu_name);
        ListView lv = (ListView) findViewById(R.id.lv_song_menu);
        mAdapter = new MenuAdapter();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces counts as empty and is refused by create.
                create(etName.getText().toString().trim());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing in onStart also shows changes made in the detail or edit screens once the
        // user comes back.
        refresh();
    }

    /** Reads my song lists again; the rows follow when the answer is in. */
    private void refresh() {
        // The callback reads the lists from IHTUserMng rather than from the request object, so the
        // rows show what the manager holds when the call ends.
        IHTAPIUserSongMenuGet get = new IHTAPIUserSongMenuGet(this);
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                mMenus.clear();
                IHTUserMng.getInstance().getUserSongMenuList(mMenus);
                mAdapter.notifyDataSetChanged();
            }
        });
        get.startSearch();
    }

    /**
     * Refuses an empty name with a toast. Otherwise it sends only the name (the other arguments
     * are null or false), and on a ret of 0 it clears the field and refreshes.
     */
    private void create(String name) {
        if (name.length() == 0) {
            ToastSNS.show(this, getString(R.string.Input_cant_be_null));
            return;
        }
        IHTAPIUserGet add = new IHTAPIUserGet(this, ApiUtils.getUserSongListAddApi(name, null, false, null, null, null));
        add.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                if (isOk(value)) {
                    etName.setText("");
                    ToastSNS.show(ActivityMyMusicMenu.this, R.string.success);
                    refresh();
                } else {
                    ToastSNS.show(ActivityMyMusicMenu.this, R.string.Input_failed);
                }
            }
        });
        add.startSearch();
    }

    /**
     * True only when the reply parses as a JSON object whose ret is 0; a missing ret counts as -1
     * and unparsable text falls into the catch. For example {"ret":0} gives true, while {"ret":3}
     * and plain text give false.
     */
    private static boolean isOk(String value) {
        try {
            return new JSONObject(value).optInt("ret", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter positions are mMenus indexes, because the adapter reads mMenus directly and
        // getItemId returns the position.
        UserSongMenuItem menu = mMenus.get(position);
        // Written before the start because the detail screen reads the song ids from this static
        // field, not from the intent.
        ids = musicIds(menu);
        Intent intent = new Intent(this, MyMusicMenuDetailActivity.class);
        // The list id travels as a string extra.
        intent.putExtra("list_id", String.valueOf(menu.id));
        intent.putExtra("list_name", menu.name);
        intent.putExtra("list_url", menu.imgurl);
        startActivity(intent);
    }

    /**
     * Keeps the list's song order, so songs with ids 5 and 9 give ["5","9"]; a list without songs
     * gives an empty result.
     */
    static List<String> musicIds(UserSongMenuItem menu) {
        List<String> list = new ArrayList<String>();
        for (UserSongMenuItem.UserSongMenuMusicItem item : menu.mMusicItemList) {
            list.add(String.valueOf(item.id));
        }
        return list;
    }

    /**
     * Builds a new popup every time, so its title and favourite state match mCurMenu. Type 2 is
     * the same song-list favourite type that favor() uses.
     */
    private void showEditDialog() {
        menuWindow = new LocalSongMenuEditWindow(this, mCurMenu, itemsOnClick);
        menuWindow.setTitle(mCurMenu.name);
        menuWindow.setFavor(IHTUserMng.getInstance().isFavorMedia(2, mCurMenu.id));
        menuWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissed first, so every action, including opening the share sheet, happens with
            // the popup already gone.
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_play:
                    play();
                    break;
                case R.id.btn_add:
                    favor();
                    break;
                case R.id.btn_share:
                    // The share sheet is created once and reused; only its content is set again
                    // for each list.
                    if (shareWindow == null) {
                        shareWindow = new ShareWindow(ActivityMyMusicMenu.this);
                    }
                    // The list name serves as both the share title and the text.
                    shareWindow.setShareContent(mCurMenu.name, mCurMenu.name, mCurMenu.imgurl, 1);
                    shareWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.btn_delete:
                    delete();
                    break;
                default:
                    break;
            }
        }
    };

    /** Plays the list's songs from the first, on the phone at once or on the device chosen. */
    private void play() {
        // A list without songs never starts a request.
        if (mCurMenu.mMusicItemList.isEmpty()) {
            ToastSNS.show(this, R.string.play_list_is_null);
            return;
        }
        // The list's song ids are sent to fetch full song info, which SongsBean then parses.
        IHTAPIUserGet get = new IHTAPIUserGet(this, ApiUtils.getApiSongInfo(musicIds(mCurMenu)));
        get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                mPlayBean = new SongsBean(value);
                // A reply that yields no songs ends here without any message.
                if (mPlayBean.list.isEmpty()) {
                    return;
                }
                // Created once and reused. It gets mHandler and MESSAGE_START_PLAY, so a device
                // chosen in the dialog comes back through handleMessage.
                if (mPlayUtil == null) {
                    mPlayUtil = new MusicPlayUtils(ActivityMyMusicMenu.this, mHandler, MESSAGE_START_PLAY);
                }
                // With a valid device, the user picks where to play and the start waits for the
                // handler; otherwise playback begins on the phone at once from the first song.
                if (mPlayUtil.isDeviceValid()) {
                    mPlayUtil.showPlayDialog();
                } else {
                    mPlayUtil.playSong(mPlayBean.list, 0, 0, true);
                }
            }
        });
        get.startSearch();
    }

    /** Favours the list as a song list (type 2), or removes the favourite it is. */
    private void favor() {
        // Read before the request and captured, so the toast names the action taken even though
        // the favourites change afterwards.
        final boolean isFavor = IHTUserMng.getInstance().isFavorMedia(2, mCurMenu.id);
        IHTAPIBase base;
        if (isFavor) {
            // Removal needs the favourite's own id, which is looked up in the cached favourites by
            // type 2 and the list id.
            base = new IHTAPIUserFavorRemove(this, IHTUserMng.getInstance().findFavor(2, mCurMenu.id).favorId);
        } else {
            base = new IHTAPIUserFavorAdd(this, 2, mCurMenu.id, mCurMenu.name, mCurMenu.imgurl, -1, null);
        }
        base.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    ToastSNS.show(ActivityMyMusicMenu.this, isFavor ? R.string.delete_success : R.string.add_favor_success);
                    // On success the favourites are fetched again so that later isFavorMedia
                    // checks see the change; this fetch is not awaited.
                    new IHTAPIUserFavorGet(ActivityMyMusicMenu.this).startSearch();
                } else {
                    ToastSNS.show(ActivityMyMusicMenu.this, R.string.format_error);
                }
            }
        });
        base.startSearch();
    }

    /**
     * Removes mCurMenu on the back end, then refreshes whether or not ret was 0, so the rows
     * always follow the server's lists.
     */
    private void delete() {
        IHTAPIUserGet rm = new IHTAPIUserGet(this, ApiUtils.getUserSongListRemoveApi(mCurMenu.id));
        rm.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                ToastSNS.show(ActivityMyMusicMenu.this, isOk(value) ? R.string.delete_success : R.string.format_error);
                refresh();
            }
        });
        rm.startSearch();
    }

    /**
     * Row views are recycled. The edit button's listener is attached once per new view, and the
     * position it acts on travels in the button's tag, which is reset on every bind.
     */
    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMenus.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.favor_img_list_item, parent, false);
                convertView.findViewById(R.id.ibtn_single_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is read at click time, so a recycled view acts on the row it
                        // shows now.
                        mCurMenu = mMenus.get((Integer) v.getTag());
                        showEditDialog();
                    }
                });
            }
            UserSongMenuItem menu = mMenus.get(position);
            ImageButton more = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
            more.setTag(position);
            ((TextView) convertView.findViewById(R.id.tv_song_name)).setText(menu.name + "\n"
                    + getString(R.string.song_menu_count, menu.mMusicItemList.size()));
            // Without a valid image URL the image is cleared, so a recycled row does not keep
            // another list's picture.
            if (UIFactory.validString(menu.imgurl)) {
                x.image().bind((ImageView) convertView.findViewById(R.id.iv_song_img), menu.imgurl);
            } else {
                ((ImageView) convertView.findViewById(R.id.iv_song_img)).setImageDrawable(null);
            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the popup is not left showing after the activity is destroyed.
        if (menuWindow != null) {
            menuWindow.dismiss();
        }
    }

    /**
     * No warning on close and no fragment container: this screen hosts no fragments.
     */
    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }
}
