/*
 * Serves media-store items over HTTP and keeps the DIDL tree that describes them. The constructor
 * places a root container first in the content and hands it to a MediaStoreObservers set, to which
 * the register, unregister and update calls delegate. Lookups walk the tree depth-first by
 * identifier. Two maps turn a local path into a served URL: the first gives a content URI for a
 * file path, and the second gives an identifier for that URI. The request handler resolves the
 * requested object, opens its data from a temp file or the content resolver, and answers with the
 * whole body or a single byte range.
 */
package com.lanvitia.content;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.seamless.util.MimeType;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

public class MediaStoreContent extends DIDLContent implements Content
{

    private final static Logger log = Logger.getLogger(MediaStoreContent.class.getName());

    public static final String CREATOR = "System";
    public static final DIDLObject.Class CLASS_CONTAINER = new DIDLObject.Class("object.container");

    protected final Context context;
    protected final URLBuilder urlBuilder;
    protected final MediaStoreObservers observers;

    /**
     * Maps a content URI to the identifier of its DIDL object; saveMediaUri fills it and
     * getMediaID reads it.
     */
    private HashMap<String, String> mMediaURIAndIDMap = new HashMap<String, String>();
    private HashMap<String, String> mMediaDataAndURI = new HashMap<String, String>();
    
    /**
     * Identifiers of the containers whose items the image, audio and video list getters return;
     * each stays null until its setter runs.
     */
    private String mMediaAllImageID = null;
    private String mMediaAllAudioID = null;
    private String mMediaAllVideoID = null;

    public void setAllImageID(String image_id) {
        this.mMediaAllImageID = image_id;
    }

    public void setAllAudioID(String audio_id) {
        this.mMediaAllAudioID = audio_id;
    }

    public void setAllVideoID(String video_id) {
        this.mMediaAllVideoID = video_id;
    }

    /**
     * Returns null when the identifier is unset or not found, or when it names an item rather than
     * a container; otherwise returns the container's item list.
     */
    public List<Item> getImageList() {
        List<Item> list = null;
        if (this.mMediaAllImageID != null) {
            DIDLObject obj = findObjectWithId(this.mMediaAllImageID);
            if ((obj != null) && (obj instanceof Container)) {
                list = ((Container) obj).getItems();
            }
        }
        return list;
    }

    /**
     * Same lookup as getImageList, using the audio identifier.
     */
    public List<Item> getAudioList() {
        List<Item> list = null;
        if (this.mMediaAllAudioID != null) {
            DIDLObject obj = findObjectWithId(this.mMediaAllAudioID);
            if ((obj != null) && (obj instanceof Container)) {
                list = ((Container) obj).getItems();
            }
        }
        return list;
    }

    /**
     * Same lookup as getImageList, using the video identifier.
     */
    public List<Item> getVideoList() {
        List<Item> list = null;
        if (this.mMediaAllVideoID != null) {
            DIDLObject obj = findObjectWithId(this.mMediaAllVideoID);
            if ((obj != null) && (obj instanceof Container)) {
                list = ((Container) obj).getItems();
            }
        }
        return list;
    }

    /**
     * save media uri corresponding to id.
     * 
     * @param uri string,media uri.
     * @param id string,help to locate DIDLObject.
     */
    public void saveMediaUri(String uri, String id) {
        // Null arguments are ignored; saving the same URI again replaces its earlier identifier.
        if ((id == null) || (uri == null)) {
            return;
        }
        this.mMediaURIAndIDMap.put(uri, id);
    }

    /**
     * get media ID by uri.
     * 
     * @param uri string,media uri.
     */
    public String getMediaID(String uri) {
        return (uri == null) ? null : this.mMediaURIAndIDMap.get(uri);
    }
    
    /**
     * Null arguments are ignored; a path saved again points to the newest URI.
     */
    public void saveMediaData(String data, String uri){
    	if((data == null) || (uri == null)){
    		return;
    	}
    	this.mMediaDataAndURI.put(data,uri);
    }
    public String getMediaURIByFileData(String data){
    	String URI = null;
    	if(data == null){
    		return URI;
    	}
    	URI = this.mMediaDataAndURI.get(data);
    	Log.d("iHomeShared","getMediaID:fileData=" + data +",URI=" + URI);
    	return URI;
    }
    
    public Context getContext()
    {
        return context;
    }

    public URLBuilder getUrlBuilder()
    {
        return urlBuilder;
    }

