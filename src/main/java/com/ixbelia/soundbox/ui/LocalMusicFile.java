/*
 * Singleton that keeps the local audio items exposed by a bound MediaServerServiceImpl, together
 * with their MusicSongInfo conversions. init stores the context, binds the service and registers a
 * connectivity receiver. Service binding and connectivity changes post messages to mHandler, which
 * either runs an AsyncTask that rescans the service's audio list or starts a thread running
 * refreshSonginfo. refreshSonginfo copies the binder's items, converts them, and notifies
 * registered listeners. exit undoes init, and the context-using methods need init to have run
 * first.
 */
package com.ixbelia.soundbox.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.utils.StringUtils;
import com.lanvitia.content.audios.MediaStoreAudio;
import com.lanvitia.mediaserver.MediaServerServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.support.model.item.Item;

public class LocalMusicFile {
    private static final String TAG = "LocalMusicFile";

    /**
     * Created lazily in getInstance without locking, and the public constructor allows separate
     * instances too.
     */
    private static LocalMusicFile mInstance = null;

    private Context mContext = null;
    public MediaServerServiceImpl.MediaServerBinder mMediaServerBinder = null;

    private final int MESSAGE_MEDIASERVER_SERVICE_BINDED = 0x100;
    
    private final int MESSAGE_MEDIASERVER_FILELIST_INITED = 0x101;
    private final int MESSAGE_WIFI_CHANGED = 0x102;
    
    /**
     * Copy-on-write list, so a caller iterating the list returned by getItems sees a snapshot
     * while refreshSonginfo replaces the contents on another thread.
     */
    private List<Item> mFileItems = new CopyOnWriteArrayList<Item>();;

    
    public interface OnLocalMusicFileListener {
        public void onLocalMusicFileChanged();
    }
    /**
     * Registration skips a listener already present, so each listener is called once per change.
     */
    private List<OnLocalMusicFileListener> mListeners = new ArrayList<OnLocalMusicFileListener>();
    
    
    
    /**
     * Rebuilt from mFileItems on every refresh, and getSongList hands out this live list rather
     * than a copy.
     */
    private List<MusicSongInfo> mSongList = new ArrayList<MusicSongInfo>();;
    
    public LocalMusicFile() {
    }
    
    public static LocalMusicFile getInstance() {
        if ( mInstance == null )
            mInstance = new LocalMusicFile();
        
        return mInstance;
    }
    
    /**
     * The connectivity receiver registered here is unregistered in unbindMediaServiceService, so
     * exit is the counterpart call.
     */
    public void init(Context context) {
    	Log.i("123", "init");
        mContext = context;
        bindMediaServerService();
        
        IntentFilter localIntentFilter =  new IntentFilter();
        localIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(wifiRecivier, localIntentFilter);
    }
    
    public void exit() {
    	Log.i("123", "exit");
    	unbindMediaServiceService();
    }
    
    public List<Item> getItems() {
    	Log.i("123", "getItems");
    	return mFileItems;
    }
    
    public List<MusicSongInfo> getSongList() {
    	Log.i("123", "getSongList");
        return mSongList;
    }
    
    public int getCount() {
    	Log.i("123", "getCount");
        return mSongList.size();
    }
    
    public void registerOnLocalMusicFileListener(OnLocalMusicFileListener l) {
        if ( mListeners.contains(l) == false )
            mListeners.add(l);
    }
    
    public void removeOnLocalMusicFileListener(OnLocalMusicFileListener l) {
        if ( mListeners.contains(l) )
            mListeners.remove(l);
    }
    
    
    /**
     * On connect, stores the binder and starts the BINDED sequence; on disconnect, clears it,
     * after which refreshSonginfo returns without changes.
     */
    private ServiceConnection mediaServerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMediaServerBinder = (MediaServerServiceImpl.MediaServerBinder) service;
            
