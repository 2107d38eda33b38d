/*
 * Builds DIDL-Lite XML for one MP3 music track by filling a fixed template with the ids, the
 * escaped title and album, the size, the duration and the resource URL.
 */
package com.lanvitia.dlna;

public class DLNAMetaData
{
	private static final String AUDIO_FMT = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"%s\" parentID=\"%s\" restricted=\"0\"><dc:title>%s</dc:title><dc:creator>System</dc:creator><upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:album>%s</upnp:album><dc:date>2015-07-05</dc:date><res protocolInfo=\"%s\" size=\"%s\" duration=\"%s\">%s</res></item></DIDL-Lite>";
	private static final String AUDIO_PROTOCOL_MPEG = "http-get:*:audio/mp3:*";
	public static String buildAudioMeta(String itemId, String parentID, String title, String album, int fileSize, int duration, String resUrl)
	{
		String metaData = null;
		// Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, then "01:02:05".
		final int hour = duration / 3600;
		final int min = duration % 3600 / 60;
		final int sec = duration % 3600 % 60;
		final String durStr = String.format("%02d:%02d:%02d", hour, min, sec);
		// The arguments follow the placeholder order of AUDIO_FMT, and only the title and album
		// are escaped.
		metaData = String.format(AUDIO_FMT, itemId, parentID, escapeXml(title), escapeXml(album), AUDIO_PROTOCOL_MPEG, Integer.toString(fileSize), durStr, resUrl);
		return metaData;
	}

	private static String escapeXml(String s)
	{
		if (s == null)
		{
			// A null value then appears as "null" in the output of String.format.
			return null;
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
