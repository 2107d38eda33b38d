/*
 * Search screen for songs: onCreate loads the saved search history, starts a download pool and
 * queues a request for hot keywords. The result comes back to mHandler as a message and is parsed
 * into mKeywords. A short delayed message then builds one button per keyword in the flow layout.
 * Tapping a keyword, or pressing Enter in the search box, opens ActivitySearch with the text under
 * the "search" extra. The search box is cleared when that screen returns, and the history is saved
 * on every pause.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.headend.preferences.IHTSavelocalHotword;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.soundbox.widget.SearchFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class SearchSongsActivity extends HTBaseActivity implements OnKeyListener, OnClickListener {

    private EditText etSearch;
    private SearchFlowLayout flHotKeyword;
    private ImageView ivTime;
    private IHTSavelocalHotword mBackup;
    private List<String> mKeywords;
    private List<String> mSearchHistory;
    /**
     * Position in mSearchHistory that removeHistorySearch deletes when
     * MESSAGE_DELETE_SINGLE_HISTORY arrives; it starts at -1.
     */
    private int mCurrentEdit = -1;
    /**
     * Created and started in onCreate, then emptied and released in onDestroy.
     */
    private XDnldThreadPool      mXDnldThread;

    private static final int MESSAGE_DELETE_SINGLE_HISTORY = 0x103;
    /**
     * Tag passed with the hot-keyword download; the pool's reply carries it back in arg2, so the
     * handler can tell this download apart from others.
     */
    private static final int MESSAGE_SEARCH_URL_TAG_HOT_WORDS = 0x101;
    protected static final int MESSAGE_GET_HOT_KEYWORDS_FINISHED = 0x102;
    /**
     * Built with the no-argument constructor while the activity is being created, so it handles
     * messages on the main thread, and the UI work in refreshHotSearchKeyWord is done there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // download state message
            case 1: {
                switch (msg.arg1) {
                // download succeeded
                case XDnldThreadPool.DOWNLOAD_SUCCESS: {
                    if (msg.arg2 == MESSAGE_SEARCH_URL_TAG_HOT_WORDS) {
                        String txtJson = (String)msg.obj;
                        // Fills mKeywords in place from the JSON text; the buttons are not built
                        // yet.
                        MusicParser.parseHotSearchKeywords(txtJson,mKeywords);
                        // Button creation is posted as a separate message 100 ms later rather than
                        // done here.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_GET_HOT_KEYWORDS_FINISHED,100);
                    }
                    break;
                }
                }
                break;
            }
            case MESSAGE_GET_HOT_KEYWORDS_FINISHED: {
                refreshHotSearchKeyWord();
                break;
            }
            case MESSAGE_DELETE_SINGLE_HISTORY: {
                removeHistorySearch();
                break;
            }
            }
        }

    };

    class ViewHolder {
        int position = -1;
        TextView songName;
        ImageButton btnDelete;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs_search);
        // Build.VERSION.SDK is the API level as a string, so it is parsed before the compare; from
        // API 19 the status bar is made translucent.
        if(Integer.parseInt(Build.VERSION.SDK) >= 19){
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        flHotKeyword = (SearchFlowLayout) findViewById(R.id.fl_hot_search);
        etSearch = (EditText) findViewById(R.id.et_search_word);
        ivTime = (ImageView) findViewById(R.id.iv_time);
        ImageButton ibtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        ImageButton ibtnPlayer = (ImageButton) findViewById(R.id.ibtn_music_play);
        ibtnPlayer.setOnClickListener(this);
        ibtnBack.setOnClickListener(this);
        ivTime.setOnClickListener(this);
        mKeywords = new ArrayList<String>();
        mSearchHistory = new ArrayList<String>();
        // History is kept under the "search_history" name and must be loaded before getSearchWords
        // returns the stored words.
        mBackup = new IHTSavelocalHotword(this, "search_history");
        mBackup.load();
        mSearchHistory = mBackup.getSearchWords();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only if the input method reports itself active, so the screen
        // opens without it.
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
        // The pool must be started before searchHotSongsKeywords queues its task on it.
        mXDnldThread = new XDnldThreadPool();
        mXDnldThread.startTask();
        etSearch.setOnKeyListener(this);
        searchHotSongsKeywords();
    }

    protected void removeHistorySearch() {
        mSearchHistory.remove(mCurrentEdit);
    }

    /**
     * Adds one button per entry of mKeywords. Each button's tag is its index, so a click reads the
     * same list position back. For example, the third keyword gets tag 2 and resolves to
     * mKeywords.get(2).
     */
    private void refreshHotSearchKeyWord() {
        for (int i = 0; i < mKeywords.size(); i++) {
            final Button child = new Button(this);
            child.setBackgroundResource(R.drawable.flag_04);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            child.setTag(i);
            child.setLayoutParams(params);
            child.setPadding(15, 10, 15, 10);
            child.setTextSize(15);
            child.setText(mKeywords.get(i));
            child.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	String key = mKeywords.get((Integer)v.getTag());
		        	// A keyword already in the history is not stored twice; a new one goes both
		        	// into the in-memory list and into mBackup, which onPause saves.
		        	if (!isHistoryStored(key)) {
		                addSearchHistory(key);
		                mBackup.putSearchWord(key);
		        	}
		        	etSearch.setText(key);
		        	Intent intent = new Intent(SearchSongsActivity.this,ActivitySearch.class);
		            intent.putExtra("search", key);
		            // Started for a result only so that onActivityResult runs and clears the
		            // search box when ActivitySearch returns.
		            startActivityForResult(intent, 0);
				}
			});
            flHotKeyword.addView(child);

        }

    }

    protected void addSearchHistory(String key) {
        mSearchHistory.add(key);
    }

    /**
     * Compares strings exactly, so the same word with different case or spacing counts as new.
     */
    protected boolean isHistoryStored(String key) {
        for (int i = 0; i < mSearchHistory.size(); i++) {
            if (mSearchHistory.get(i).equals(key))
                return true;
        }
        return false;
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    private void initData() {
    }

    private void searchHotSongsKeywords() {
        // The hot-keyword URL is queued with mHandler as the receiver and
        // MESSAGE_SEARCH_URL_TAG_HOT_WORDS as the tag checked in handleMessage.
        mXDnldThread.addDownloadTask(mHandler,
                ApiUtils.getHotWordSearchApi(), MESSAGE_SEARCH_URL_TAG_HOT_WORDS, 1);
    }

    @Override
    protected void onPause() {
        // Saves on every pause, so words added while the screen was visible are persisted before
        // it can be stopped.
        mBackup.save();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mXDnldThread.removeAllTask();
        mXDnldThread = null;
        super.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Surrounding spaces are trimmed, so a box holding only spaces gives "" and never starts a
        // search.
        String search = etSearch.getText().toString().trim();
        if (keyCode == KeyEvent.KEYCODE_ENTER  && !"".equals(search)) {
            // Enter sends both a down and an up event; acting only on ACTION_UP opens the search
            // screen once per press.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Intent intent = new Intent(this, ActivitySearch.class);
                intent.putExtra("search", search);
                startActivityForResult(intent, 0);
            }
        }
        // Returning false leaves the key event unconsumed, so the EditText still handles it
        // normally.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.iv_time:
                Intent intent = new Intent(this, ActivityLatelySearch.class);
                startActivity(intent);
                break;
            case R.id.ibtn_music_play:
                Intent i = new Intent();
                i.setClass(SearchSongsActivity.this,MusicPlayerActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request and result code, so returning from ActivitySearch always empties
        // the box.
        etSearch.setText("");
    }
}