            if ( mHandler != null )
                mHandler.sendEmptyMessage(MESSAGE_MEDIASERVER_SERVICE_BINDED);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mMediaServerBinder = null;
        }
    };
    
    /**
     * Every CONNECTIVITY_ACTION broadcast triggers a rescan followed by a refresh.
     */
    BroadcastReceiver wifiRecivier = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (mHandler != null)
				mHandler.sendEmptyMessage(MESSAGE_WIFI_CHANGED);

		}
	};
	/**
	 * Drives the sequence: BINDED goes straight to FILELIST_INITED when the service already has
	 * audio items, otherwise it rescans first; FILELIST_INITED runs refreshSonginfo on a new
	 * thread; WIFI_CHANGED rescans.
	 */
	private Handler mHandler = new Handler() {
		private Thread mRefresh;

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case MESSAGE_MEDIASERVER_SERVICE_BINDED:
				if (mMediaServerBinder.getAudioList().size() > 0) {
					sendEmptyMessage(MESSAGE_MEDIASERVER_FILELIST_INITED);

				} else {
					MediaServiceAsyncTask asyncConnect = new MediaServiceAsyncTask();
					asyncConnect.execute("");
				}
				break;
			case MESSAGE_MEDIASERVER_FILELIST_INITED:

				mRefresh = new Thread() {
					public void run() {
						refreshSonginfo();
					}
				};

				mRefresh.start();
				mFileItems.clear();
				break;
			case MESSAGE_WIFI_CHANGED:
				MediaServiceAsyncTask asyncConnect = new MediaServiceAsyncTask();
				asyncConnect.execute("");
				break;
			}
		};
	};
    
    
    /** Initializes MediaServerService. */
    private void bindMediaServerService() {
        // Bind UPnP service
        if ( mediaServerConnection != null && mContext != null )
            mContext.bindService(
                    new Intent(mContext, MediaServerServiceImpl.class),
                    mediaServerConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unbinds and rebinds, which causes onServiceConnected to fire again and restarts the BINDED
     * sequence; it relies on an earlier bind through init.
     */
    public void updata(){
    	mContext.unbindService(mediaServerConnection);
    	mContext.bindService(
                new Intent(mContext, MediaServerServiceImpl.class),
                mediaServerConnection, Context.BIND_AUTO_CREATE);
    }
    
    /** UnInitializes MediaServerService. */
    private void unbindMediaServiceService() {
        if ( mediaServerConnection != null && mContext != null ) {
            // Unbind UPnP service
            mContext.unbindService(mediaServerConnection);
            mContext.unregisterReceiver(wifiRecivier);
            // Nulling the connection makes a later exit, or a later bind attempt, skip its work.
            mediaServerConnection = null;
        }
        
    }
    
    /**
     * Synchronized so that concurrently started refresh threads do not interleave their clear and
     * add steps on the shared lists.
     */
    private synchronized void refreshSonginfo() {
        if ( mMediaServerBinder == null )
            return;
        mFileItems.clear();
        mFileItems.addAll(mMediaServerBinder.getAudioList());
        
        mSongList.clear();
        if ( mFileItems.size() > 0 ) {
            for(Item item : mFileItems){
                // Null items are skipped, so mSongList can be shorter than mFileItems.
                if(item != null){
                    mSongList.add(revertItemToMusicSongInfo(item));
                }
            }
        }
        
        // Listeners are called on the refresh thread, not on the handler's thread.
        notifyLocalFileChanged();
    }
    
    private void notifyLocalFileChanged() {
    	Log.i("123", "notifyLocalFileChanged");
        for(OnLocalMusicFileListener l : mListeners) {
            l.onLocalMusicFileChanged();
        }
    }
    
    /**
     * Casts every item to MediaStoreAudio and marks the song with type 255. The id is the title's
     * hashCode read as an unsigned 32-bit value, so a hashCode of -1 becomes 4294967295. pubtime
     * takes the first resource's duration and falls back to the item's date when there is no
     * resource.
     */
    private MusicSongInfo revertItemToMusicSongInfo(Item item){
        MusicSongInfo songInfo = new MusicSongInfo();
        MediaStoreAudio audItem = (MediaStoreAudio) item;
        songInfo.type = 255;
        songInfo.id = item.getTitle().hashCode() & 0xFFFFFFFFL;
        songInfo.name = StringUtils.removeSuffix(item.getTitle());
        if(item.getResources().size() > 0){
            songInfo.pubtime = item.getResources().get(0).getDuration();;
        }else{
            songInfo.pubtime = audItem.getDate();
        }
        songInfo.posters = getAudioItemIconUrl(audItem);
        
        MusicResourceInfo resInfo = new MusicResourceInfo();
        // The byte size is narrowed to int.
        resInfo.filesize = (int)audItem.getSizeInBytes();
        Uri itemUri = audItem.getMediaStoreUri();
        // The playable URL is the media server's content URI for the item's MediaStore URI, not
        // the file path.
        resInfo.url = mMediaServerBinder.getContentURIByMediaStoreUri(itemUri.toString());
        songInfo.reses.add(resInfo);
        
        return songInfo;
    }
    
    private String getAudioItemIconUrl(Item item) {
        return "mp3://" + ((MediaStoreAudio)item).getMediaData();
    }
    
    class MediaServiceAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() { 
            super.onPreExecute(); 
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
        @Override
        protected String doInBackground(String... params) {
        	Log.i("123", "doInBackground");
            if ( mMediaServerBinder != null )
                mMediaServerBinder.updateAudioList();
            if(mHandler != null){
                mHandler.sendEmptyMessage(MESSAGE_MEDIASERVER_FILELIST_INITED);
            }
            return null;
        }
        
    }
    
}
