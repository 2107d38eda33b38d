/*
 * Sends a song download to a display device the user picks. refreshDevice fills mDispDevicesList,
 * which showPlayDialog, startDnldMusic and getPositionByDevid all read, so it must run first;
 * isDeviceValid calls it. A device of type 2 downloads into the external Music directory through
 * xUtils, with a progress notification. Any other device is handed the song through
 * cmdDownloadMedia. A finished download is passed to the media scanner, and the local music list
 * is refreshed.
 */
package com.ixbelia.soundbox.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.RemoteViews;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.LocalMusicFile;
import com.ixbelia.soundbox.ui.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MusicDownUtils {
	/**
	 * Downloads run one at a time: xUtils locks each save path under a hash that leaves out the
	 * end of a name with non-ASCII characters, so tracks of one album share a lock and a download
	 * started while another holds it fails.
	 */
	private static final Executor DOWNLOADS = new PriorityExecutor(1, true);
	private NotificationManager manager;
	private Activity mContext;
	/**
	 * Each local download posts its notification under the current value, then the value is
	 * incremented.
	 */
	private int notificationId;
	private LocalSongPlayWindow playWindow;
	private Handler mHandler;
	private ArrayList<DisplayDevice> mDispDevicesList;
	/**
	 * Message, to play song
	 */
	private int msgPlay;

	public MusicDownUtils(Activity context, Handler handler, int msgId) {
		mContext = context;
		mHandler = handler;
		msgPlay = msgId;
		manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationId = 0;
	}

	/**
	 * The popup is built once and reused; its background is grayed while it shows and restored on
	 * dismiss.
	 */
	public void showPlayDialog() {
		if (playWindow == null) {
			playWindow = new LocalSongPlayWindow(mContext);
			playWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							playWindow.setBackgroundGray(false);
						}
					});

			playWindow.setDisplayDevice(mDispDevicesList);
			playWindow.setHandler(mHandler, msgPlay);
		}
		playWindow.setBackgroundGray(true);
		playWindow.showAtLocation(mContext.findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * Returns false only when a non-type-2 entry has no FplayDevice; a local download that is
	 * rejected early still returns true. position must index the refreshed list.
	 */
	public Boolean startDnldMusic(MusicSongInfo inSoninfo, MusicResourceInfo inResourceinfo,int position) {
		FplayDevice device = mDispDevicesList.get(position).getDevice();
		Log.e("xwk_text","设备Type:"+mDispDevicesList.get(position).getDtype()+"position"+position);
		if(mDispDevicesList.get(position).getDtype()== 2) {
			download(inSoninfo);
		}else {
			if (device != null) {
				device.cmdDownloadMedia(inSoninfo, inResourceinfo);
			} else {
				return false;
			}
		}
			return true;
	}

	public boolean isDeviceValid() {
		refreshDevice();
		// More than one entry is required, so a list of exactly one device reports false.
		return mDispDevicesList.size() > 1;
	}

	public void refreshDevice() {
		if (mDispDevicesList == null) {
			mDispDevicesList = new ArrayList<DisplayDevice>();
		} else {
			mDispDevicesList.clear();
		}

		mDispDevicesList.addAll(DisplayDevice.getDisplayDevices());

	}

	/**
	 * The target is the Music directory plus the song name, a dot and the format of the first
	 * resource, so reses must not be empty.
	 */
	private void download(MusicSongInfo mSongInfo) {
		String musicDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Music/";
		String saveFilePath = musicDir
				+ mSongInfo.name
				+ "."
				+ mSongInfo.reses.get(0).format;
		// Canonical paths catch names that climb out of the directory: a name of "../x"
		// canonicalises outside Music and the download is skipped.
		if (!isInsideDir(new File(musicDir), new File(saveFilePath))) {
			Log.e("123", "invalid save path-->" + saveFilePath);
			return;
		}

		final Notification notification = new Notification(
				R.drawable.ic_launcher, "test", System.currentTimeMillis());
		// The notification is posted under the current notificationId; the id captured below
		// equals it, so progress updates replace that same notification.
		createNotification(notification, mSongInfo.name);

		final int id = notificationId;
		notificationId++;

		// The application context outlives the activity, which releaseRes drops, so the scan in
		// the callback does not depend on the activity.
		final Context appContext = mContext.getApplicationContext();
		String downloadUrl = mSongInfo.reses.get(0).url;

		Log.i("123", "download url-->" + downloadUrl);

		RequestParams params = new RequestParams(downloadUrl);
		// 设置断点续传
		params.setAutoResume(true);
		params.setSaveFilePath(saveFilePath);
		// All downloads share the single-thread executor described above.
		params.setExecutor(DOWNLOADS);
		
		x.http().request(HttpMethod.GET,
				params, new Callback.ProgressCallback<File>() {

					@Override
					public void onSuccess(File result) {
						// cancelAll clears every notification this manager posted, including those
						// of other downloads.
						MusicDownUtils.this.manager.cancelAll();
						Log.i("123", "file-->" + result.getAbsolutePath());
						// 通知媒体库扫描新文件
						MusicDownUtils.this.updateGallery(appContext, result.getAbsolutePath());
						LocalMusicFile.getInstance().updata();
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						MusicDownUtils.this.manager.cancelAll();

					}

					@Override
					public void onCancelled(CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}

					@Override
					public void onWaiting() {

					}

					@Override
					public void onStarted() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isDownloading) {
						// For example, 512 of 2048 bytes gives 25; with total 0 the double
						// division gives Infinity or NaN, which the int cast turns into
						// Integer.MAX_VALUE or 0.
						int progress = (int) (current * 1.0 / total * 100);
						notification.contentView.setProgressBar(R.id.pb, 100,
								progress, false);
						Log.i("123", "下载中-->" + progress + "/" + "100");
						MusicDownUtils.this.manager.notify(id, notification);
					}
				});

	}

	/**
	 * The trailing separator stops a sibling such as Music2 from matching the Music prefix; an
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * Returns the index of the first entry with that did, or the list size when none matches.
     */
    public int getPositionByDevid(long inDid){
        int position = 0;
        for (DisplayDevice device : mDispDevicesList) {
            if (device.getDid() == inDid) {
                break;
            }
            position++;
        }
        return  position;
    }

	private void updateGallery(Context context, String filename) {
		// With null MIME types the scanner infers the type from the file extension.
		MediaScannerConnection.scanFile(context, new String[] { filename },
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
	}

	/**
	 * Fills a RemoteViews layout with the song name and an empty-intent PendingIntent, then posts
	 * it under the not-yet-incremented notificationId.
	 */
	@SuppressWarnings("deprecation")
	private void createNotification(Notification notification, String musicName) {
		notification.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.download_notification);
		// 指定对应的控件重新设置文字图片
		notification.contentView.setTextViewText(R.id.down_tv, musicName);
		// 关联PendingIntent，可以为PendingIntent设置一个用于跳转的intent
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		manager.notify(notificationId, notification);
	}

	/**
	 * 释放资源
	 */
	public void releaseRes() {
		mContext = null;
		if (mHandler != null) {
			// Pending play messages are dropped so none reaches the handler after release; the
			// popup is only dereferenced, not dismissed.
			mHandler.removeMessages(msgPlay);

			mHandler = null;
		}
		playWindow = null;
	}

}
