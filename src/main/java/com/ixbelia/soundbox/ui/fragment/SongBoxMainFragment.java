/*
 * Drives the control screen of one sound box: playback, volume, play mode, sound channel, sleep
 * timer, clock, a server-supplied feature list, unbinding, factory reset and firmware update. The
 * device id arrives as the fragment's input data string, and onViewCreated and initData use it to
 * pick the server record and the live FplayDevice. Device replies arrive as JSON in
 * onFplayDeviceMsg and are forwarded by action code to myHandler, which updates the views on the
 * handler's thread. The isLocked flag makes incoming reports be ignored for about 1200 ms after a
 * user action, so the views are not reverted. Firmware progress comes back over a UDP socket read
 * by a background thread.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.fplay.device.OnFplayDeviceMng;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIHardwareUpdate;
import com.ixbelia.headend.api.IHTAPISongBoxValue;
import com.ixbelia.headend.api.IHTAPIUserCheck;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.api.IHTAPIUserDeviceRemove;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.IHTAPIUserLogin;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.adapter.SongBoxMainAdapter;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.DeviceBean;
import com.ixbelia.soundbox.bean.SongBoxMainBean;
import com.ixbelia.soundbox.bean.SongBoxMainItem;
import com.ixbelia.soundbox.bean.TimerBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.onVolumeChange;
import com.ixbelia.soundbox.ui.view.NumberProgressBar;
import com.ixbelia.soundbox.ui.view.VerticalSeekBar;
import com.ixbelia.soundbox.ui.window.SonglistWindow;
import com.ixbelia.soundbox.utils.BlurUtils;
import com.ixbelia.soundbox.utils.DensityUtil;
import com.ixbelia.soundbox.utils.EmptyHandler;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.SpaceItemDecoration;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XSharedParamManager;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The fragment is its own listener for the timeline, the volume bar, button clicks, device and
 * device-manager callbacks, feature-list clicks, phone volume keys and song-list clicks.
 */
