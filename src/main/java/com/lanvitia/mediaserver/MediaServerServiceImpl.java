/*
 * Shares the device's media store over HTTP and announces it as a UPnP media server. onCreate
 * builds one MediaStoreContent, then binds to an HTTP server service and a UPnP service. When they
 * connect, the HTTP side serves that content for every request path. The UPnP side registers a
 * MediaServer device over the same content, starts a fresh device search and begins a one-minute
 * refresh loop through MessageHandler. Clients that bind get MediaServerBinder, which forwards
 * queries and update requests to the content or the UPnP registry. onDestroy undoes these steps in
 * reverse: it stops the loop, detaches the handler and device, then unbinds.
 */
package com.lanvitia.mediaserver;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanvitia.content.MediaStoreContent;
import com.lanvitia.content.MediaStoreItem;
import com.lanvitia.content.URLBuilder;
import com.lanvitia.dlna.HomeSharedUpnpService;
import com.lanvitia.httpserver.AndroidLocalInetAddressResolver;
import com.lanvitia.httpserver.HttpServerService;
import com.lanvitia.httpserver.HttpServerServiceImpl;
import com.lanvitia.httpserver.LocalInetAddressResolver;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import org.seamless.util.URIUtil;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

public class MediaServerServiceImpl extends Service {

    private static final Logger log = Logger.getLogger(MediaServerService.class.getName());
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = "MediaServerServiceImpl";

    protected ContentHttpServerConnection contentHttpServerConnection;
    protected UpnpServiceConnection upnpServiceConnection;
    /**
     * Set by UpnpServiceConnection when the UPnP service connects, and cleared on disconnect or
     * prepareUnbind. The refresh handler and the binder both read it, and each does nothing while
     * it is null.
     */
    private AndroidUpnpService upnpService = null;
    private MessageHandler mMsgHandler = null;

    /**
     * Created with the service, so every client that binds receives this same instance.
     */
    protected MediaServerBinder binder = new MediaServerBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before the UPnP connection callback runs, because that callback posts to it.
        // Binding is asynchronous, so the callback always comes after onCreate returns. It is
        // bound to the thread running onCreate.
        mMsgHandler = new MessageHandler();
        LocalInetAddressResolver localAddressResolver =
                new AndroidLocalInetAddressResolver((WifiManager) getSystemService(WIFI_SERVICE));

        contentHttpServerConnection = new ContentHttpServerConnection(this, localAddressResolver);
        // The MediaServer gets the same content instance the HTTP side serves, so the device and
        // the HTTP handler work from the same items.
        upnpServiceConnection = new UpnpServiceConnection(new MediaServer(contentHttpServerConnection.getContent()));

        // Start listening to changes in the media store
        contentHttpServerConnection.getContent().registerObservers();

        // Start the HTTP server service
        log.fine("Binding to content HTTP server service");
        // Both services are bound through the application context, and onDestroy unbinds through
        // that same context as Android requires.
        getApplicationContext().bindService(new Intent(this, HttpServerServiceImpl.class), contentHttpServerConnection, Service.BIND_AUTO_CREATE);

