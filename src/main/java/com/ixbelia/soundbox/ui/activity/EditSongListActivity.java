/*
 * Edits a song list's name, description and tags, then saves them. The list comes from the static
 * LocalSongMenuEditWindow.item, which must be set before this screen starts. Tapping the tag text
 * opens ActivitySelectTag for a result, and the returned strings are joined with commas into mTag.
 * save rebuilds the song-id string from the item so the songs are sent back unchanged, and the
 * screen closes only when the save succeeds.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserSongMenuModify;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.LocalSongMenuEditWindow;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;

import java.net.URLEncoder;

/**
 * 编辑歌单: name, description and tags of the song list LocalSongMenuEditWindow.item. The tags come
 * from ActivitySelectTag ("tag" String[]); the title's confirm saves through
 * /api/usersonglistmod, songs unchanged. An empty name is refused.
 */
public class EditSongListActivity extends HTBaseActivity {
    /**
     * Request code that ties onActivityResult to the tag screen.
     */
    private static final int REQUEST_TAG = 1;

    private UserSongMenuItem item;
    private EditText etName;
    private EditText etDesc;
    private TextView tvTag;
    /**
     * The tags as one comma-joined string. It starts from the list's own tag, or empty, and is
     * replaced each time the tag screen returns tags.
     */
    private String mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_edit_song_list);
        setTitle(MODE_TEXT_SURE, R.string.edit_song_menu);
        item = LocalSongMenuEditWindow.item;
        etName = (EditText) findViewById(R.id.et_name);
        etDesc = (EditText) findViewById(R.id.et_desc);
        tvTag = (TextView) findViewById(R.id.tv_tag);
        etName.setText(item.name);
        // Values that fail UIFactory.validString are shown as empty text.
        etDesc.setText(UIFactory.validString(item.desc) ? item.desc : "");
        mTag = UIFactory.validString(item.tag) ? item.tag : "";
        tvTag.setText(mTag);
        tvTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(EditSongListActivity.this, ActivitySelectTag.class), REQUEST_TAG);
            }
        });
        // tvSure is the confirm view that the MODE_TEXT_SURE title sets up.
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, or a result without the tag array, leaves the tags as they were; resultCode
        // itself is not checked.
        if (requestCode == REQUEST_TAG && data != null && data.getStringArrayExtra("tag") != null) {
            mTag = join(data.getStringArrayExtra("tag"));
            tvTag.setText(mTag);
        }
    }

    /**
     * {"rock","pop"} gives "rock,pop" and an empty array gives "". A null element is appended as
     * the text "null".
     */
    static String join(String[] tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(tag);
        }
        return sb.toString();
    }

    private void save() {
        String name = etName.getText().toString().trim();
        if (name.length() == 0) {
            ToastSNS.show(this, getString(R.string.Input_cant_be_null));
            return;
        }
        // The current song ids, comma-joined in list order; ids 5 and 9 become "5,9", so the
        // modify call keeps the same songs.
        StringBuilder musics = new StringBuilder();
        for (UserSongMenuItem.UserSongMenuMusicItem music : item.mMusicItemList) {
            if (musics.length() > 0) {
                musics.append(',');
            }
            musics.append(music.id);
        }
        // the modify URL encodes the name only: the description and tags go encoded
        IHTAPIUserSongMenuModify modify = new IHTAPIUserSongMenuModify(this, item.id, name,
                URLEncoder.encode(etDesc.getText().toString()), false, item.imgurl, URLEncoder.encode(mTag),
                musics.toString(), 0);
        // The screen finishes only on success, so a failed save leaves the edits on screen for
        // another try.
        modify.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    ToastSNS.show(EditSongListActivity.this, R.string.success);
                    finish();
                } else {
                    ToastSNS.show(EditSongListActivity.this, R.string.Input_failed);
                }
            }
        });
        modify.startSearch();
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
