/*
 * Exposes a media-store entry's id, URI, MIME type, size, metadata and media data string, which
 * MediaStoreContent opens as a file path.
 */
package com.lanvitia.content;

import android.net.Uri;

import org.seamless.util.MimeType;

public interface MediaStoreItem
{
    public long getMediaStoreId();

    public Uri getMediaStoreUri();

    public MimeType getMimeType();

    public String getMediaData();

    public long getSizeInBytes();

    public String getMetaData();
}
