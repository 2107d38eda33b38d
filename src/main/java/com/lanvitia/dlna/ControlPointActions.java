/*
 * Sends AVTransport and RenderingControl actions to a media renderer through a Cling control
 * point, and turns replies and evented LastChange updates into Android Handler messages. Each
 * action method first checks that the service declares the action by name. It then builds a
 * library callback whose failure is only logged and executes it asynchronously, so the method
 * returns before the renderer answers. Opening media chains SetAVTransportURI into Play and,
 * through the static lastAVTransportURI and isExecuteSetTransport fields, retries after a locked
 * transport. Subscription events go through handleLastChangeString, which posts transport state,
 * mute and volume under the same what codes the polling getters use.
 */
package com.lanvitia.dlna;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.teleal.cling.support.avtransport.lastchange.AVTransportVariable;
import org.teleal.cling.support.lastchange.LastChange;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.SetMute;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;
import org.teleal.cling.support.renderingcontrol.lastchange.ChannelMute;
import org.teleal.cling.support.renderingcontrol.lastchange.ChannelVolume;
import org.teleal.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.teleal.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

public class ControlPointActions {
	private final static String TAG = "iHomeShared";
	/**
	 * These names are compared, ignoring case, with the id part of a ServiceId in
	 * handleLastChangeString.
	 */
	public static String SERVICE_AVTransport = "AVTransport";
	public static String SERVICE_RenderingControl = "RenderingControl";
	public static String SERVICE_ConnectionManager = "ConnectionManager";
	/**
	 * Set true when a SetAVTransportURI is dispatched. It is cleared on metadata-variant success
	 * or when a retry starts. A locked failure retries only while it is true, so a failed retry is
	 * not retried again unless a newer request has set it.
	 */
	private static volatile boolean isExecuteSetTransport = false;
	/**
	 * Holds the latest SetAVTransportURI callback handed to the control point. It is volatile
	 * because failure callbacks and the retry thread read it on other threads.
	 */
	private static volatile SetAVTransportURI lastAVTransportURI= null;
	void ControlPointsActions()
	{
		
	}
	