    /**
     * Relies on the constructor adding the root container first, so it sits at index 0 of the
     * top-level containers.
     */
    public RootContainer getRootContainer()
    {
        return (RootContainer) getContainers().get(0);
    }

    public MediaStoreContent(Context context, URLBuilder urlBuilder)
    {
        this.context = context;
        this.urlBuilder = urlBuilder;

        // Root container
        RootContainer rootContainer = new RootContainer(this);
        addContainer(rootContainer);

        // The observers are built after the root has been added, so they receive the same root
        // container that this content holds.
        observers = new MediaStoreObservers(context, rootContainer);
    }

    public void registerObservers()
    {
        observers.register();
    }

    public void unregisterObservers()
    {
        observers.unregister();
    }

    public void updateAll()
    {
        observers.updateAll();
    }

    public void updateImageList()
    {
        observers.updateImageList();
    }

    public void updateAudioList()
    {
        observers.updateAudioList();
    }

    public void updateVideoList()
    {
        observers.updateVideoList();
    }

    /**
     * Depth-first search that tests each top-level container and then its subtree. For a tree root
     * > music > song with identifier 7, it checks root, then music, then music's items, and
     * returns the song; when nothing matches it returns null.
     */
    public DIDLObject findObjectWithId(String id)
    {
        DIDLObject result = null;
        for (Container container : getContainers())
        {
            // Set before the test so that a matching container is the value the break carries out.
            result = container;
            if (container.getId().equals(id))
            {
                break;
            }
            result = findObjectWithId(id, container);
            if (result != null)
            {
                break;
            }
        }
        return result;
    }

    /**
     * Child containers and their subtrees are searched before the items of the current container,
     * so a match anywhere under a child container is returned before a matching item held directly
     * here.
     */
    protected DIDLObject findObjectWithId(String id, Container current)
    {
        DIDLObject result = null;

        for (Container container : current.getContainers())
        {
            result = container;
            if (container.getId().equals(id))
            {
                return result;
            }
            result = findObjectWithId(id, container);
            if (result != null)
            {
                return result;
            }
        }

        // Reached only when no child container matched, with result still null, so it stays null
        // if no item matches either.
        for (Item item : current.getItems())
        {
            if (item.getId().equals(id))
            {
                result = item;
                break;
            }
        }
        return result;
    }
    /**
     * Reads the number between "bytes=" and the first '-', so "bytes=100-199" gives 100. When
     * nothing lies between them, as in "bytes=-500", or the text is not a number, parsing fails
     * and 0 is returned.
     */
    private long getStartRange(String range_value){
    	long start_range = 0;
    	int start1 = range_value.indexOf("bytes=") + 6;
    	int start2 = range_value.indexOf("-");
    	String start_str = null;
    	if(start1 < start2){
    		start_str = range_value.substring(start1, start2);
    	}
    	Log.d("test","start1 = " + start1 + ",start2 = " + start2 + ",start_str =" + start_str);
    	try{
			start_range = Long.parseLong(start_str);
            }
            catch(Exception e){	
    	}
    	return start_range;
    }
    