        // Start the UPnP service
        log.fine("Binding to UPnP service");
        getApplicationContext().bindService(new Intent(this, HomeSharedUpnpService.class), upnpServiceConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "==>MediaServer onDestroy");
        // Drops any pending refresh so the loop cannot fire after the service is gone.
        mMsgHandler.removeMessages(MessageHandler.MSG_CHECK_REMOTE_DEVICE);
        if (contentHttpServerConnection != null) {
            contentHttpServerConnection.getContent().unregisterObservers();
            log.fine("Unbinding from HTTP server service");
            // Runs while the HTTP service reference is still held. A normal unbind does not call
            // onServiceDisconnected, so this is the only place the wildcard handler is removed.
            contentHttpServerConnection.prepareUnbind();
            getApplicationContext().unbindService(contentHttpServerConnection);
        }
        if (upnpServiceConnection != null) {
            log.fine("Unbinding from UPnP service");
            // Withdraws the local device and nulls upnpService, which also stops the refresh loop
            // from rescheduling.
            upnpServiceConnection.prepareUnbind();
            getApplicationContext().unbindService(upnpServiceConnection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    protected NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Self-rescheduling refresh loop. Each message renews the remote devices and posts the next
     * one a minute later, but only while upnpService is non-null. Once it is null, the chain ends
     * until the UPnP service connects again.
     */
    private class MessageHandler extends Handler {
        public static final int MSG_CHECK_REMOTE_DEVICE = 0x1200008;
        public static final int TIME_OUT = 60 * 1000; // one minute

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_CHECK_REMOTE_DEVICE:
                    //Refresh the known remote devices periodically
                    if (upnpService != null)
                    {
                        for (Device remoteDevice : upnpService.getRegistry().getDevices())
                        {
                            // Only RemoteDevice entries are refreshed; the local MediaServer
                            // device added by this service is skipped.
                            if(remoteDevice != null && remoteDevice instanceof RemoteDevice )
                            {
                                // Hands each remote device's identity back to the registry's
                                // update, renewing the entry it already holds.
                                upnpService.getRegistry().update(((RemoteDeviceIdentity)remoteDevice.getIdentity()));
                            }
                        }

                        // TIME_OUT is 60 * 1000 ms, so the next check runs one minute after this
                        // one.
                        mMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_REMOTE_DEVICE, TIME_OUT);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    // Connection to the HTTP server service

    class ContentHttpServerConnection implements ServiceConnection {

        protected final MediaStoreContent content;
        protected HttpServerService httpServerService;

        /**
         * Wraps the media store in a MediaStoreContent whose URLBuilder turns items into HTTP URLs
         * on this device and turns request paths back into object ids.
         */
        ContentHttpServerConnection(final Context context, final LocalInetAddressResolver localAddressResolver) {
            log.fine("Creating MediaStore content");
            content =
                    new MediaStoreContent(
                            context,
                            new URLBuilder() {
                                @Override
                                public String getURL(DIDLObject o) {
                                    Log.d("MediaServerServiceImplLRC","----------------START");
                                    String media_url = null;
                                    // Assumes every object passed in is a MediaStoreItem; its
                                    // media data is the file path the extension is taken from.
                                    String img_path = ((MediaStoreItem)o).getMediaData();
                                    String uri_str = null;
                                    if(img_path != null)
                                    {
                                        int dot_index = img_path.lastIndexOf('.');
                                        if (dot_index >= 0)
                                        {
                                            uri_str = "/" + o.getId() + img_path.substring(dot_index );
                                        }
                                        else
                                        {
                                            uri_str = "/" + o.getId();
                                        }

                                    }
                                    // The address comes from the Wi-Fi based resolver on every
                                    // call, so URLs follow the device's current network address.
                                    InetAddress inet_address = localAddressResolver.getLocalInetAddress();
                                    Log.d("MediaServerServiceImplLRC","uri_str = " + uri_str + " getHttpServerService().getLocalPort(), = " + getHttpServerService().getLocalPort() +
                                    		" localAddressResolver.getLocalInetAddress() = " + inet_address.getHostAddress());
                                    Log.d("MediaServerServiceImplLRC"," URI.create(uri_str) = " + URI.create(uri_str));
                                    media_url =
                                            URIUtil.createAbsoluteURL(
                                            		inet_address,
                                                    getHttpServerService().getLocalPort(),
                                                    URI.create(uri_str)
                                            ).toString();
                                    Log.d("MediaServerServiceImpl uri-->", "media_url = " + media_url);
                                    return media_url;
                                }

                                @Override
                                public String getObjectId(String requestPath) {
                                    String uri_str = requestPath.substring(1);
                                    String obj_id = null;
        							if (uri_str != null)
        							{
        								if (uri_str.contains("?")) {
        									uri_str = uri_str.substring(0, uri_str.indexOf("?"));
        								}
        								int dot_index = uri_str.lastIndexOf('.');
        								if (dot_index >= 0)
        								{
        									obj_id = uri_str.substring(0, dot_index);
        								}
        								else
        								{
        									obj_id = uri_str;
        								}
        							}
                                    return obj_id;
                                }
                            }
                    );
        }

        public MediaStoreContent getContent() {
            return content;
        }

        public HttpServerService getHttpServerService() {
            return httpServerService;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by HttpServerServiceImpl is used directly as the
            // HttpServerService interface.
            httpServerService = (HttpServerService) service;
            //Let the content handler respond to any request path
            httpServerService.addHandler("*", content);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only forgets the reference; the handler registration went away with the service.
            httpServerService = null;
        }

        /**
         * Removes the "*" handler registered on connect. If the service never connected there is
         * nothing to remove.
         */
        public void prepareUnbind() {
            if (httpServerService != null) {
                httpServerService.removeHandler("*");
            }
        }
    }

    class UpnpServiceConnection implements ServiceConnection {
        protected final MediaServer mediaServer;

        UpnpServiceConnection(MediaServer mediaServer) {
            this.mediaServer = mediaServer;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stored in the outer field so the refresh handler and the binder can reach the
            // registry.
            upnpService = (AndroidUpnpService) service;
            // Offer this phone's media as a UPnP MediaServer (ContentDirectory and ConnectionManager)
            try {
                // If the device cannot be created, the failure is only logged; discovery and the
                // refresh loop still start below.
                upnpService.getRegistry().addDevice(mediaServer.createDevice());
            } catch (Exception e) {
                Log.d(TAG, "==>MediaServer device not created: " + e);
            }
            // Clears the known remote devices before searching, so the list is rebuilt only from
            // devices that answer this search.
            upnpService.getRegistry().removeAllRemoteDevices();
            upnpService.getControlPoint().search();
            // Starts the refresh loop, with the first check one minute after connecting.
            mMsgHandler.sendEmptyMessageDelayed(MessageHandler.MSG_CHECK_REMOTE_DEVICE, MessageHandler.TIME_OUT);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }

        public void prepareUnbind() {
            if (upnpService != null) {
                // Removes the local device by its UDN while the registry is still reachable, then
                // nulls the field so the loop and the binder stop using the service.
                upnpService.getRegistry().removeDevice(mediaServer.getUdn());
                upnpService = null;
            }
        }
    }

    /**
     * 对外的接口类
     *
     */
    public class MediaServerBinder extends Binder implements MediaServerService {

        /**
         * Each binder method checks the HTTP connection first and returns null (or does nothing)
         * without it, otherwise delegating to MediaStoreContent.
         */
        @Override
        public String getContentURIByMediaStoreUri(String uri_obj_id)
        {
            String httpUrl_str = null;

            if (contentHttpServerConnection != null) {
            	// The lookup from a media store URI to an HTTP content URL is done inside
            	// MediaStoreContent.
            	httpUrl_str = contentHttpServerConnection.getContent().getContentURIByMediaStoreUri(uri_obj_id);
                Log.d(TAG,"getContentURIByMediaStoreUri:" + httpUrl_str );
            }
            return httpUrl_str;
        }

        @Override
        public DIDLObject getDIDLObjectByMediaStoreUri(String uri_obj_id)
        {
            DIDLObject didl_obj = null;

            if (contentHttpServerConnection != null) {
            	didl_obj = contentHttpServerConnection.getContent().getDIDLObjectByMediaStoreUri(uri_obj_id);
            }
            return didl_obj;
        }

        @Override
        public List<Item> getImageList()
        {
            List<Item> list = null;

            if (contentHttpServerConnection != null) {
                list = contentHttpServerConnection.getContent().getImageList();
            }

            return list;
        }

        @Override
        public List<Item> getAudioList()
        {
            List<Item> list = null;

            if (contentHttpServerConnection != null) {
                list = contentHttpServerConnection.getContent().getAudioList();
            }
            return list;
        }

        @Override
        public List<Item> getVideoList()
        {
            List<Item> list = null;

            if (contentHttpServerConnection != null) {
                list = contentHttpServerConnection.getContent().getVideoList();
            }

            return list;
        }

        @Override
        public void updateAllMediaList()
        {
            if (contentHttpServerConnection != null) {
                contentHttpServerConnection.getContent().updateAll();
            }
        }

        @Override
        public void updateAudioList()
        {
            if (contentHttpServerConnection != null) {
                contentHttpServerConnection.getContent().updateAudioList();
            }
        }

        @Override
        public void updateVideoList()
        {
            if (contentHttpServerConnection != null) {
                contentHttpServerConnection.getContent().updateVideoList();
            }
        }

        @Override
        public void updateImageList()
        {
            if (contentHttpServerConnection != null) {
                contentHttpServerConnection.getContent().updateImageList();
            }
        }

        @Override
        public void updateRemoteDeviceList()
        {
            if (upnpService != null)
            {
                Log.d(TAG,"==>updateRemoteDeviceList");
                upnpService.getRegistry().removeAllRemoteDevices();
                upnpService.getControlPoint().search();
            }
        }
    }


}