	/**
	 * Returns true once the request is queued, not when the renderer accepts it. It returns false
	 * for a null upnpService, service or uri, or a service lacking SetAVTransportURI. Either
	 * variant issues Play on success, so opening a URI also starts playback.
	 */
	public static boolean onOpenMediaUrl(final AndroidUpnpService upnpService, final Service av_transport, final String uri, String metaData) {
		SetAVTransportURI set_uri;
		boolean result = false;
		if (upnpService == null || av_transport == null || uri == null) {
			return result;
		}
		Log.d("TRISTAN", "==>uri:"+uri);
		
		final String action_name = "SetAVTransportURI";
		Action action = av_transport.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return result;
		}
		// Without metadata the two-argument request is used. Its failure is only logged and it
		// never resets the static flags, so it takes no part in the locked retry.
		if(metaData == null){
			set_uri = new SetAVTransportURI(av_transport, uri) {
				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
					ControlPointActions.onPlayMedia(upnpService, av_transport);
				}
		
				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String message) {
					Log.e(TAG,
							"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
				}
			};
			Log.d("TRISTAN", "==>set_uri:"+set_uri);
		}else{
			set_uri = new SetAVTransportURI(av_transport, uri, metaData) {
				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
					// Clearing both fields means a failure arriving afterwards for an older
					// request finds nothing to retry.
					lastAVTransportURI = null;
					isExecuteSetTransport = false;
					ControlPointActions.onPlayMedia(upnpService, av_transport);
				}
		
				@Override
				public void failure(ActionInvocation invocation,UpnpResponse operation, String errMsg) {
					Log.e(TAG,
							"===>Action failure:name=" + invocation.getAction().getName()+ ",message="	+ errMsg);
					// A null message, or a flag already cleared by a success or an earlier retry,
					// ends handling after the log.
					if(errMsg != null && isExecuteSetTransport ){
						final SetAVTransportURI retryURI = lastAVTransportURI;
						// Transport is locked: stop the current media, then retry the last request once
						if (errMsg.contains("locked")  && retryURI != null){
							// Cleared before the thread starts, so more locked failures arriving
							// before the next dispatch cannot start a second retry.
							isExecuteSetTransport = false;
							// Runs on its own thread because it sleeps. Stop is itself executed
							// asynchronously, so the 300 ms pause is a fixed delay, not a wait for
							// Stop's reply.
							new Thread(){
								public void run(){
									ControlPointActions.onStopMedia(upnpService,av_transport);
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Retries what lastAVTransportURI held when this failure arrived,
									// which may be a newer request than the one that failed.
									upnpService.getControlPoint().execute(retryURI);
								}
							}.start();
						}
					}
				}	
			};	
		}
		// Both fields are set before execute so the failure handler, which may run on another
		// thread, sees this request.
		lastAVTransportURI = set_uri;
		isExecuteSetTransport = true;
		upnpService.getControlPoint().execute(set_uri);
		result = true;
		return result;
	}
	
	/**
	 * Also called from the SetAVTransportURI success callbacks. A service without a Play action
	 * only produces a log line.
	 */
	public static void onPlayMedia(AndroidUpnpService upnpService,Service av_transport){
		if(upnpService == null || av_transport ==null)
			return;
		final String action_name = "Play";
		Action action = av_transport.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}
		
		Play callback = new Play(av_transport) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	public static void onPauseMedia(AndroidUpnpService upnpService,Service av_transport){
		if(upnpService == null || av_transport ==null)
			return;
		final String action_name = "Pause";
		Action action = av_transport.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}

		Pause callback = new Pause(av_transport) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	public static void onStopMedia(AndroidUpnpService upnpService,Service av_transport){
		if(upnpService == null || av_transport ==null)
			return;
		final String action_name = "Stop";
		Action action = av_transport.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}

		Stop callback = new Stop(av_transport) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	/**
	 * 快进快退，包括恢复播放
	 * @param upnpService
	 * @param av_transport
	 * @param rel_time target position
	 */
	public static void onSeekMedia(AndroidUpnpService upnpService,Service av_transport,String rel_time){
		if(upnpService == null || av_transport ==null)
			return;
		final String action_name = "Seek";
		Action action = av_transport.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}

		// rel_time goes to Seek unchanged, with no format check here. A renderer rejection only
		// reaches the log.
		Seek callback = new Seek(av_transport,rel_time) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	/**
	 * GetPositionInfo得到的PositionInfo在msg_handler的msg.obj中
	 * @param upnpService
	 * @param av_transport
	 * @param msg_handler received(ActionInvocation invocation, PositionInfo positionInfo);
	 */
	public static void getPositionInfo(AndroidUpnpService upnpService,Service av_transport,final Handler msg_handler){
		if(upnpService == null || av_transport ==null)
			return;
		final String action_name = "GetPositionInfo";
		Action action = av_transport.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}
		
		GetPositionInfo callback = new GetPositionInfo(av_transport){
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG, "===>Action failure:name="+ invocation.getAction().getName()+",arg1="+operation+",message="+message);
			}
			@Override
			public void received(ActionInvocation invocation,PositionInfo positionInfo) {
				// received runs off the caller's thread. sendMessage hands positionInfo to
				// msg_handler's looper thread, so msg_handler must be non-null.
				Message msg = new Message();
				msg.what = -2147479552;
				msg.obj = positionInfo;
				msg_handler.sendMessage(msg);
			}
		};
		upnpService.getControlPoint().execute(callback);
	}
	
	/**
	 * 设置是否静音
	 * @param upnpService
	 * @param control_service
	 * @param mute true is mute ,false is un_mute
	 */
	public static void setMute(AndroidUpnpService upnpService,Service control_service,boolean mute){
		if(upnpService == null || control_service ==null)
			return;
		final String action_name = "SetMute";
		Action action = control_service.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}

		SetMute callback = new SetMute(control_service,mute) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	/**
	 * GetMute得到的mute存放在msg_handler的msg.obj中，mute的值为Boolean类型
	 * @param upnpService
	 * @param control_service
	 * @param msg_handler
	 */
	public static void getMute(AndroidUpnpService upnpService,Service control_service,final Handler msg_handler){
		if(upnpService == null || control_service ==null)
			return;
		final String action_name = "GetMute";
		Action action = control_service.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}
		
		GetMute callback = new GetMute(control_service){
	
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}

			@Override
			public void received(ActionInvocation invocation, boolean mute) {
				Message msg = new Message();
				msg.what = -2147479551;
				// mute is autoboxed to Boolean in obj. The what code matches the evented mute
				// message in handleLastChangeString, so one handler branch serves polled and
				// evented mute.
				msg.obj = mute;
				msg_handler.sendMessage(msg);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	/**
	 * 设置音量
	 * @param upnpService
	 * @param control_service
	 * @param volume range值
	 */
	public static void setVolume(AndroidUpnpService upnpService,Service control_service,int volume){
		if(upnpService == null || control_service ==null)
			return;
		final String action_name = "SetVolume";
		Action action = control_service.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}

		// volume is passed as given. Nothing here checks it against the renderer's allowed range.
		SetVolume callback = new SetVolume(control_service,volume) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	/**
	 * GetVolume得到volume存在msg_handler的msg.arg1中，volume的值为int类型
	 * @param upnpService
	 * @param control_service
	 * @param msg_handler
	 */
	public static void getVolume(AndroidUpnpService upnpService,Service control_service,final Handler msg_handler){
		if(upnpService == null || control_service ==null)
			return;
		final String action_name = "GetVolume";
		Action action = control_service.getAction(action_name);
		if(action == null){
			Log.d(TAG, "==>gain action error:"+action_name);
			return;
		}
		
		GetVolume callback = new GetVolume(control_service){
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String message) {
				Log.e(TAG,
						"===>Action failure:name="+ invocation.getAction().getName()+",message="+message);
			}
			@Override
			public void received(ActionInvocation invocation, int volume) {
				Message msg = new Message();
				msg.what = -2147479550;
				// Volume travels in arg1, not obj, under the same what code as evented volume
				// changes.
				msg.arg1 = volume;
				msg_handler.sendMessage(msg);
			}};
		upnpService.getControlPoint().execute(callback);
	}
	
	/**
	 * 
	 * 订阅服务事件，解析后的LastChange通过msg_handler发送
	 * 用于SERVICE_AVTransport和SERVICE_RenderingControl两个服务
	 * @param upnpService
	 * @param service
	 * @param msg_handler
	 * @return 
	 * 
	 */
	public static SubscriptionCallback setSubScriptionCB(
			final AndroidUpnpService upnpService,final Service service,
			final Handler msg_handler){
		if(upnpService == null || service==null){
			return null;
		}
		final Handler out_handler = msg_handler;
		// Requests a 600-second subscription. The callback is executed here and also returned, so
		// the caller keeps the object it may later end.
		SubscriptionCallback callback = new SubscriptionCallback(service, 600) {

			@Override
			public void established(GENASubscription sub) {
				System.out.println("Established: " + sub.getSubscriptionId());
			}

			@Override
			protected void failed(GENASubscription subscription,
					UpnpResponse responseStatus, Exception exception,
					String defaultMsg) {
			}

			@Override
			protected void ended(GENASubscription sub, CancelReason reason,
					UpnpResponse response) {
				// Only expiry is reported: the ServiceId goes to the handler so the caller can
				// subscribe again. Other end reasons, and failed subscriptions, post nothing.
				if(reason == CancelReason.EXPIRED){
					ServiceId service_id = sub.getService().getServiceId();
					Log.d(TAG, "CancelReason.EXPIRED,Re subscription");
					Message msg = new Message();
					msg.what = -2147479549;
					msg.obj = service_id;
					out_handler.sendMessage(msg);
				}
			}

			@Override
			public void eventReceived(GENASubscription sub) {
				ServiceId service_id = sub.getService().getServiceId();
				// LastChange carries an XML document rooted at Event. Events without this
				// variable, or whose text lacks that word, are ignored.
				StateVariableValue status = sub.getCurrentValues().get("LastChange");
				if(status != null){
					String last_str = status.toString();
					Log.d(TAG, "LastChange is: " + last_str);
					if(last_str != null && last_str.contains("Event")){
						handleLastChangeString(service_id,last_str,out_handler);
					}
				}
				
			}

			@Override
			public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
				Log.d(TAG, "Missed events: " + numberOfMissedEvents);
			}

		};
		if(upnpService != null)
			upnpService.getControlPoint().execute(callback);
		return callback;
	}
	
	// Drops the AVTransportURI element when its value holds '=' or '&'
	private static String checkLastChangeString(String last_change_str){
		if (last_change_str!= null){
			// The start index must be above 0. The end index points just past the next />; a
			// missing /> gives -1 + 2 = 1, never past the start, so the text returns unchanged, as
			// it does when the element reaches the end of the string. For <AVTransportURI
			// val="a?x=1"/> the text after val= holds '=' beyond index 0, so the whole element is
			// removed.
			int AVTransportURI_start = last_change_str.indexOf("<AVTransportURI");
			if(AVTransportURI_start > 0){
				int AVTransportURI_end = last_change_str.indexOf("/>",AVTransportURI_start) + 2;
				if(AVTransportURI_start >= AVTransportURI_end || AVTransportURI_end>= last_change_str.length())
					return last_change_str;
				String AVTransportURI_string = last_change_str.substring(AVTransportURI_start, AVTransportURI_end);
				if(AVTransportURI_string != null){
					int val_index = AVTransportURI_string.indexOf("val=");
					if(val_index > 0){
						String url_str = AVTransportURI_string.substring(val_index + 4);
						if(url_str != null){
							if(url_str.indexOf('=') > 0 || url_str.indexOf('&') >0 ){
								Log.d(TAG, "--->error URL,url_str="+url_str+",Need handle");
								last_change_str = last_change_str.replace(AVTransportURI_string, "");
							}
						}
					}
				}
			}
		}
		return last_change_str;
	}
	
	//处理LastChange
	static void handleLastChangeString(ServiceId service_id,String lastChangeString,
			final Handler msg_handler){
		if(service_id == null || lastChangeString ==null)
			return;
		final Handler out_handler = msg_handler;
		// Events from services other than AVTransport and RenderingControl fall through both
		// branches and post nothing.
		if(SERVICE_AVTransport.equalsIgnoreCase(service_id.getId())){
			try{
				// Only AVTransport text is sanitized before parsing. Transport state is read for
				// instance 0 and sent as its string value; a parse error is logged and nothing is
				// sent.
				String s = checkLastChangeString(lastChangeString);
				LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), s);//解析xml，取transport_type对应的那一段数据
				AVTransportVariable.TransportState trans_state = lastChange.getEventedValue(0, AVTransportVariable.TransportState.class);
				if(trans_state != null){
					TransportState state = trans_state.getValue();
					if(state != null){
						Message msg = new Message();
						msg.what = -2147479548;
						msg.obj = state.getValue();//state:PLAYING--Playing   STOPPED--Stopped   PAUSED_PLAYBACK--Paused
						out_handler.sendMessage(msg);
					}
				}
			}catch(Exception e){
				Log.d("test", "--------------->handleLastChangeString:error="+e.getMessage());
			}
		}
		//RenderingControl
		else if(SERVICE_RenderingControl.equalsIgnoreCase(service_id.getId())){
			try{
				LastChange lastChange = new LastChange(new RenderingControlLastChangeParser(), lastChangeString);
				
				// Mute and volume are read independently for instance 0, and each present value
				// becomes its own message, so one event can post two. Parse errors here are
				// swallowed without a log.
				RenderingControlVariable.Mute mute = lastChange.getEventedValue(0, RenderingControlVariable.Mute.class);
				if(mute != null){
					ChannelMute channel_mute = mute.getValue();
					if(channel_mute != null){
						Message msg = new Message();
						msg.what = -2147479551;
						msg.obj = channel_mute.getMute();
						out_handler.sendMessage(msg);
					}
				}
				
				RenderingControlVariable.Volume volume = lastChange.getEventedValue(0,RenderingControlVariable.Volume.class);
				if (volume != null) {
					ChannelVolume channel_value = volume.getValue();
					if(channel_value != null){
						Message msg = new Message();
						msg.what = -2147479550;
						msg.arg1 = channel_value.getVolume();
						out_handler.sendMessage(msg);
					}
				}
				Log.d(TAG, "volume="+volume+",mute:"+mute);
			}catch(Exception e){
				
			}
		}
	}
}
