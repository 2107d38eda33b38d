/*
 * Static helpers that drive a remote UPnP renderer through Cling: AVTransport actions (set URI,
 * play, pause, stop, seek, position), RenderingControl actions (mute, volume) and a GENA event
 * subscription. Each action helper returns on a null service handle and looks the action up by
 * name, only logging when it is missing. Otherwise it executes an anonymous callback
 * asynchronously through the control point. Results reach the caller as Handler messages tagged
 * with HomeSharedCommonID codes. Two static fields keep the latest SetAVTransportURI so a "locked"
 * failure can be retried once, and a successful URI set chains into Play.
 */
package com.lanvitia.controlpoint;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.lanvitia.content.HomeSharedCommonID;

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
    private static final String TAG = "iHomeShared";
    /**
     * Matched case-insensitively against ServiceId.getId() in handleLastChangeString to choose the
     * LastChange parser for an event.
     */
    public static String SERVICE_AVTransport = "AVTransport";
    public static String SERVICE_RenderingControl = "RenderingControl";
    public static String SERVICE_ConnectionManager = "ConnectionManager";
    /**
     * Set when onOpenMediaUrl executes a SetAVTransportURI and cleared by the metadata success
     * handler or when a locked-failure retry starts, which limits that retry to one per call.
     */
    private static boolean isExecuteSetTransport = false;
    /**
     * The last SetAVTransportURI callback handed to the control point; the locked-failure retry
     * re-executes this same object, and the metadata success handler clears it.
     */
    private static SetAVTransportURI lastAVTransportURI = null;


    /**
     * Declared with a void return type, so this is an empty instance method rather than a
     * constructor; every working member of the class is static.
     */
    void ControlPointsActions() {

    }

    /**
     * Sets the renderer's transport URI. On success it issues Play and posts
     * HOMESHARED_PLAY_MEDIA_SUCCESS; on failure it posts HOMESHARED_PLAY_MEDIA_FAILED. A null
     * metaData selects the two-argument SetAVTransportURI, whose failure handler never retries.
     * Returns immediately when the UPnP service, the transport or the URL is null.
     */
    public static void onOpenMediaUrl(final AndroidUpnpService upnpService, final Service av_transport, final String media_url, final String metaData, final Handler handler) {
        if (null == upnpService || null == av_transport || null == media_url)
            return;

        String action_name = "SetAVTransportURI";

        Action action = av_transport.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            SetAVTransportURI callback = null;
            if (null == metaData) {
                // On success this callback leaves lastAVTransportURI and isExecuteSetTransport as
                // they were.
                callback = new SetAVTransportURI(av_transport, media_url) {

                    @Override
                    public void success(ActionInvocation invocation) {
                        super.success(invocation);

                        // Play is issued from the success callback, so it is only sent once the
                        // renderer has accepted the new URI.
                        onPlayMedia(upnpService, av_transport);

                        if (null != handler) {
                            handler.sendEmptyMessage(HomeSharedCommonID.HOMESHARED_PLAY_MEDIA_SUCCESS);
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String errordefaultMsg) {
                        // Without metadata there is no retry: any failure, locked or not, posts
                        // the failure message.
                        Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                        if (null != handler) {
                            handler.sendEmptyMessage(HomeSharedCommonID.HOMESHARED_PLAY_MEDIA_FAILED);
                        }


                    }
                };
            } else {
                callback = new SetAVTransportURI(av_transport, media_url, metaData) {

                    @Override
                    public void success(ActionInvocation invocation) {
                        super.success(invocation);

                        // A completed request ends the retry window, so the fields are reset and
                        // no finished callback stays referenced.
                        lastAVTransportURI = null;
                        isExecuteSetTransport = false;

                        onPlayMedia(upnpService, av_transport);

                        if (null != handler) {
                            handler.sendEmptyMessage(HomeSharedCommonID.HOMESHARED_PLAY_MEDIA_SUCCESS);
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String errordefaultMsg) {
                        Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);


                        // Only failures whose message contains "locked" are retried. Any other
                        // failure with metadata posts the handler's failure message.
                        if (null != errordefaultMsg && errordefaultMsg.contains("locked")) {


                            // Renderer is locked: stop it once and retry the last SetAVTransportURI
                            if (isExecuteSetTransport && lastAVTransportURI != null) {
                                // Cleared before the retry starts. The resent callback is executed
                                // directly rather than through onOpenMediaUrl, so the flag stays
                                // false and a second locked failure posts the failure message
                                // instead of retrying again.
                                isExecuteSetTransport = false;
                                // Captured now because lastAVTransportURI is static and another
                                // onOpenMediaUrl call could replace or clear it before the thread
                                // runs.
                                final SetAVTransportURI retryURI = lastAVTransportURI;

                                // Runs on a new thread so the pause between Stop and the resend
                                // does not hold up the thread delivering this failure.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        onStopMedia(upnpService, av_transport);
                                        try {
                                            // onStopMedia only queues Stop, so the 300 ms sleep
                                            // gives it time to reach the renderer before the URI
                                            // is resent; nothing confirms that Stop has completed.
                                            Thread.sleep(300);
                                        } catch (InterruptedException exception) {
                                            exception.printStackTrace();
                                        }

                                        // Resends the callback object held when this failure
                                        // arrived, so its success and failure handlers run again.
                                        upnpService.getControlPoint().execute(retryURI);
                                    }
                                };
                                thread.start();

                            } else if (null != handler) {
                                handler.sendEmptyMessage(HomeSharedCommonID.HOMESHARED_PLAY_MEDIA_FAILED);
                            }
                        } else if (null != handler) {
                            handler.sendEmptyMessage(HomeSharedCommonID.HOMESHARED_PLAY_MEDIA_FAILED);
                        }


                    }
                };
            }


            // Recorded before execute so the failure handler, which may run on another thread,
            // finds this callback with the flag set.
            lastAVTransportURI = callback;
            isExecuteSetTransport = true;

            // execute returns at once; success or failure runs later on the control point's
            // executor.
            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * Sends Play with the Play callback's default arguments; failures are only logged, so the
     * caller gets no message.
     */
    public static void onPlayMedia(final AndroidUpnpService upnpService, Service av_transport) {
        if (null == upnpService || null == av_transport)
            return;

        String action_name = "Play";

        Action action = av_transport.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            Play callback = new Play(av_transport) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * Pause, like Stop and Seek below, reports nothing back: a failure is logged and success is
     * silent.
     */
    public static void onPauseMedia(final AndroidUpnpService upnpService, Service av_transport) {
        if (null == upnpService || null == av_transport)
            return;

        String action_name = "Pause";

        Action action = av_transport.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            Pause callback = new Pause(av_transport) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }


    /**
     * Also called by the locked-failure retry to stop the renderer before SetAVTransportURI is
     * resent.
     */
    public static void onStopMedia(final AndroidUpnpService upnpService, Service av_transport) {
        if (null == upnpService || null == av_transport)
            return;

        String action_name = "Stop";

        Action action = av_transport.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            Stop callback = new Stop(av_transport) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * RelTarget is handed to Seek unchanged as the target time, such as "00:01:30" for one minute
     * thirty seconds.
     */
    public static void onSeekMedia(final AndroidUpnpService upnpService, Service av_transport, String RelTarget) {
        if (null == upnpService || null == av_transport)
            return;

        String action_name = "Seek";

        Action action = av_transport.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            Seek callback = new Seek(av_transport, RelTarget) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * Queries the playback position once and posts HOMESHARED_POSITIONINFO_MESSAGE with the
     * PositionInfo as obj.
     */
    public static void getPositionInfo(final AndroidUpnpService upnpService, Service av_transport, final Handler msg_handler) {
        if (null == upnpService || null == av_transport)
            return;
        Log.d(TAG, "------> GetPositionInfo");
        String action_name = "GetPositionInfo";

        Action action = av_transport.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            GetPositionInfo callback = new GetPositionInfo(av_transport) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse arg1, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",arg1=" + arg1 + ",message=" + errordefaultMsg);
                }

                @Override
                public void received(ActionInvocation invocation,
                                     PositionInfo positionInfo) {

                    Log.d(TAG, "GetPositionInfo:received:PositionInfo=" + positionInfo.toString());

                    // received runs on a Cling thread; sending through the Handler moves the
                    // result onto the Handler's own thread.
                    Message msg = new Message();
                    msg.what = HomeSharedCommonID.HOMESHARED_POSITIONINFO_MESSAGE;
                    msg.obj = positionInfo;
                    msg_handler.sendMessage(msg);


                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * The given Service must offer a SetMute action, in practice RenderingControl; the result is
     * not posted, and the new state arrives only through subscription events or getMute.
     */
    public static void setMute(final AndroidUpnpService upnpService, Service service, boolean desiredMute) {
        if (null == upnpService || null == service)
            return;

        String action_name = "SetMute";

        Action action = service.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            SetMute callback = new SetMute(service, desiredMute) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * Posts HOMESHARED_MUTE_CHANGE_MESSAGE with a boxed Boolean as obj. handleLastChangeString
     * uses the same code and obj type for evented mute changes, so one handler case serves both.
     */
    public static void getMute(final AndroidUpnpService upnpService, Service service, final Handler msg_handler) {
        if (null == upnpService || null == service)
            return;

        String action_name = "GetMute";

        Action action = service.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            GetMute callback = new GetMute(service) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }

                @Override
                public void received(ActionInvocation actionInvocation, boolean currentMute) {
                    Message msg = new Message();
                    msg.what = HomeSharedCommonID.HOMESHARED_MUTE_CHANGE_MESSAGE;
                    msg.obj = currentMute;
                    msg_handler.sendMessage(msg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }


    /**
     * Sets volume on the master channel through the SetVolume callback; success is silent and a
     * failure is only logged.
     */
    public static void setVolume(final AndroidUpnpService upnpService, Service service, int desiredVolume) {
        if (null == upnpService || null == service)
            return;

        String action_name = "SetVolume";

        Action action = service.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            SetVolume callback = new SetVolume(service, desiredVolume) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * Posts HOMESHARED_VOLUME_CHANGE_MESSAGE with the volume in arg1, the same shape as the
     * evented volume message from handleLastChangeString.
     */
    public static void getVolume(final AndroidUpnpService upnpService, Service service, final Handler msg_handler) {
        if (null == upnpService || null == service)
            return;

        String action_name = "GetVolume";

        Action action = service.getAction(action_name);
        if (null == action) {
            Log.d(TAG, "==>gain action error:" + action_name);
        } else {
            GetVolume callback = new GetVolume(service) {

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String errordefaultMsg) {
                    Log.d(TAG, "===>Action failure:name=" + invocation.getAction().getName() + ",message=" + errordefaultMsg);

                }

                @Override
                public void received(ActionInvocation actionInvocation, int currentVolume) {

                    Message msg = new Message();
                    msg.what = HomeSharedCommonID.HOMESHARED_VOLUME_CHANGE_MESSAGE;
                    msg.arg1 = currentVolume;
                    msg_handler.sendMessage(msg);

                }
            };

            upnpService.getControlPoint().execute(callback);
        }

    }

    /**
     * Subscribes to GENA events from the service with a requested duration of 600 seconds. It
     * returns the callback so the caller can end the subscription later, or null when either
     * argument is null. Each LastChange event is decoded by handleLastChangeString into handler
     * messages.
     */
    public static SubscriptionCallback setSubScriptionCB(final AndroidUpnpService upnpService, Service service, final Handler msg_handler) {
        SubscriptionCallback callback = null;
        if (null == upnpService || null == service)
            return callback;

        callback = new SubscriptionCallback(service, 600) {
            @Override
            public void established(GENASubscription sub) {
                System.out.println("Established: " + sub.getSubscriptionId());
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                ServiceId service_id = sub.getService().getServiceId();
                // Only the LastChange variable is read; other evented variables are ignored.
                StateVariableValue lastChange_value = (StateVariableValue) sub.getCurrentValues().get("LastChange");
                if (null != lastChange_value) {
                    String lastChange_str = lastChange_value.toString();
                    Log.d(TAG, "LastChange is: " + lastChange_str);
                    // Only values containing the text "Event", the root element of LastChange XML,
                    // are parsed; anything else, including an empty value, is skipped.
                    if (null != lastChange_str && lastChange_str.contains("Event")) {


                        handleLastChangeString(service_id, lastChange_str, msg_handler);
                    }
                }


            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                // Missed events are only logged; no resynchronisation is requested.
                Log.d(TAG, "Missed events: " + numberOfMissedEvents);
            }

            // Subscription failures are dropped without any log or handler message.
            @Override
            protected void failed(GENASubscription subscription,
                                  UpnpResponse responseStatus,
                                  Exception exception,
                                  String defaultMsg) {
            }

            @Override
            protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {

                // Only expiry posts HOMESHARED_SUBSCRIPTION_MESSAGE with the ServiceId, so the
                // handler can subscribe again; other end reasons produce no message.
                if (reason == CancelReason.EXPIRED) {
                    ServiceId service_id = subscription.getService().getServiceId();

                    Log.d(TAG, "CancelReason.EXPIRED,Re subscription");

                    Message msg = new Message();
                    msg.what = HomeSharedCommonID.HOMESHARED_SUBSCRIPTION_MESSAGE;
                    msg.obj = service_id;
                    msg_handler.sendMessage(msg);
                }


            }

        };

        if (null != upnpService)
            upnpService.getControlPoint().execute(callback);

        return callback;
    }

    /**
     * Routes a LastChange XML string by service id. AVTransport events yield a transport-state
     * message, RenderingControl events yield mute and/or volume messages, and any other id is
     * ignored. Only instance 0 is read. Parse or lookup exceptions are swallowed, so a malformed
     * event posts nothing.
     */
    static void handleLastChangeString(ServiceId service_id, String lastChangeString, final Handler msg_handler) {
        if (null == service_id || null == lastChangeString)
            return;

        if (SERVICE_AVTransport.equalsIgnoreCase(service_id.getId())) {


            try {
                LastChange lastChange;


                lastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeString);

                // getEventedValue returns null when this event carries no TransportState, in which
                // case nothing is posted.
                AVTransportVariable.TransportState transport_state = lastChange.getEventedValue(
                        0,
                        AVTransportVariable.TransportState.class
                );

                if (null != transport_state) {
                    TransportState state = transport_state.getValue();

                    if (null != state) {
                        Message msg = new Message();
                        msg.what = HomeSharedCommonID.HOMESHARED_TRANSPORT_STATE_CHANGE_MESSAGE;
                        // obj is the state's string form, such as "PLAYING" or "STOPPED", not the
                        // TransportState enum.
                        msg.obj = state.getValue();
                        msg_handler.sendMessage(msg);
                    }

                }

            } catch (Exception e) {

            }

        } else if (SERVICE_RenderingControl.equalsIgnoreCase(service_id.getId())) {

            LastChange lastChange;
            try {

                lastChange = new LastChange(new RenderingControlLastChangeParser(), lastChangeString);

                // One event can carry both Mute and Volume, so each is checked on its own and up
                // to two messages are posted.
                RenderingControlVariable.Mute mute = lastChange.getEventedValue(
                        0,
                        RenderingControlVariable.Mute.class
                );

                if (null != mute) {
                    ChannelMute channel_mute = mute.getValue();
                    if (null != channel_mute) {
                        Message msg = new Message();
                        msg.what = HomeSharedCommonID.HOMESHARED_MUTE_CHANGE_MESSAGE;
                        msg.obj = channel_mute.getMute();
                        msg_handler.sendMessage(msg);
                    }
                }

                RenderingControlVariable.Volume volume = lastChange.getEventedValue(
                        0,
                        RenderingControlVariable.Volume.class
                );

                if (null != volume) {
                    ChannelVolume channel_value = volume.getValue();
                    if (null != channel_value) {
                        Message msg = new Message();
                        msg.what = HomeSharedCommonID.HOMESHARED_VOLUME_CHANGE_MESSAGE;
                        // Volume goes in arg1 as an int, the same shape getVolume posts.
                        msg.arg1 = channel_value.getVolume();
                        msg_handler.sendMessage(msg);
                    }
                }


                Log.d(TAG, "volume=" + volume + ",mute:" + mute);
            } catch (Exception e) {

            }
        }


    }


}