    /**
     * Reads everything after the first '-': "bytes=100-199" gives 199 and "bytes=-500" gives 500.
     * An open end such as "bytes=100-", or text that is not a plain number, gives 0, which handle
     * treats as the last byte.
     */
    private long getEndRange(String range_value){
    	long end_range = 0;
	int end1 = range_value.indexOf("-") + 1;
	int end2 = range_value.length();
	String end_str = null;
	if(end1 < end2){
		end_str = range_value.substring(end1, end2);
	}
	Log.d("test","end1 = " + end1 + ",end2=" + end2 + ",end_str =" + end_str);
	try{
		end_range = Long.parseLong(end_str);
        }
        catch(Exception e){
	}
	return end_range;
    }
	
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
        throws HttpException, IOException
    {
        boolean has_range = false;
        boolean suffix_range = false;
    	long start_range = 0;
    	long end_range = 0;

    	// Upper-cased with a fixed locale so that "get" matches GET whatever the device's language
    	// settings.
    	String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
    	// Only the first Range header is read, and it is parsed before the method check.
    	Header range_header = request.getFirstHeader("Range");
    	if(range_header != null){
                has_range = true;
    		String range_value = range_header.getValue();
    		Log.d("test","range value =" + range_value);
    		// True when '-' directly follows "bytes=", as in "bytes=-500", where the index of '-'
    		// is 6, equal to 0 + 6.
    		suffix_range = range_value.indexOf("-") == range_value.indexOf("bytes=") + 6;
    		start_range = getStartRange(range_value);
    		end_range = getEndRange(range_value);
    		Log.d("test","start_range =" + start_range);
    		Log.d("test","end_range =" + end_range);
    	}
        // Any other method, such as POST, is rejected by throwing before any lookup is made.
        if (!method.equals("GET") && !method.equals("HEAD"))
        {
            throw new MethodNotSupportedException(method + " method not supported");
        }

        Log.d("test","request Uri="+request.getRequestLine().getUri());
        // The URL builder pulls the object identifier out of the request path, and the identifier
        // must match one in the DIDL tree.
        String objectId = getUrlBuilder().getObjectId(request.getRequestLine().getUri());
        Log.d("test", "GET request for object with identifier: " + objectId);

        DIDLObject object = findObjectWithId(objectId);
        if (object == null)
        {
            log.fine("Object not found, returning 404");
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
        else
        {
            // Null when the object is not a media-store item or its data cannot be opened; either
            // case answers 404.
            InputStream dataInputStream = openDataInputStream(object);
            if (dataInputStream == null)
            {
                log.fine("Data not readable, returning 404");
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            }
            else
            {
                // available() is only an estimate and can be 0 for a readable stream, which
                // triggers the fallback below.
                long sizeInBytes = dataInputStream.available();
                // Fall back to the file on disk when the stream reports no data
                if(sizeInBytes == 0){
                    dataInputStream.close();
                    // The cast holds because openDataInputStream returns a stream only for
                    // MediaStoreItem objects; the file length then replaces the estimate.
                    File ff = new File(((MediaStoreItem)object).getMediaData());
                    dataInputStream = new FileInputStream(ff);
                    sizeInBytes = ff.length();
                }
                // Starts as the whole size and is reduced only when a range is applied.
                long contentLength = sizeInBytes;
                MimeType mimeType = getMimeType(object);

    	        // The range applies only if its start lies inside the data. For example, size 1000
    	        // with "bytes=100-" skips 100 bytes, sets the end to 999 and the length to 900.
    	        // Otherwise the full size is used as the length.
    	        // A suffix range such as "bytes=-500" asks for the last 500 bytes.
    	        if(has_range && suffix_range){
    	        	// Size 1000 with "bytes=-500" gives a start of 500 and an end of 999; a suffix
    	        	// longer than the data, such as -5000, starts at 0.
    	        	start_range = Math.max(0, sizeInBytes - end_range);
    	        	end_range = sizeInBytes - 1;
    	        }
    	        // Decides the 206 response below; it stays false when there is no Range header,
    	        // the range is reversed, or the start lies past the data.
    	        boolean range_applied = false;
    	        if(has_range && (start_range < sizeInBytes)){
    	        	// An end of 0 stands for an open end, so "bytes=0-0" is also served up to the
    	        	// last byte. An end beyond the data is cut to the last byte.
    	        	if(end_range == 0 || end_range >= sizeInBytes){
    	        		end_range = sizeInBytes-1;
    	        	}
        		// A reversed range such as "bytes=500-100" on 1000 bytes fails this test, so the
        		// whole body is sent with status 200.
        		if(end_range >= start_range){
    	        	// Skipping positions the stream so that the entity starts at the first
    	        	// requested byte.
    	        	dataInputStream.skip(start_range);
    		    	contentLength = end_range - start_range + 1;
    		    	range_applied = true;
                    }
                }

                // The entity length caps what is sent at contentLength, for example 900 bytes for
                // "bytes=100-" on 1000, read from the stream's current position.
                InputStreamEntity entity = new InputStreamEntity(dataInputStream, contentLength);
                // When the item gives no MIME type, the entity carries no content type.
                if (mimeType != null)
                {
                    entity.setContentType(mimeType.toString());
            }

                response.setEntity(entity);

                // Status 206 with a Content-Range such as "bytes 100-999/1000" is set only when the
                // range was applied. A start at or beyond the data gives 416.
                if(range_applied){
                    String content_range = "bytes " + Long.toString(start_range) + "-"
                		+ Long.toString(end_range) + "/" + Long.toString(sizeInBytes);
                    Log.d("test","content_range=" + content_range);
                    response.addHeader("Content-Range",content_range);
                    response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                }
                else if(has_range && (start_range >= sizeInBytes)){
                    dataInputStream.close();
                    response.setEntity(null);
                    response.addHeader("Content-Range","bytes */" + Long.toString(sizeInBytes));
                    response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                }
            else{
                // Reached with no Range header, or with a range whose start is inside the data but
                // could not be applied; both send the full body.
                response.setStatusCode(HttpStatus.SC_OK);
            }

                Log.d("test","Streaming data bytes: " + sizeInBytes + ",contentLength=" + contentLength);
        }
    }
    }
    
    public String checkMediaStoreUri(String media_uri) {
        String uri = media_uri;
        if(media_uri.contains("http://")){
            uri = null;
        }else if(media_uri.contains("content://")){
            //do nothing
        } else{
            String file_data = URLDecoder.decode(media_uri);
            if(file_data.contains("file://")){
                file_data = file_data.substring(7);
            }
            uri = getMediaURIByFileData(file_data);
        } 

        return uri;
    }
    
	public String getContentURIByMediaStoreUri(String mediaStoreUri) {
        String contentURI = mediaStoreUri;
        String media_uri = checkMediaStoreUri(mediaStoreUri);
        if(media_uri != null){
            contentURI = null;
            String media_id = getMediaID(media_uri);
            if (media_id != null) {
                try{
                    DIDLObject object = findObjectWithId(media_id);
                    contentURI = getUrlBuilder().getURL(object);
                }catch (Exception e){
                    Log.d("MediaStoreContentLRC","==>Exception: ");
                }
            }
        }
        return contentURI;
    }

	public DIDLObject getDIDLObjectByMediaStoreUri(String mediaStoreUri) {
		DIDLObject object = null;
		String media_uri = checkMediaStoreUri(mediaStoreUri);
		if (media_uri != null) {
			String media_id = getMediaID(media_uri);
			if (media_id != null) {
				try {
					object = findObjectWithId(media_id);
				} catch (Exception e) {
				}
			}
		}
		return object;
	}
	
    /**
     * Prefers a temp-file stream keyed by the item's media data path and falls back to the content
     * resolver. A missing file, or an object that is not a MediaStoreItem, gives null.
     */
    protected InputStream openDataInputStream(DIDLObject obj)
    {
        try
        {
            if(obj instanceof MediaStoreItem)
            {
                MediaStoreItem mediaStoreItem = (MediaStoreItem)obj;
                Uri uri = mediaStoreItem.getMediaStoreUri();
                InputStream tempFileInputStream = MediaStoreTempFile.getInstance().getTempFileInputStream(mediaStoreItem.getMediaData());
                if(tempFileInputStream != null){
                    Log.d("openDataInputStream","------------> open temp file : " + uri);
                    return tempFileInputStream;
                }
                return getContext().getContentResolver().openInputStream(uri);
            }
        }
        catch (FileNotFoundException ex)
        {
            log.fine("Data not found, can't open input stream: " + obj);
        }
        return null;
    }

    /**
     * Returns the larger of the recorded size and the on-disk file length when the media data path
     * names an existing file, and the recorded size otherwise; objects that are not MediaStoreItem
     * give 0. For example, a recorded 4000 with a 5000-byte file gives 5000.
     */
    protected long getSizeInBytes(DIDLObject obj)
    {if(obj instanceof MediaStoreItem)
    {
        long file_size = ((MediaStoreItem) obj).getSizeInBytes();
        String img_path = ((MediaStoreItem) obj).getMediaData();
        if(img_path != null && img_path.length() > 0)
        {
            File file = new File(img_path);
            if(file != null && file.exists()){
                   Log.d("test","====>file_size(MediaStore) = " + file_size
                        + ",size_by_filepath=" + file.length());
                   if(file_size < file.length()){
                       return file.length();
                   }
               }
            return file_size;
        }
        else
        {
            return file_size;
        }
    }
    return 0;
    }

    
    /**
     * Null for objects that are not MediaStoreItem, and handle then sets no content type.
     */
    protected MimeType getMimeType(DIDLObject obj)
    {
        if(obj instanceof MediaStoreItem)
        {
            return ((MediaStoreItem)obj).getMimeType();
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds identifiers by appending a random number after a dash.
     */
    public static class ID
    {

        public static final String SEPARATOR = "-";
        /**
         * Seeded once from the current time when the class loads, and shared by all callers.
         */
        private static Random random = new Random(new Date().getTime());

        public static String random()
        {
            // nextInt(99999) yields 0 to 99998, so the suffix has one to five digits.
            return Long.toString(random.nextInt(99999));
        }

        public static String appendRandom(DIDLObject object)
        {
            return appendRandom(object.getId());
        }

        /**
         * For identifier "12" this gives something like "12-4821"; separate calls can repeat a
         * suffix.
         */
        public static String appendRandom(String id)
        {
            return id + SEPARATOR + random();
        }
    }

}
