/*
 * Declares a contract for rebuilding and reading DIDL item lists of images, audio and video,
 * refreshing a remote device list, and looking up a DIDL object or content URI from a media store
 * URI.
 */
package com.lanvitia.mediaserver;

import java.util.List;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

public interface MediaServerService {

    /**
     * update list of everything's didl
     */
    public void updateAllMediaList();
    
    public void updateImageList();
    
    public void updateAudioList();
    
    public void updateVideoList();
    
    public void updateRemoteDeviceList();
    
    public List<Item> getImageList();
    
    public List<Item> getAudioList();
    
    public List<Item> getVideoList();
    
    /**
     * This lookup and the next are keyed by the same media store URI string; this interface does
     * not define the result for an unknown URI.
     */
    public DIDLObject getDIDLObjectByMediaStoreUri(String mediaStoreUri);
    
    public String getContentURIByMediaStoreUri(String mediaStoreUri);
}