public class SongBoxMainFragment extends BaseFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		VerticalSeekBar.OnSeekBarBack, OnFplayDevice, OnFplayDeviceMng,
		SongBoxMainAdapter.MainCallBack, onVolumeChange,
		AdapterView.OnItemClickListener {

	/**
	 * Constants ending in codes from 256 upward are myHandler message codes. The handler also uses
	 * the device action codes 102, 104, 202, 614 and 705 directly as message codes, so new codes
	 * must not reuse those values.
	 */
	private static final String TAG = "SongBoxMainFragment";
	private static final int MESSAGE_REALSE_LOCK = 256;
	private static final int MESSAGE_GET_POSITION = 257;
	private static final int MESSAGE_DEVICE_UNPAIR_SUCCESS = 258;
	private static final int MESSAGE_DEVICE_UNPAIR_FAILED = 259;
	private static final int MESSAGE_UPDATE_DEVICE = 260;
	private static final int MESSAGE_CHECK_FOR_UPDATE = 261;
	private static final int MESSAGE_CHECK_FOR_UPDATE_STATUS = 262;
	private static final int MESSAGE_START_UPDATE = 263;
	private static final int MESSAGE_REC_UPDATE_INFO = 264;
	private static final int MESSAGE_UPDATE_MSG = 265;
	private static final int MESSAGE_CREATE_UDP = 272;
	private static final int MESSAGE_UPDATE_TIMEOUT = 273;
	private static final int MESSAGE_CHECK_FOR_UPDATE_TIMEOUT = 274;
	private static final int MESSAGE_UPDATE_VOLUME = 275;
	private static final int MESSAGE_STARTUP_LOGINOK = 276;
	private static final int MESSAGE_DELAY_ENTER = 277;
	private static final int MSG_UPDATE_DEVICE = 278;
	private static final int MESSAGE_START_UNBIND = 279;
	private static final int MESSAGE_STARTUP_LOGINERR = 280;

	/**
	 * These codes drive the sleep-timer poll, waking the device, the first status request and the
	 * offline tip.
	 */
	private static final int MESSAGE_QUERY_SLEEPY = 819;
	private static final int MESSAGE_WAKE_UP = 820;
	private static final int MESSAGE_GET_STATUS = 821;
	private static final int MESSSAGE_SET_OFFLINE = 822;

	private static final int TYPE_UNBIND = 0; // 解绑页面
	private static final int TYPE_FUNCTION_LIST = 273; // 功能列表
	/**
	 * MESSAGE_TIME is the clock tick. It re-posts itself every second while the device reports
	 * status "alarm".
	 */
	private static final int MESSAGE_TIME = 546;
	/**
	 * Assigned to BoxStatus.type by position reports. Any type other than 2 makes setSongBoxStatus
	 * update the timeline rather than the song texts.
	 */
	private static final int TYPE_SDCARD = 1; // SD 卡的类型

	/**
	 * Firmware stages parsed from the UDP messages. Stages 1 and 2 move the progress bar, and
	 * stages 3 to 6 close it and show a result dialog.
	 */
	private static final int TYPE_DNLD = 1;
	private static final int TYPE_UPDATING = 2;
	private static final int TYPE_DNLD_FAILED = 3;
	private static final int TYPE_CRC_FAILED = 4;
	private static final int TYPE_UPDATE_FAILED = 5;
	private static final int TYPE_UPDATE_SUCCESS = 6;

	/**
	 * Moved by user drags (onProgressChanged with two arguments) and by status reports through
	 * setSongBoxStatus.
	 */
	private VerticalSeekBar sbVolume;
	private SongBoxMainAdapter adapter;
	private ImageView ivPlay, ivPre, ivNext, ivBlur, ivSoundChanle, ivClock, ivSleeping;
	/**
	 * Playback timeline in seconds. setSongBoxStatus sets its max to the track duration.
	 */
	private SeekBar sbPoistion;

	private TextView tvPosition, tvDuration, tvSong, tvSinger, tvClockDate,
			tvClockTime, tvSleeping;

	/**
	 * Built in getCurFirmwareMsg. checkForFirmwareUpdate reads its devid and versions, and it only
	 * runs after that callback has filled this field.
	 */
	private DeviceBean mInfoBean;

	private Dialog dialogCheck, dialogUpDate, unbindDialog, resetDialog;

	private RecyclerView recyclerView;
	/**
	 * Feature items shown by the adapter, replaced by the function-list response. The offline
	 * check treats an empty list as not loaded yet.
	 */
	private List<SongBoxMainItem> list;
	/**
	 * Current track index reported by the device, stepped with wrap-around by the previous and
	 * next buttons.
	 */
	private int index;
	private MusicUserDevice mUserDevice;

	/**
	 * Track count reported by the device. While it is zero, previous and next show a "play list is
	 * null" toast instead of sending commands.
	 */
	private int total;

	/**
	 * Created on first use, only when previous or next is pressed in random play mode.
	 */
	private Random random;
	/**
	 * Blurred default background, used whenever no matching poster can be shown.
	 */
	public Bitmap blurBitmap;

	/**
	 * The live device this screen controls, or null while it is not found. Commands are skipped or
	 * an offline toast is shown when it is null.
	 */
	private FplayDevice mDevice;

	/**
	 * Snapshot of the device's song list, taken each time the song menu opens.
	 */
	private List<MusicSongInfo> mSongList;

	/**
	 * Pull-to-refresh container, wired in onViewCreated to an EmptyHandler that acts as both
	 * header and handler.
	 */
	private PtrClassicFrameLayout frameLayout;

	/**
	 * Battery level bar. Its progress value is also compared with each report so the views are
	 * only touched on change.
	 */
	private ProgressBar pbBattery;

	private TextView tvBattery;

	private ImageView ivSongMene, ivPlayMode;

	/**
	 * Clock panel, shown while the device reports "alarm".
	 */
	private RelativeLayout rlClock;
	// 系统时间的区域
	private String[] week, month;

	/**
	 * Created on the first clock tick and reused, formatting the time as hours and minutes.
	 */
	private SimpleDateFormat sdf;

	private TimerBean bean;

	/**
	 * Battery colours. Above 50 uses green, 21 to 50 yellow, and 20 or below, or out of range,
	 * red.
	 */
	private Drawable redDrawable, yellowDrawable, greenDrawable;// 进度条颜色

	// 需要转换的图标资源数组
	private static final int[] drawPlaymode = new int[] {
			R.drawable.icon_box_single, R.drawable.icon_box_loop,
			R.drawable.icon_box_random, };

	/**
	 * Indexed by BoxStatus.soundChannle: 0 right, 1 both (3D), 2 left. This matches the R/LR/L
	 * mapping in the 705 handler and the cycle in changeSoundChanle. drawPlaymode above is indexed
	 * by play mode: 0 single, 1 loop, 2 random.
	 */
	private static final int[] drawSoundchanle = new int[] {
			R.drawable.icon_box_right, R.drawable.icon_box_3d,
			R.drawable.icon_box_left, };

	/**
	 * Poster images are loaded stretched to fill the view before being blurred.
	 */
	private ImageOptions options = new ImageOptions.Builder().setImageScaleType(
			ImageView.ScaleType.FIT_XY).build();

	/**
	 * Kept so onItemClick can dismiss the window after a track is chosen.
	 */
	private SonglistWindow songlistWindow;

	/**
	 * The EventBus registration made here is undone in onDestroy, not onDestroyView, so
	 * update-name events are received for the fragment's whole life.
	 */
	public SongBoxMainFragment() {
		EventBus.getDefault().register(this);
		isStartAnimation = true;
	}

	/**
	 * Last known playback state, merged from status (104), position (102) and track (705) reports.
	 * The change methods read mode and soundChannle to compute the next value. A type of 2 makes
	 * setSongBoxStatus show song texts; any other type updates the timeline.
	 */
	class BoxStatus {
		String song;
		String singer;
		int volume;
		int duration;
		int type;
		int position;
		public int soundChannle;
		boolean isPlaying;
		int battery;
		public int mode;
		public String status;
		public int channel;

		BoxStatus() {
		}
	}

	/**
	 * Sleeping panel and vHide overlay, shown on "standby". Tapping either one posts
	 * MESSAGE_WAKE_UP.
	 */
	private RelativeLayout rlSleeping;
	private TextView tvTips;
	private RelativeLayout rlTips;
	private View vHide;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loaded here, before any status report can arrive, because the 104 handler swaps these
		// drawables onto the battery bar.
		redDrawable = getContext().getResources().getDrawable(
				R.drawable.progressbar_horizontal_3);
		yellowDrawable = getContext().getResources().getDrawable(
				R.drawable.progressbar_horizontal_1);
		greenDrawable = getContext().getResources().getDrawable(
				R.drawable.progressbar_horizontal_2);
		return inflater.inflate(R.layout.fragment_song_box_main, container,
				false);

	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		setTitle(view, 0, "");
		pbBattery = (ProgressBar) view.findViewById(R.id.pb_electric);
		tvBattery = (TextView) view.findViewById(R.id.tv_ele);
		ivPlay = (ImageView) view.findViewById(R.id.iv_play);
		ivPre = (ImageView) view.findViewById(R.id.iv_pre);
		ivNext = (ImageView) view.findViewById(R.id.iv_next);
		sbPoistion = (SeekBar) view.findViewById(R.id.timeline);
		sbVolume = (VerticalSeekBar) view.findViewById(R.id.sb_volume);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycle);
		ivSleeping = (ImageView) view.findViewById(R.id.iv_sleeping);
		ivClock = (ImageView) view.findViewById(R.id.iv_nz);
		rlClock = (RelativeLayout) view.findViewById(R.id.rl_nz);
		tvClockDate = (TextView) view.findViewById(R.id.tv_nz_date);
		tvClockTime = (TextView) view.findViewById(R.id.tv_nz_time);

		rlSleeping = (RelativeLayout) view.findViewById(R.id.rl_sleeping);
		tvSleeping = (TextView) view.findViewById(R.id.tv_sleeping);
		vHide = view.findViewById(R.id.v_hide);
		rlTips = (RelativeLayout) view.findViewById(R.id.rl_tips);
		tvTips = (TextView) view.findViewById(R.id.tv_tips);

		tvPosition = (TextView) view.findViewById(R.id.tv_start_time);
		tvDuration = (TextView) view.findViewById(R.id.tv_total_time);
		tvSong = (TextView) view.findViewById(R.id.tv_song_name);
		tvSinger = (TextView) view.findViewById(R.id.tv_song_info);
		ivBlur = (ImageView) view.findViewById(R.id.iv_blur);
		ivSongMene = (ImageView) view.findViewById(R.id.iv_songmenu);
		ivPlayMode = (ImageView) view.findViewById(R.id.iv_playmode);
		ivSoundChanle = (ImageView) view.findViewById(R.id.iv_soundchanle);

		frameLayout = (PtrClassicFrameLayout) view
				.findViewById(R.id.rotate_header_list_view_frame);

		// One EmptyHandler object serves as both the pull header view and the refresh handler.
		EmptyHandler ptrHandler = new EmptyHandler(getContext(), frameLayout);

		frameLayout.setHeaderView(ptrHandler);
		frameLayout.setPtrHandler(ptrHandler);

		// 拖动条的监听
		sbPoistion.setOnSeekBarChangeListener(this);
		sbVolume.setOnSeekBarBack(this);
		ivPlay.setOnClickListener(this);
		ivPre.setOnClickListener(this);
		ivNext.setOnClickListener(this);
		ivSongMene.setOnClickListener(this);
		ivPlayMode.setOnClickListener(this);
		ivSoundChanle.setOnClickListener(this);
		ivClock.setOnClickListener(this);
		ivSleeping.setOnClickListener(this);
		vHide.setOnClickListener(this);

		// The list must exist before the adapter is built on it. The server response later fills
		// it in place, so the adapter keeps the same reference.
		list = new ArrayList<SongBoxMainItem>();

		// Created before initData runs in onStart, so the position and status handlers find a
		// holder to fill.
		mStatus = new BoxStatus();
		// 适配器
		adapter = new SongBoxMainAdapter(getContext(), list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil
				.dip2px(getContext(), 1f)));
		recyclerView.setAdapter(adapter);

		adapter.setOnItemClick(this);

		// 请求数据
		IHTAPIUserGet get = new IHTAPIUserGet(getContext(),
				ApiUtils.getUserDeviceGetApi());

		// On the main thread, the devices array is parsed element by element, and elements that
		// fail to parse are skipped. The first device whose id equals the input id has its
		// software and hardware versions used to fetch the feature list. A response with ret -101
		// skips all of this and starts a user check request instead.
		get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
			@Override
			public void onBack(String value) {
				LogUtils.i(SongBoxMainFragment.class, value);

				try {
					JSONObject object = new JSONObject(value);
					if(object.optInt("ret")!=-101){
						JSONArray array = object.optJSONArray("devices");

						List<DeviceBean> list = new ArrayList<DeviceBean>();

						Gson gson = new Gson();

						LogUtils.i(SongBoxMainFragment.class, "array == " + array);

						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								try {
									String json = array.optJSONObject(i).toString();
									LogUtils.i(SongBoxMainFragment.class, json);
									DeviceBean bean = gson.fromJson(json,
											DeviceBean.class);
									list.add(bean);
								} catch (Exception e) {
								}
							}
						}

						// The input data must be a decimal integer string, since it is parsed as
						// the device id.
						showDevice = (String) getInputData();

						int did = Integer.parseInt(showDevice);

						LogUtils.i(SongBoxMainFragment.class, "did == " + did);

						for (int i = 0; i < list.size(); i++) {

							if (did == list.get(i).id) {

								LogUtils.i(SongBoxMainFragment.class,
										"list.get(i).configs.hversion "
												+ list.get(i).configs.hversion);

								x.http()
										.get(new RequestParams(
                                                        ApiUtils.getFunctionsList(list.get(i).configs.sversion, list
                                                                        .get(i).configs.hversion)),
												new Callback.CommonCallback<String>() {
													@Override
													public void onSuccess(String result) {

														LogUtils.i(
																SongBoxMainFragment.class,
																result);

														Gson gson = new Gson();

														SongBoxMainBean bean = gson.fromJson(result, SongBoxMainBean.class);

														// Only ret 0 replaces the items. Any other value
														// keeps the old list and shows a format error toast.
														// A failed request (onError) leaves the list
														// unchanged with no message.
														if (bean.ret == 0) {
															SongBoxMainFragment.this.list.clear();
															SongBoxMainFragment.this.list.addAll(bean.lists);
															SongBoxMainItem.getName(SongBoxMainFragment.this.list);

															adapter.notifyDataSetChanged();
															// The offline tip is cancelled and hidden once the
															// list loads, because the tip only applies while the
															// feature list is empty.
															myHandler.removeMessages(MESSSAGE_SET_OFFLINE);
															rlTips.setVisibility(View.GONE);
															LogUtils.d(SongBoxMainFragment.class, "notifyDataChange");
														} else {
															ToastSNS.show(getContext(), R.string.format_feature_list);
														}
													}

													@Override
													public void onError(Throwable ex, boolean isOnCallback) {

													}

													@Override
													public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

													}

													@Override
													public void onFinished() {

													}
												});
								// Stops after the first matching device, so at most one
								// function-list request is made.
								break;
							}
						}
					}else {
						IHTAPIUserCheck check = new IHTAPIUserCheck(getActivity());
						check.startSearch();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		get.startSearch();

		// blur
		Observable
				.just(BitmapFactory.decodeResource(getResources(),
						R.drawable.user_bg))
				.map(new Func1<Bitmap, Bitmap>() {
					@Override
					public Bitmap call(Bitmap bitmap) {
						return BlurUtils.fastblur(getContext(),
								BitmapFactory.decodeResource(getResources(),
										R.drawable.user_bg), 50);
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Bitmap>() {
					// The annotation is there because View.setBackground requires API 16.
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void call(Bitmap bitmap) {
						blurBitmap = bitmap;
						rlClock.setBackground(new BitmapDrawable(bitmap));
					}
				});

		// Both animated icons are loaded as GIFs with their source data disk-cached.
		Glide.with(getContext()).load(R.drawable.icon_sleeping).asGif()
				.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivSleeping);
		
		Glide.with(getContext()).load(R.drawable.icon_naozhong).asGif()
		.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivClock);
	}
	
	/**
	 * Asks the device for its timers and re-posts MESSAGE_QUERY_SLEEPY every second, forming a
	 * poll loop. The loop stops when a 614 reply has an empty timer list, or when onDestroyView
	 * clears the handler. initData restarts it on every start.
	 */
	public void querySleepState(){
		if (mDevice != null) {
			mDevice.cmdQueryTimer();
		}
		if (myHandler != null) {
			myHandler.sendEmptyMessageDelayed(MESSAGE_QUERY_SLEEPY, 1000);
			LogUtils.d(SongBoxMainFragment.class, "send query is null");
		} else {
			LogUtils.d(SongBoxMainFragment.class, "Handler is null");
		}		
	}

	// 在这里请求一次设备的播放状态
	@Override
	public void onStart() {
		super.onStart();
		initData();
	}

	/**
	 * The remaining time goes to the adapter only when the timer's "on" flag is not 1.
	 */
	private void updateSleepUI(int timeleft, boolean isOn) {
		if (!isOn) {
			adapter.updateTimeRemain(timeleft);
		}
	}

	/**
	 * A negative argument leaves that icon unchanged, and callers pass -2 for this. An
	 * out-of-range mode sets resource 0, while an out-of-range channel falls back to the
	 * right-channel icon.
	 */
	private synchronized void updateUI(final int mode, final int chanle) {
		if (mode >= 0) {

			ivPlayMode.setImageResource(mode < drawPlaymode.length ? drawPlaymode[mode]
					: 0);
		}
		if (chanle >= 0 && ivSoundChanle != null) {

			LogUtils.d(SongBoxMainFragment.class, "chanle is :" + chanle);

			ivSoundChanle
					.setImageResource(chanle < drawSoundchanle.length ? drawSoundchanle[chanle]
							: drawSoundchanle[0]);
		}
	}

	/**
	 * Id of the last song whose poster was requested. It starts at -1 so the first named song
	 * triggers a fetch, and repeated reports for the same id do not fetch again.
	 */
	private long songid = -1;

	// 与此同时需要开启模糊背景
	private void setMusicBackground(long songid, final String name) {
		if (name == null) {
			if (blurBitmap != null) {
				ivBlur.setImageBitmap(blurBitmap);
			}
		} else {
			// The id is stored before the request finishes, so a failed fetch is not retried until
			// a different song id is reported.
			if (this.songid != songid) {
				this.songid = songid;
				x.http().get(new RequestParams(ApiUtils.getApiSongInfo(songid)), new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(result);
							String posters = json.optString("posters");
							String songName = json.optString("name");

							if (!name.equals(songName)) {
								if (blurBitmap != null) {
									ivBlur.setImageBitmap(blurBitmap);
								}
							} else {
								// A matching name loads the poster and blurs it with radius 5 off
								// the main thread, a lighter blur than the default background's
								// 50.
								x.image().loadDrawable(posters, options, new Callback.CommonCallback<Drawable>() {
									@Override
									public void onSuccess(Drawable result) {
										Observable
												.just(result)
												.map(new Func1<Drawable, Bitmap>() {
													@Override
													public Bitmap call(Drawable drawable) {
														// The loaded drawable must be a BitmapDrawable for
														// this cast to succeed.
														return BlurUtils
																.fastblur(
																		getContext(),
																		((BitmapDrawable) drawable)
																				.getBitmap(),
																		5);
													}
												})
												.subscribeOn(Schedulers.io())
												.observeOn(
														AndroidSchedulers
																.mainThread())
												.subscribe(new Action1<Bitmap>() {
													@Override
													public void call(
															Bitmap bitmap) {
														ivBlur.setImageBitmap(bitmap);
													}
												});
									}

									@Override
									public void onError(Throwable ex, boolean isOnCallback) {
										if (blurBitmap != null) {
											ivBlur.setImageBitmap(blurBitmap);
										}
									}

									@Override
									public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

									}

									@Override
									public void onFinished() {

									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						if (blurBitmap != null) {
							ivBlur.setImageBitmap(blurBitmap);
						}
					}

					@Override
					public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}
				});
			}
		}
	}

	/**
	 * Steps: load the user's bound devices, register for phone volume and device-manager events,
	 * clear the lock, then find the live device for the input id. The id is first matched through
	 * the user device entry, which also sets the title, and then directly in the manager's list.
	 * Finally it posts the offline check, schedules the sleep-timer poll after one second and
	 * refreshes the device list from the server.
	 */
	private void initData() {
		mMusicUserList = new ArrayList<>();
		IHTUserMng.getInstance().getUserDeviceList(mMusicUserList);
		XSharedParamManager param = new XSharedParamManager(getActivity());
		getMainActivity().registerVolumeListener(this);
		getMainActivity().setVolumeFlag(false);
		// lastUid is the fallback key getFplayDevice uses when no user device entry matches.
		lastUid = param.getLastUid();
		FplayDeviceMng.getInstance().registerListener(this);
		IHTUserMng.getInstance().getUserDeviceList(mMusicUserList);
		isLocked = false;
		List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance()
				.getDevicesList();
		showDevice = (String) getInputData();
		int did = Integer.parseInt(showDevice);
		for (MusicUserDevice userDevice : mMusicUserList) {
			if (userDevice.id == did) {
				mUserDevice = userDevice;
				setTvTitle(mUserDevice.dname);
				for (int i = 0; i < mDeviceList.size(); i++) {
					if (userDevice.id == mDeviceList.get(i).getDid()) {
						mDevice = mDeviceList.get(i);
						mDevice.registerMsgListener(this);
						LogUtils.i(SongBoxMainFragment.class, "TEST " + mDevice);
						// The status request and the one-second position poll start only once a
						// device is bound, because MESSAGE_GET_STATUS calls mDevice without a null
						// check.
						myHandler.sendEmptyMessage(MESSAGE_GET_STATUS);
						myHandler.sendEmptyMessage(MESSAGE_GET_POSITION);
						break;
					}
				}
				break;
			}
		}

		// Runs when the user device list has no entry for the id, or the entry has no live device
		// yet.
		if (mDevice == null) {
			for (FplayDevice dev : mDeviceList) {
				if (dev.getDid() == did) {
					mDevice = dev;
					mDevice.registerMsgListener(this);
					myHandler.sendEmptyMessage(MESSAGE_GET_STATUS);
					myHandler.sendEmptyMessage(MESSAGE_GET_POSITION);
					break;
				}
			}
		}

		// Sent at once, so the direct-connection tip appears if the phone is on the device's own
		// Wi-Fi and the feature list has not loaded yet. A later successful load removes it.
		if (myHandler != null) {
			myHandler.sendEmptyMessage(MESSSAGE_SET_OFFLINE);
		}

		if (myHandler != null) {
			myHandler.sendEmptyMessageDelayed(MESSAGE_QUERY_SLEEPY, 1000);
		}

		updateUserDeviceList();
	}

	/**
	 * Play mode from the last status report. 2 means random, which changes how previous and next
	 * pick a track.
	 */
	private int playmode = -1;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_play:
			if (mDevice != null) {
				// A grouped device that is not the group master refuses playback control and shows
				// a toast.
				if (mDevice.getGid() > 0 && !mDevice.isMasterDevice()) {
					ToastSNS.show(getActivity(),
							getString(R.string.sub_device_unmotify));
					return;
				}

				if (!ivPlay.isSelected()) {
					mDevice.cmdPlayMedia();
				} else {
					mDevice.cmdPauseMedia();
				}
				// The icon is flipped before the device confirms. The 1200 ms lock stops reports
				// from reverting it meanwhile, and the position poll is restarted after 100 ms to
				// pick up the new state.
				ivPlay.setSelected(ivPlay.isSelected() ? false : true);
				isLocked = true;
				myHandler.sendEmptyMessageDelayed(MESSAGE_REALSE_LOCK, 1200);
				myHandler.removeMessages(MESSAGE_GET_POSITION);
				myHandler.sendEmptyMessageDelayed(MESSAGE_GET_POSITION, 100);
			} else {
				ToastSNS.show(getActivity(), getResources().getString(R.string.device_offline));
			}
			break;
		case R.id.iv_pre:
			// 获取上一首数据
			if (total != 0) {
				if (mDevice.getGid() > 0 && !mDevice.isMasterDevice()) {
					ToastSNS.show(getActivity(),
							getString(R.string.sub_device_unmotify));
					return;
				}

				// Random mode picks any index from 0 to total-1 and may repeat the current track.
				if (playmode == 2) {
					if (random == null) {
						random = new Random();
					}
					index = random.nextInt(total);
					mDevice.cmdPlayByIndex(index);
					return;
				}
				// Wraps backwards: with total 5, index 0 becomes 4.
				if (index == 0) {
					index = total - 1;
				} else {
					index--;
				}

				mDevice.cmdPlayByIndex(index);

			} else {
				ToastSNS.show(getActivity(), getActivity().getString(
						R.string.play_list_is_null));
			}
			break;
		case R.id.iv_next:

			// 获取下一首数据
			if (total != 0) {
				if (mDevice.getGid() > 0 && !mDevice.isMasterDevice()) {
					ToastSNS.show(getActivity(),
							getString(R.string.sub_device_unmotify));
					return;
				}

				if (playmode == 2) {
					if (random == null) {
						random = new Random();
					}
					index = random.nextInt(total);
					mDevice.cmdPlayByIndex(index);
					return;
				}
				// Wraps forwards: with total 5, index 4 becomes 0.
				if (index == total - 1) {
					index = 0;
				} else {
					index++;
				}
				mDevice.cmdPlayByIndex(index);
			} else {
				ToastSNS.show(getActivity(), getActivity().getString(
						R.string.play_list_is_null));
			}
			break;
		case R.id.iv_playmode:
			// 更改播放模式，同时更改实际播放模式
			changePlaymode();
			break;
		case R.id.iv_songmenu:
			showSongMenu();
			// 显示歌曲列表窗口
			break;
		case R.id.iv_soundchanle:
			// 更改声道，通命令实际改变声道
			changeSoundChanle();
			break;
		// Both the sleeping icon and the full-screen overlay wake the device.
		case R.id.iv_sleeping:
		case R.id.v_hide:
			if (myHandler != null) {
				myHandler.sendEmptyMessage(MESSAGE_WAKE_UP);
			}
			break;
		// These buttons belong to the update dialog, which makes this fragment their click
		// listener in createDialogUpDate.
		case R.id.btn_up:
			myHandler.sendEmptyMessage(MESSAGE_REC_UPDATE_INFO);
			break;
		case R.id.btn_cancel:
			dialogUpDate.dismiss();
			break;
		}
	}

	/**
	 * The sleep overlay is hidden at once rather than on the next report, and the timer is queried
	 * again so the remaining time refreshes.
	 */
	private void weakUpDevice() {
		if (mDevice != null) {
			mDevice.cmdWakeUp();
			mDevice.cmdQueryTimer();
			rlSleeping.setVisibility(View.GONE);
			vHide.setVisibility(View.GONE);
		}
	}

	/**
	 * Cycles the mode 0 to 1, 1 to 2, and anything else to 0, toasting the new mode's name.
	 * mStatus.mode is not changed here; the status request that follows brings back a 104 report,
	 * which updates the mode and the icon.
	 */
	private void changePlaymode() {
		int mode = 0;
		String showStr = null;
		if (mStatus.mode == 0) {
			mode = 1;
			showStr = getString(R.string.all_loop);
		} else if (mStatus.mode == 1) {
			mode = 2;
			showStr = getString(R.string.all_random);
		} else {
			mode = 0;
			showStr = getString(R.string.single_loop);
		}

		if (mDevice != null) {
			LogUtils.d(SongBoxMainFragment.class, "set mode is :" + mStatus.mode);
			ToastSNS.show(getActivity(), showStr);
			mDevice.cmdSetPlayMode(mode);
			mDevice.cmdRequestStatus();
		} else {
			ToastSNS.show(getActivity(),
					getString(R.string.device_offline));
		}
	}

	/**
	 * Cycles the channel 0 (right) to 2 (left), 1 (both) to 0, and anything else to 1. Unlike the
	 * play mode, the new value is stored and the icon updated at once, without waiting for a 705
	 * report.
	 */
	private void changeSoundChanle() {
		int chanle = 0;

		String showStr = null;

		if (mStatus.soundChannle == 0) {
			chanle = 2;
			showStr = getString(R.string.left_channel);
		} else if (mStatus.soundChannle == 1) {
			chanle = 0;
			showStr = getString(R.string.right_channel);
		} else {
			chanle = 1;
			showStr = getString(R.string.double_channel);
		}

		if (mDevice != null) {
			ToastSNS.show(getActivity(), showStr);
			LogUtils.d(SongBoxMainFragment.class, "set mode is :" + chanle);
			mDevice.cmdChangeSoundChannel(chanle);
			mStatus.soundChannle = chanle;
			updateUI(-2, mStatus.soundChannle);
		} else {
			ToastSNS.show(getActivity(), getString(R.string.device_offline));
		}

	}

	// 显示列表数据
	private void showSongMenu() {
		// 从设备中获取歌曲列表数据
		if (mDevice != null) {
			mSongList = mDevice.getSongList();
		}

		songlistWindow = new SonglistWindow(getActivity(), this, mSongList);
		songlistWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(getActivity(), 1f);
			}
		});
		if (mSongList != null) {
			LogUtils.d(SongBoxMainFragment.class,
					"songlist is :" + mSongList.size());
		}
		backgroundAlpha(getActivity(), 0.5f);
		songlistWindow.showAtLocation(getActivity().getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	private void hideSongMenu() {
		if (songlistWindow != null) {
			songlistWindow.dismiss();
		}
	}

	/**
	 * Built on first use and reused. Confirm runs cmdRemove, and both buttons close the dialog.
	 */
	private void showUnbindDialog() {
		if (unbindDialog == null) {

			unbindDialog = new Dialog(getActivity(), R.style.draw_dialog);
			unbindDialog.setContentView(R.layout.unbind_dialog);
			TextView view = (TextView) unbindDialog.findViewById(R.id.tv_title);
			Button dbtnConfirm = (Button) unbindDialog
					.findViewById(R.id.btn_confirm);
			Button dbtncancel = (Button) unbindDialog
					.findViewById(R.id.btn_cancel);
			dbtnConfirm.setOnClickListener(dialogListener);
			dbtncancel.setOnClickListener(dialogListener);
		}
		unbindDialog.show();
	}

	/**
	 * Reloads the bound-device list and removes the first entry whose id equals the input id. If
	 * no entry matches, nothing is sent.
	 */
	private void cmdRemove() {
		int did = Integer.parseInt(showDevice);
		mMusicUserList.clear();
		IHTUserMng.getInstance().getUserDeviceList(mMusicUserList);
		for (MusicUserDevice dev : mMusicUserList) {
			if (dev.id == did) {
				tryRemoveMyDevice(dev.devid);
				break;
			}
		}
	}

	View.OnClickListener dialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_confirm) {
				cmdRemove();
			}
			unbindDialog.dismiss();
		}
	};

	/**
	 * The devid string is turned into the server's device ID through IHTUserMng before the remove
	 * call.
	 */
	private void tryRemoveMyDevice(String deviceMac) {
		Log.e("TAG", "解绑的MACdi地址:" + deviceMac);
		long did = IHTUserMng.getInstance().getUserDeviceID(deviceMac);
		startUserDeviceRemove(did);

	}

	private void startUserDeviceRemove(long deviceID) {
		IHTAPIUserDeviceRemove devRemove = new IHTAPIUserDeviceRemove(
				getActivity(), deviceID);
		// Success posts MESSAGE_DEVICE_UNPAIR_SUCCESS after one second. Failure posts
		// MESSAGE_DEVICE_UNPAIR_FAILED with the server message in obj. Both check for a null
		// handler, because the reply may arrive after onDestroyView.
		devRemove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					Log.e("TAG", "解绑成功啦");
					if (myHandler != null) {
						Message msg = new Message();
						msg.what = MESSAGE_DEVICE_UNPAIR_SUCCESS;
						myHandler.sendMessageDelayed(msg, 1000);
					}
				} else {
					Log.e("TAG", "解绑失败啦");
					if (myHandler != null) {
						Message msg = new Message();
						msg.what = MESSAGE_DEVICE_UNPAIR_FAILED;
						msg.obj = searcher.getMsgString();
						myHandler.sendMessage(msg);
					}
				}
			}
		});
		devRemove.startSearch();
	}

	/**
	 * cmdRemove starts the server-side unbind only when the reset dialog is confirmed, so
	 * cancelling the dialog leaves the device bound.
	 */
	private void doBoxFactory() {

		// Resolves the device through getFplayDevice rather than mDevice, so a device matched only
		// by lastUid can still be reset.
		FplayDevice device = getFplayDevice();

		if (device != null) {
			factoryReset(device);
		} else {
			ToastSNS.show(getActivity(), getResources().getString(R.string.device_offline));
		}

	}

	/**
	 * The dialog and its listeners are built on the first call only, so the device captured then
	 * is the one reset on every later confirm. Confirm unbinds on the server, sends the reset,
	 * sets the device uid to -1, and after 3 s posts MESSAGE_DELAY_ENTER to leave this screen.
	 */
	private void factoryReset(final FplayDevice device) {

		if (resetDialog == null) {
			resetDialog = new Dialog(getActivity(), R.style.draw_dialog);
			resetDialog.setContentView(R.layout.dialog_reset);
			Button btnResetConfirm = (Button) resetDialog
					.findViewById(R.id.btn_confirm);
			Button btnResetCancel = (Button) resetDialog
					.findViewById(R.id.btn_cancel);
			btnResetCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetDialog.dismiss();
				}
			});
			btnResetConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (device != null) {
						cmdRemove();
						device.cmdFactoryReset();
						device.setUid(-1);
					}
					resetDialog.dismiss();
					if (myHandler != null) {
						Message msg = new Message();
						msg.what = MESSAGE_DELAY_ENTER;
						ToastSNS.show(getContext(), R.string.waiting);
						myHandler.sendMessageDelayed(msg, 3000);
					}
				}
			});
		}
		resetDialog.show();
	}

	/**
	 * Starts a device-list refresh with no listener, so its result is only seen through
	 * IHTUserMng.
	 */
	protected void updateUserInfo() {
		IHTAPIUserDeviceGet get = new IHTAPIUserDeviceGet(getActivity());
		get.startSearch();
	}

	/**
	 * Called by the vertical volume bar for each change. Each value is sent to the device, and
	 * reports are locked for 1200 ms. Queued 102 and 104 reports are dropped so they cannot move
	 * the bar back, and a position request is posted for 100 ms later.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress) {
		int seekValue = progress;
		if (mDevice != null) {
			Log.d(TAG, "mDevice Name" + mDevice.getName());
			mDevice.cmdSetVolume(seekValue);
			isLocked = true;
			myHandler.sendEmptyMessageDelayed(MESSAGE_REALSE_LOCK, 1200);
			myHandler.removeMessages(102);
			myHandler.removeMessages(104);
			myHandler.sendEmptyMessageDelayed(MESSAGE_GET_POSITION, 100);
		} else {
			ToastSNS.show(getActivity(), R.string.device_offline);
		}
	}

	/**
	 * A non-negative ID from IHTUserMng means the devid is bound to the current user.
	 */
	private boolean hasPairedMyself(String devMac) {
		return IHTUserMng.getInstance().getUserDeviceID(devMac) >= 0;
	}

	/**
	 * Only runs for an active user. A successful refresh posts MSG_UPDATE_DEVICE after 100 ms;
	 * removing any pending copy first means bursts of replies collapse into one message.
	 */
	private void updateUserDeviceList() {
		if (IHTUserMng.getInstance().isActiveUser()) {
			IHTAPIUserDeviceGet deviceGet = new IHTAPIUserDeviceGet(
					getActivity());
			deviceGet.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

				@Override
				public void onIHTCallBegin(IHTAPIBase searcher) {

				}

				@Override
				public void onIHTCallEnd(IHTAPIBase searcher) {

					if (myHandler != null) {
						if (searcher.isSuccess()) {
							myHandler.removeMessages(MSG_UPDATE_DEVICE);
							myHandler.sendEmptyMessageDelayed(
									MSG_UPDATE_DEVICE, 100);
						}
					}

				}
			});

			deviceGet.startSearch();
		}
	}

	private void createDialogCheck() {
		dialogCheck = new Dialog(getActivity(), R.style.draw_dialog);
		dialogCheck.setContentView(R.layout.dialog_up_date_check);
	}

	/**
	 * Dialog holding the firmware progress bar, built once by showUpdatingDialog.
	 */
	private Dialog mUpdateDialog;

	/**
	 * Bound to mPort by the listener thread and closed in onDestroyView, which also unblocks a
	 * pending receive.
	 */
	private DatagramSocket mUpdateSocket;

	private NumberProgressBar mProgress;

	private TextView tvUpdateTitle;

	/**
	 * UDP port taken from the device's 602 reply.
	 */
	private int mPort;

	private TextView tvErrMsg;

	private Thread tUpdateMsg;

	/**
	 * Loop flag for the listener thread. It is cleared when the socket cannot be bound and in
	 * onDestroyView.
	 */
	private boolean isRun;

	/**
	 * Built once and reused. Touching outside does not close it, so it stays until a result dialog
	 * replaces it.
	 */
	private void showUpdatingDialog() {
		if (mUpdateDialog == null) {
			mUpdateDialog = new Dialog(getActivity(), R.style.draw_dialog);
			mUpdateDialog.setContentView(R.layout.update_firmware_dialog);
			tvUpdateTitle = (TextView) mUpdateDialog
					.findViewById(R.id.tv_title);
			mProgress = (NumberProgressBar) mUpdateDialog
					.findViewById(R.id.numberbar);
			mUpdateDialog.setCanceledOnTouchOutside(false);
		}

		mUpdateDialog.show();
	}

	private void hideUpdatingDialog() {
		if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
			mUpdateDialog.dismiss();
		}
	}

	private void hideUpdateConfirmDialog() {
		if (dialogCheck != null) {
			dialogCheck.dismiss();
		}
	}

	/**
	 * A new dialog is built on each call, unlike the other dialogs here.
	 */
	protected void showNoNeedUpdateDialog() {
		final Dialog mNoNeedDialog = new Dialog(getActivity(),
				R.style.draw_dialog);
		mNoNeedDialog.setContentView(R.layout.dialog_no_need_update);
		TextView btnConfirm = (TextView) mNoNeedDialog
				.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNoNeedDialog.dismiss();
			}
		});
		mNoNeedDialog.show();
	}

	/**
	 * Gets the stage in type and the number in position, both parsed from a UDP message. Unknown
	 * stages are ignored.
	 */
	protected void handlerUpdateMsg(int type, int position) {

		switch (type) {
		case TYPE_DNLD:
			updateProgress(type, position);
			Log.d(TAG, "TYPE_DNLD");
			break;
		case TYPE_UPDATING:
			updateProgress(type, position);
			Log.d(TAG, "TYPE_UPDATING");
			break;
		case TYPE_DNLD_FAILED:
			showResultDialog(getString(R.string.ERROR_DOWNLOADING_FIRMWARE_FAILED));
			Log.d(TAG, "TYPE_DNLD_FAILED");
			break;
		case TYPE_UPDATE_FAILED:
			showResultDialog(getString(R.string.ERROR_UPDATE_FAILED));
			Log.d(TAG, "TYPE_UPDATE_FAILED");
			break;
		case TYPE_CRC_FAILED:
			showResultDialog(getString(R.string.ERROR_FIRMWARE_CHECK_FAILED));
			Log.d(TAG, "TYPE_CRC_FAILED");
			break;
		case TYPE_UPDATE_SUCCESS:
			showResultDialog(getString(R.string.DONE_UPDATE_SUCCESS_JUST_INJOY));
			Log.d(TAG, "TYPE_UPDATE_SUCCESS");
			break;
		}

	}

	private Dialog mErrDialog;

	/**
	 * Closes the progress dialog first. A single result dialog is reused, and it is re-shown so
	 * the new message appears even if it was already open.
	 */
	private void showResultDialog(String errMsg) {
		hideUpdatingDialog();

		if (mErrDialog == null) {
			mErrDialog = new Dialog(getActivity(), R.style.draw_dialog);
			mErrDialog.setContentView(R.layout.dialog_update_error);
			TextView view = (TextView) mErrDialog.findViewById(R.id.tv_title);
			tvErrMsg = (TextView) mErrDialog.findViewById(R.id.tv_msg);
			Button btnConfirm = (Button) mErrDialog
					.findViewById(R.id.btn_confirm);

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mErrDialog.dismiss();
				}
			});
		}

		tvErrMsg.setText(errMsg);
		if (mErrDialog.isShowing()) {
			mErrDialog.dismiss();
		}
		mErrDialog.show();
	}

	/**
	 * Does nothing until the progress dialog exists. Examples: (1, 40) shows "downloading" at 40;
	 * (1, 100) switches to the waiting title and resets the bar to 0 for the install stage; (2,
	 * 40) shows "updating" at 40.
	 */
	private void updateProgress(int type, int position) {
		int pos = position;
		if (mUpdateDialog != null) {
			if (type == TYPE_DNLD) {
				if (pos == 100) {
					tvUpdateTitle.setText(R.string.tips_waiting_updating);
					pos = 0;
				} else {
					tvUpdateTitle.setText(R.string.tips_firmware_downloading);
				}
			}

			if (type == TYPE_UPDATING) {
				tvUpdateTitle.setText(R.string.tips_updating);
			}

			mProgress.setProgress(pos);

		}
	}

	/**
	 * Set by a successful hardware update check and sent with cmdUpdateFirmware.
	 */
	private String mUpdateURL;

	/**
	 * mInfoBean must already be set. Success stores the download URL and posts
	 * MESSAGE_START_UPDATE with arg1 0, which shows the update dialog. Any failure posts arg1 -1,
	 * which shows the no-update dialog.
	 */
	private void checkForFirmwareUpdate() {
		Log.d(TAG, "devid :" + mInfoBean.devid + "sversion "
				+ mInfoBean.configs.sversion + "mversion "
				+ mInfoBean.configs.hversion);
		IHTAPIHardwareUpdate check = new IHTAPIHardwareUpdate(getActivity(),
				mInfoBean.devid, mInfoBean.configs.sversion,
				mInfoBean.configs.hversion);
		check.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				IHTAPIHardwareUpdate hardwareUpdate = (IHTAPIHardwareUpdate) searcher;
				Message msg = new Message();
				if (searcher.isSuccess()) {
					mUpdateURL = hardwareUpdate.getUpdateUrl();

					Log.d(TAG, "mUpdateUrl is " + mUpdateURL);
					msg.what = MESSAGE_START_UPDATE;
					msg.arg1 = 0;
					if (myHandler != null) {
						myHandler.sendMessage(msg);
					}
				} else {
					if (myHandler != null) {
						Log.d(TAG, "request failed");
						msg.what = MESSAGE_START_UPDATE;
						msg.arg1 = -1;
						myHandler.sendMessage(msg);
					}
				}

			}
		});
		check.startSearch();
		Log.d(TAG, "checkForFirmwareUpdate");
	}

	/**
	 * Shows the checking dialog and starts the value query. A 5 s timeout closes the dialog unless
	 * the query replies first, in which case the callback removes the timeout and the check
	 * continues.
	 */
	private void showUpdateConfirmDialog() {
		if (dialogCheck == null) {
			createDialogCheck();
		}

		dialogCheck.show();
		getCurFirmwareMsg();
		myHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_FOR_UPDATE_TIMEOUT,
				1000 * 5);
	}

	/**
	 * The thread is created only once per view. isRun is set on every call, but a later port is
	 * not rebound. Messages starting with "hitinga" are split on '$'. Block 1 must equal, ignoring
	 * case, the devid of the user device with this id; block 3 is the stage and block 4 is the
	 * number before '%'. For example "hitinga$AB12$x$1$45%" posts stage 1 with value 45.
	 */
	private void initUpdateMsgThread() {
		isRun = true;
		if (tUpdateMsg == null) {
			tUpdateMsg = new Thread(new Runnable() {

				@Override
				public void run() {
					createUdpConn();
					while (isRun) {
						byte[] buffer = new byte[256];
						DatagramPacket packet = new DatagramPacket(buffer, 256);

						try {
							// Blocks until a datagram arrives. Closing the socket in onDestroyView
							// ends the wait with an IOException, and the loop then sees isRun
							// false.
							mUpdateSocket.receive(packet);
							if (packet.getLength() > 0) {
								String msg = new String(buffer, 0,
										packet.getLength());
								Log.d(TAG, "receive update msg" + msg);
								if (msg.startsWith("hitinga")) {
									// 解析该字符串
									// hitinga$devid$...$type$value%

									String[] blocks = msg.split("\\$");
									for (String s : blocks) {
										Log.d(TAG, "split :" + s);
									}
									if (blocks.length >= 5) {
										int did = Integer.parseInt(showDevice);
										for (MusicUserDevice dev : mMusicUserList) {
											if (dev.id == did) {
												if (blocks[1]
														.equalsIgnoreCase(dev.devid)) {
													Message msgMessage = new Message();
													int i = 0;
													while (i < blocks[4]
															.length()) {
														// Scans up to the first '%'. Without one, the whole
														// block is parsed as the number.
														if (blocks[4].charAt(i) != '%') {
															i++;
															continue;
														}
														break;
													}
													msgMessage.arg2 = Integer
															.parseInt(blocks[4]
																	.substring(
																			0,
																			i));
													msgMessage.what = MESSAGE_UPDATE_MSG;
													msgMessage.arg1 = Integer
															.parseInt(blocks[3]);
													myHandler
															.sendMessage(msgMessage);
												}
												break;
											}
										}
									}

								}
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});

			tUpdateMsg.start();

		}
	}

	/**
	 * Reads mPort, so MESSAGE_CREATE_UDP stores the port before starting the thread. If binding
	 * fails, isRun is cleared and the receive loop never runs.
	 */
	protected void createUdpConn() {
		try {
			Log.d(TAG, "startCreateConn");
			mUpdateSocket = new DatagramSocket(mPort);
			if (mUpdateSocket == null) {
				Log.d(TAG, "mUpdateSocket is null");
			} else {
				Log.d(TAG, "mUpdateSocket created");
			}

		} catch (SocketException e) {
			e.printStackTrace();
			isRun = false;
		}
	}

	/**
	 * First matches the user device entry with this id against live devices by devid, ignoring
	 * case. If none match, it returns the first live device whose uid equals lastUid. It returns
	 * null when showDevice is null or nothing matches.
	 */
	private FplayDevice getFplayDevice() {
		if (showDevice != null) {
			int did = Integer.parseInt(showDevice);
			List<MusicUserDevice> list = new ArrayList<>();
			List<FplayDevice> devices = FplayDeviceMng.getInstance()
					.getDevicesList();
			for (MusicUserDevice dev : mMusicUserList) {
				if (dev.id == did) {
					for (FplayDevice device : devices) {
						if (device.getDevid().equalsIgnoreCase(dev.devid)) {
							return device;
						}
					}
				}
			}
			for (FplayDevice device : devices) {
				if (device.getUid() == lastUid) {
					return device;
				}
			}
		}
		return null;
	}

	/**
	 * Builds mInfoBean from the query response and the input id, using "0" when there is no input.
	 * It then cancels the check timeout and posts MESSAGE_CHECK_FOR_UPDATE_STATUS.
	 */
	private void getCurFirmwareMsg() {

		IHTAPISongBoxValue query = new IHTAPISongBoxValue(getActivity(),
				ApiUtils.getSongBoxValueApi(), null);

		query.setOnCallBackListener(new IHTAPISongBoxValue.OnCallBack() {
			@Override
			public void getSongBoxValue(String value) {
				String inputId = (String) getInputData() == null ? "0" : (String) getInputData();
				mInfoBean = new DeviceBean(value, Integer.parseInt(inputId));
				Log.d(TAG, "value is " + value);
				if (myHandler != null) {
					myHandler.removeMessages(MESSAGE_CHECK_FOR_UPDATE_TIMEOUT);
					myHandler.sendEmptyMessage(MESSAGE_CHECK_FOR_UPDATE_STATUS);
				}
			}
		});
		query.startSearch();
	}

	/**
	 * Both buttons are routed to onClick: btn_up starts the update and btn_cancel closes this
	 * dialog.
	 */
	private void createDialogUpDate() {
		dialogUpDate = new Dialog(getActivity(), R.style.draw_dialog);
		dialogUpDate.setContentView(R.layout.dialog_up_date);
		Button btnUpDateConfirm = (Button) dialogUpDate
				.findViewById(R.id.btn_up);
		Button btnUpDateCancel = (Button) dialogUpDate
				.findViewById(R.id.btn_cancel);
		btnUpDateConfirm.setOnClickListener(this);
		btnUpDateCancel.setOnClickListener(this);
	}

	/**
	 * Logs in again with the stored email and password, and reports the outcome to myHandler as
	 * login OK or login error.
	 */
	private void startLogin() {
		String lastLoginEmail = IHTPreferencesUser.getInstance().getUserEmail();
		String lastLoginPassword = IHTPreferencesUser.getInstance()
				.getLastUserPassword();

		IHTAPIUserLogin userLogin = new IHTAPIUserLogin(getActivity(), null,
				lastLoginEmail, null, lastLoginPassword);
		Log.d(TAG, "startLogin---->");
		userLogin.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					myHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGINOK);
				} else {
					myHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGINERR);
				}
			}
		});
		userLogin.startSearch();
	}

	/**
	 * Moves each device message onto myHandler by its action code so the views are changed on the
	 * handler's thread. Position (102) and status (104) reports are dropped while isLocked is set.
	 * 202, 614 and 705 are always forwarded. 602 cancels the update timeout and passes the UDP
	 * port on, and other actions are ignored.
	 */
	@Override
	public void onFplayDeviceMsg(String msg, long fromdid) {
		try {
			JSONObject object = new JSONObject(msg);
			int action = object.optInt("action");

			switch (action) {
			case 102:
				if (!isLocked) {
					Message m2 = myHandler.obtainMessage();
					m2.what = action;
					m2.obj = msg;
					myHandler.sendMessage(m2);

				}
				break;
			case 104:
				if (!isLocked) {
					Message message = myHandler.obtainMessage();
					message.what = action;
					message.obj = msg;
					myHandler.sendMessage(message);
				}
				break;
			case 202:
				Message m = myHandler.obtainMessage();
				m.what = action;
				m.obj = msg;
				myHandler.sendMessage(m);
				break;
			case 602:
				myHandler.removeMessages(MESSAGE_UPDATE_TIMEOUT);
				int port = object.optInt("port");

				Message msg1 = new Message();
				msg1.what = MESSAGE_CREATE_UDP;
				msg1.arg1 = port;
				myHandler.sendMessage(msg1);

				break;
			case 614:
				Message m3 = myHandler.obtainMessage();
				m3.what = action;
				m3.obj = msg;
				myHandler.sendMessage(m3);
				break;
			case 705:
				LogUtils.i(SongBoxMainFragment.class, "track " + msg);

				Message m4 = myHandler.obtainMessage();
				m4.what = action;
				m4.obj = msg;
				myHandler.sendMessage(m4);

				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only a removal (badd false) of the device shown here matters. It shows the offline text, but
	 * mDevice stays set.
	 */
	@Override
	public void OnFplayDeviceUpdate(long did, ConnectionType conntype,
			boolean badd, FplayDevice device) {
		if (myHandler != null) {
			if (!badd) {
				if (mDevice != null) {
					if (mDevice.getDid() == did) {
						myHandler.sendEmptyMessage(MESSAGE_UPDATE_DEVICE);
					}
				}

			}
		}
	}

	/**
	 * Feature items are dispatched by name, ignoring case, and most open a sub-screen with the
	 * device id string. SDcard opens only if the manager still has the device, and a non-numeric
	 * id also shows the offline toast. Unbind is refused for friend devices. Channel passes the id
	 * in a map under the key "show_device".
	 */
	@Override
	public void onItemClick(String name) {
		if ("Attribute".equalsIgnoreCase(name)) {
			getContext().pushFragmentToBackStack(AttributeFragment.class,
					showDevice);
		} else if ("SDcard".equalsIgnoreCase(name)) {
			try {

				long did = Long.valueOf(showDevice);
				FplayDevice device = FplayDeviceMng.getInstance().GetDeviceByID(
						did);

				if (device != null) {
					getContext().pushFragmentToBackStack(SDCardFragment.class,
							showDevice);
				} else {
					ToastSNS.show(getContext(), R.string.device_offline);
				}
			} catch (Exception e) {
				ToastSNS.show(getContext(), R.string.device_offline);
			}
		} else if ("Upgrade".equalsIgnoreCase(name)) {
			if (dialogUpDate != null) {
				dialogUpDate.dismiss();
			}
			if (showDevice == null) {
				ToastSNS.show(getActivity(),
						getResources().getString(R.string.device_offline));
			} else {
				myHandler.sendEmptyMessage(MESSAGE_CHECK_FOR_UPDATE);
			}
		} else if ("TIMER".equalsIgnoreCase(name)) {
			getContext().pushFragmentToBackStack(TimerAddFragment.class,
					showDevice);
		} else if ("CLOCK".equalsIgnoreCase(name)) {
			getContext().pushFragmentToBackStack(ClockFragment.class,
					showDevice);
		} else if ("Unbind".equalsIgnoreCase(name)) {
			if (showDevice != null) {
				if (IHTUserMng.getInstance().isFriendDevice(showDevice)) {
					ToastSNS.show(getActivity(),
							getString(R.string.can_not_unbind));
				} else {
					showUnbindDialog();
				}
			} else {
				ToastSNS.show(getActivity(),
						getResources().getString(R.string.device_offline));
			}

		} else if ("Restire factory settings".equalsIgnoreCase(name)) {
			doBoxFactory();
		} else if ("Light".equalsIgnoreCase(name)) {

			getContext().pushFragmentToBackStack(LightFragment.class,
					showDevice);
		} else if ("Channel".equalsIgnoreCase(name)) {
			Map<String, String> map = new TreeMap<>();
			map.put("show_device", getInputData() + "");

			getContext().pushFragmentToBackStack(ChannelFragment.class, map);
		}
	}

	/**
	 * Adds the key step to the last known volume and clamps it to 0..100; for example 95 + 10
	 * gives 100 and 3 - 5 gives 0. The lock timer is restarted on each press, so holding the key
	 * keeps reports suppressed.
	 */
	@Override
	public void onPhoneVolumeChange(int volume) {
		if (mStatus != null) {
			int devVolume = Math.max(mStatus.volume + volume, 0);
			mStatus.volume = Math.min(100, devVolume);
			isLocked = true;

			if (myHandler != null) {

				Message msg = myHandler.obtainMessage();
				msg.what = MESSAGE_UPDATE_VOLUME;
				msg.arg1 = mStatus.volume;
				myHandler.sendMessage(msg);
				myHandler.removeMessages(MESSAGE_REALSE_LOCK);
				myHandler.sendEmptyMessageDelayed(MESSAGE_REALSE_LOCK, 1200);
			}
		}
	}

	/**
	 * The list position is sent as the device track index, then the song window closes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mDevice != null) {
			mDevice.cmdPlayByIndex(position);
		}
		hideSongMenu();
	}

	private BoxStatus mStatus;

	/**
	 * Created with the field initializers, so it uses the looper of the thread constructing the
	 * fragment. onDestroyView clears and nulls it, and the asynchronous callbacks check for null
	 * before posting.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_REALSE_LOCK:
				isLocked = false;
				break;
			// Requests the position every second. Removing any pending copy first keeps a single
			// loop when several callers start it, and the loop stops once mDevice is null.
			case MESSAGE_GET_POSITION:
				if (mDevice != null) {
					myHandler.removeMessages(MESSAGE_GET_POSITION);
					myHandler.sendEmptyMessageDelayed(MESSAGE_GET_POSITION,
							1000);
					mDevice.cmdRequestPosition();
				}
				break;
			// Position report. Playing is worked out from the status string stored by the last 104
			// report, because this report's status is not read. Type 1 makes setSongBoxStatus
			// update the timeline, and DLNA or AirPlay playback shows the third-party label.
			case 102:
				try {
					if (mStatus != null) {
						JSONObject json = new JSONObject((String) msg.obj);
						index = json.optInt("idx");
						total = json.optInt("total");
						mStatus.volume = json.optInt("volume");
						mStatus.duration = json.optInt("duration");
						mStatus.position = json.optInt("position");
						mStatus.isPlaying = !"paused".equals(mStatus.status)
								&& !"stop".equals(mStatus.status);
						mStatus.type = TYPE_SDCARD;
						if (mStatus.status != null
								&& (mStatus.status.equals("dlna") || mStatus.status
										.equals("airplay"))) {
							mStatus.song = getString(R.string.third_party_song);
							mStatus.singer = "";
						}
						setSongBoxStatus(mStatus);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 104:
				try {
					if (mStatus != null) {
						JSONObject jsonObj = new JSONObject((String) msg.obj);
						mStatus.singer = jsonObj.optString("singer");

						mStatus.song = jsonObj.optString("song");
						mStatus.volume = jsonObj.optInt("volume");
						mStatus.channel = jsonObj.optInt("channel");
						String status = jsonObj.optString("status");
						playmode = jsonObj.optInt("playmode");
						mStatus.mode = playmode;
						mStatus.status = status;

						int battery = jsonObj.optInt("battery");

						// The battery views change only when the level differs from the bar.
						// Examples: 75 gives green, 35 yellow, 20 red, and 150 or -1 gives 0% in
						// red.
						if (pbBattery.getProgress() != battery) {

							if (battery <= 100 && battery >= 0) {
								pbBattery.setProgress(battery);
								tvBattery.setText(battery + "%");
								if (battery > 50) {
									pbBattery
											.setProgressDrawable(greenDrawable);
								} else if (battery > 20) {
									pbBattery
											.setProgressDrawable(yellowDrawable);
								} else {
									pbBattery.setProgressDrawable(redDrawable);
								}

							} else {
								pbBattery.setProgress(0);
								tvBattery.setText("0%");
								pbBattery.setProgressDrawable(redDrawable);
							}

						}

						mStatus.isPlaying = true;

						if ("paused".equals(status) || "stop".equals(status)) {
							mStatus.isPlaying = false;
						}
						// Type 2 makes setSongBoxStatus show song and singer text instead of the
						// timeline.
						mStatus.type = 2;
						setSongBoxStatus(mStatus);

						// "alarm" starts the clock tick and shows the clock. "standby" shows the
						// sleeping overlay. AirPlay or DLNA show the third-party label. Any other
						// status stops the tick and hides the clock.
						if ("alarm".equalsIgnoreCase(status)) {
							myHandler.sendEmptyMessage(MESSAGE_TIME);
							rlClock.setVisibility(View.VISIBLE);
						} else if ("standby".equalsIgnoreCase(status)) {
							rlClock.setVisibility(View.GONE);
							rlSleeping.setVisibility(View.VISIBLE);
							vHide.setVisibility(View.VISIBLE);
						} else if ("airplay".equals(status) || "dlna".equals(status)) {
							String name = getResources().getString(
									R.string.third_party_song);
							tvSong.setText(name);
							tvSinger.setText("");
						} else {
							myHandler.removeMessages(MESSAGE_TIME);
							rlClock.setVisibility(View.GONE);

						}

						long songid = jsonObj.optLong("songid");

						// The channel argument is -2, so only the play-mode icon changes.
						updateUI(playmode, -2);
						setMusicBackground(songid, mStatus.song);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 202:
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					index = jsonObject.optInt("idx");
					total = jsonObject.optInt("total");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Timer report, of which only the first entry is used. An empty list stops the sleep
			// poll and sends -1 to the adapter. Missing keys raise JSONException, which leaves the
			// views unchanged.
			case 614:
				try {
					boolean isOn = true;
					int timeleft = 0;
					JSONObject json = new JSONObject((String) msg.obj);
					LogUtils.d(SongBoxMainFragment.class, "timer is :" + json.toString());
					JSONArray array = json.getJSONArray("times");
					// 只取第一个定时
					if (array.length() > 0) {
						JSONObject obj = array.getJSONObject(0);
						isOn = obj.getInt("on") == 1 ? true : false;
						timeleft = obj.getInt("lefttime");
						Log.d(TAG, "get Timer");
					}
					
					if(array.length()==0){
						removeMessages(MESSAGE_QUERY_SLEEPY);
						adapter.updateTimeRemain(-1);
						LogUtils.d(SongBoxMainFragment.class,"remove query");
						// This break leaves the switch from inside the try block, skipping
						// updateSleepUI.
						break;
					}
					LogUtils.d(SongBoxMainFragment.class,"leftTime :"+timeleft + " isOn:"+isOn);

					updateSleepUI(timeleft, isOn);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Calendar.MONTH is 0-based, so month1 runs from 1 to 12 and the month array is
			// indexed from 1. DAY_OF_WEEK runs from 1 (Sunday) to 7, so weekday 0 is Sunday. When
			// LanguageUtils.isZh returns 0 the date uses the 年/月/日 form.
			case MESSAGE_TIME:
				if (sdf == null) {
					sdf = new SimpleDateFormat("HH:mm");
				}

				if (month == null) {
					month = getResources().getStringArray(R.array.month);
				}

				if (week == null) {
					week = getResources().getStringArray(R.array.work_day);
				}

				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month1 = c.get(Calendar.MONTH) + 1;
				int day = c.get(Calendar.DAY_OF_MONTH);

				int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;

				if (weekday < 0 || weekday > 6) {
					weekday = 0;
				}

				if (LanguageUtils.isZh(getContext()) == 0) {
					LogUtils.i(SongBoxMainFragment.class, "week ==== " + weekday);
					tvClockDate.setText(year + "年" + month1 + "月" + day + "日"
							+ "," + week[weekday]);
				} else {
					tvClockDate.setText(month[month1] + " " + day + ", "
							+ year + " " + week[weekday]);
				}

				long now = System.currentTimeMillis();
				String date = sdf.format(new Date(now));

				tvClockTime.setText(date);

				// Repeats every second until a non-alarm status report removes it.
				sendEmptyMessageDelayed(MESSAGE_TIME, 1000);
				break;
			// Maps the device's channel letters to icon indexes: L to 2, LR to 1, R to 0. Other
			// values keep the previous channel.
			case 705:
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					String soundchannel = json.optString("soundchannel");

					if ("L".equalsIgnoreCase(soundchannel)) {
						mStatus.soundChannle = 2;
					} else if ("LR".equalsIgnoreCase(soundchannel)) {
						mStatus.soundChannle = 1;
					} else if ("R".equalsIgnoreCase(soundchannel)) {
						mStatus.soundChannle = 0;
					}
					updateUI(-2, mStatus.soundChannle);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			// After a fresh login, the server-side unbind is started for the bound device with
			// this id.
			case MESSAGE_STARTUP_LOGINOK:
				int loginDid = Integer.parseInt(showDevice);
				for (MusicUserDevice dev : mMusicUserList) {
					if (dev.id == loginDid) {
						startUserDeviceRemove(IHTUserMng.getInstance()
								.getUserDeviceID(dev.devid));
						break;
					}
				}
				break;
			case MESSSAGE_SET_OFFLINE:
				String currentWifi = FplayDeviceMng.getInstance().getConnectedWifiMacAddress(getActivity());
				if (mDevice != null
						&& mDevice.getDevid().equals(currentWifi)
						&& (list == null || list.size() == 0)) {
					rlTips.setVisibility(View.VISIBLE);
					tvTips.setText(R.string.direct_no_net_not_avilable);
				}
				
				break;
			// Leaves the screen after an unbind or reset. showDevice is cleared, the server device
			// list refreshed, the toast chosen by MySpeakerFragment.isRemote, and that flag reset
			// before going back.
			case MESSAGE_DELAY_ENTER:
				showDevice = null;
				updateUserInfo();
				if (!MySpeakerFragment.isRemote) {
					ToastSNS.show(getActivity(), R.string.Box_unbind_success);
				} else {
					ToastSNS.show(getActivity(), R.string.Box_unbind_success_re);
				}
				MySpeakerFragment.isRemote = false;
				tvSinger.setText(R.string.BOX_UNBINDED);
				getContext().onBackPressed();
				break;
			case MESSAGE_QUERY_SLEEPY:
				querySleepState();
				break;
			case MESSAGE_WAKE_UP:
				weakUpDevice();
				break;
			// Only posted by initData after mDevice has been set.
			case MESSAGE_GET_STATUS:
				mDevice.cmdRequestStatus();
				mDevice.cmdTrackShow();
				break;
			// Asks the matching live device to update. isShouldRestart is 1 when that device has
			// no fn connection and is passed in arg1 to MESSAGE_DELAY_ENTER, which leaves the
			// screen one second later.
			case MESSAGE_DEVICE_UNPAIR_SUCCESS:
				int isShouldRestart = 0;
				if (showDevice != null) {
					int did = Integer.parseInt(showDevice);
					List<FplayDevice> devices = FplayDeviceMng.getInstance()
							.getDevicesList();
					for (FplayDevice d : devices) {
						if (did == d.getDid()) {

							if (d.getFnconnection() == null) {
								isShouldRestart = 1;
							}

							d.cmdUpdate();
							break;
						}

					}
				}

				Message m = myHandler.obtainMessage();
				m.arg1 = isShouldRestart;
				m.what = MESSAGE_DELAY_ENTER;
				MySpeakerFragment.devUpdating = false;

				ToastSNS.show(getContext(), R.string.waiting);
				sendMessageDelayed(m, 1000);
				break;
			case MESSAGE_DEVICE_UNPAIR_FAILED:
				ToastSNS.show(getActivity(), R.string.BOX_UNBIND_FAILED);
				updateUserDeviceList();
				break;

			// arg1 indexes mMusicUserList, and a negative value skips the unbind.
			case MESSAGE_START_UNBIND:

				if (msg.arg1 >= 0) {
					tryRemoveMyDevice(mMusicUserList.get(msg.arg1).devid);
				}

				break;
			case MSG_UPDATE_DEVICE:
				if (mDevice != null) {

				}
				break;
			case MESSAGE_UPDATE_DEVICE:
				tvSinger.setText(getActivity().getString(
						R.string.device_offline));
				break;
			// Firmware flow: confirm dialog and value query, then MESSAGE_CHECK_FOR_UPDATE_STATUS
			// runs the server check. MESSAGE_START_UPDATE then shows the update dialog, whose
			// btn_up posts MESSAGE_REC_UPDATE_INFO. That sends the command and waits for the
			// device's 602 reply, which leads to MESSAGE_CREATE_UDP.
			case MESSAGE_CHECK_FOR_UPDATE:
				showUpdateConfirmDialog();
				break;
			case MESSAGE_CHECK_FOR_UPDATE_STATUS:
				hideUpdateConfirmDialog();
				checkForFirmwareUpdate();
				break;
			case MESSAGE_START_UPDATE:
				if (msg.arg1 == 0) {
					if (dialogUpDate == null) {
						createDialogUpDate();
					}
					dialogUpDate.show();
				} else {

					showNoNeedUpdateDialog();

				}
				break;
			case MESSAGE_REC_UPDATE_INFO:

				// Registers as the listener on the resolved device, which may not be mDevice, so
				// its 602 reply reaches onFplayDeviceMsg. Without that reply within 3.5 s, a
				// timeout toast appears.
				FplayDevice device = getFplayDevice();

				if (device != null) {
					device.registerMsgListener(SongBoxMainFragment.this);
					device.cmdUpdateFirmware(mUpdateURL);
					ToastSNS.show(getActivity(),
							getActivity().getString(R.string.request_update));
					if (dialogUpDate != null) {
						dialogUpDate.dismiss();
					}
					myHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_TIMEOUT,
							3500);

				} else {
					ToastSNS.show(getActivity(), "");
				}
				break;
			case MESSAGE_UPDATE_MSG:
				handlerUpdateMsg(msg.arg1, msg.arg2);
				break;
			// Stores the port before starting the thread, because createUdpConn binds to mPort.
			case MESSAGE_CREATE_UDP:

				mPort = msg.arg1;
				initUpdateMsgThread();
				showUpdatingDialog();
				break;
			case MESSAGE_UPDATE_TIMEOUT:
				ToastSNS.show(getActivity(), R.string.request_timeout);
				break;

			case MESSAGE_CHECK_FOR_UPDATE_TIMEOUT:
				hideUpdateConfirmDialog();
				break;

			// Moves the bar and sends the clamped volume to the device on the handler thread.
			case MESSAGE_UPDATE_VOLUME:
				sbVolume.setProgress(msg.arg1);
				if (mDevice != null) {
					mDevice.cmdSetVolume(msg.arg1);
				}
				break;
			}
		}
	};

	/**
	 * Uid from shared preferences, the fallback match in getFplayDevice.
	 */
	private long lastUid;
	/**
	 * The device id string from the input data. It is null after an unbind or reset, which makes
	 * getFplayDevice return null.
	 */
	private String showDevice;
	private List<MusicUserDevice> mMusicUserList;

	/**
	 * Does nothing while locked. Type 2 sets song and singer, falling back to placeholders for
	 * null or the text "null". Other types set the timeline, e.g. duration 185 shows "3:05".
	 * Volume and play state are set in both cases.
	 */
	private void setSongBoxStatus(BoxStatus status) {
		if (isLocked) {
			Log.d(TAG, "lock return");
		} else {
			if (status.type == 2) {
				tvSong.setText(status.song != null && !status.song.equals("null") ? status.song
						: getActivity().getResources().getString(R.string.none_song));
				tvSinger.setText(status.singer != null && !status.singer.equals("null") ? status.singer
						: getActivity().getResources().getString(R.string.none_song_info));
			} else {
				sbPoistion.setMax(status.duration);
				sbPoistion.setProgress(status.position);
				int dm = status.duration / 60;
				int ds = status.duration % 60;
				tvDuration.setText(dm + ":" + (ds < 10 ? "0" + ds : ds));
			}
			sbVolume.setProgress(status.volume);
			sbVolume.invalidate();
			ivPlay.setSelected(status.isPlaying);
		}
	}

	/**
	 * Keeps the value for the seek command and shows it as minutes and seconds; for example 65
	 * shows "1:05" and 600 shows "10:00".
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		this.progress = progress;
		int pm = progress / 60;
		int ps = progress % 60;
		String startTime = pm + ":" + (ps < 10 ? "0" + ps : ps);
		tvPosition.setText(startTime);
	}

	/**
	 * Locks reports and stops position polling so device updates do not move the thumb during a
	 * drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isLocked = true;
		myHandler.removeMessages(MESSAGE_GET_POSITION);
	}

	private int progress;
	private boolean isLocked;

	/**
	 * Seeks to the dragged second, releases the lock after 1200 ms and resumes polling after 200
	 * ms.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		if (mDevice != null) {
			mDevice.cmdSeekMedia(progress);
			myHandler.removeMessages(MESSAGE_GET_POSITION);
			myHandler.sendEmptyMessageDelayed(MESSAGE_REALSE_LOCK, 1200);
			myHandler.sendEmptyMessageDelayed(MESSAGE_GET_POSITION, 200);
		} else {
			Log.d(TAG, "setSeekFailed mDevice is null");
		}
	}

	/**
	 * The handler is emptied and nulled first, so callbacks that check for null drop late results.
	 * Closing the socket then frees a thread blocked in receive, and isRun ends its loop.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtils.d(SongBoxMainFragment.class,"OnDestory View start");
		FplayDeviceMng.getInstance().removeListener(this);
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		if (mUpdateSocket != null) {
			mUpdateSocket.close();
			mUpdateSocket = null;
		}

		if (tUpdateMsg != null) {
			isRun = false;
			tUpdateMsg.interrupt();
			tUpdateMsg = null;
		}

		if (mDevice != null) {
			mDevice.removeMsgListener(this);
		}
		LogUtils.d(SongBoxMainFragment.class,"OnDestory View finished");
	}
	
	/**
	 * Sets the volume flag back to true; initData sets it to false while this screen is active.
	 */
	@Override
	public void onLeave() {
		LogUtils.i(getClass(),"onLeave");
		super.onLeave();
		getMainActivity().setVolumeFlag(true);
	}

	/**
	 * Undoes the constructor's EventBus registration and the volume listener from initData. The
	 * previous fragment must be a MySpeakerFragment for the cast to succeed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.d(SongBoxMainFragment.class,"Destory start");
		EventBus.getDefault().unregister(this);
		getMainActivity().removeVolumeListener(this);

		MySpeakerFragment fragment = (MySpeakerFragment) getContext()
				.getPreFragment();
		LogUtils.d(SongBoxMainFragment.class,"Destory finished");
	}

	/**
	 * A name returned from the attribute screen becomes the title.
	 */
	@Override
	public void onBackWithData(Object data) {
		super.onBackWithData(data);
		if (data instanceof FragmentParam) {
			FragmentParam param = (FragmentParam) data;

			if (param.cls == AttributeFragment.class) {
				setTvTitle(param.data.toString());
			}
		}
	}

	/**
	 * Events beginning "update name" carry the new name after those 11 characters, e.g. "update
	 * nameKitchen" gives "Kitchen". The title changes only if the bound-device list has this id,
	 * and any exception leaves it unchanged.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(String ev) {
		LogUtils.i(SongBoxMainFragment.class, ev);
		if (ev != null && ev.startsWith("update name")) {
			try {
				String name = new String(ev.toCharArray(), 11, ev.length() - 11);
				showDevice = (String) getInputData();
				int did = Integer.parseInt(showDevice);
				for (MusicUserDevice userDevice : mMusicUserList) {
					if (userDevice.id == did) {
						mUserDevice = userDevice;
						LogUtils.i(SongBoxMainFragment.class, "name  " + name);
						setTvTitle(name);
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
