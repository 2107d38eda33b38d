// Stand-in for Cling 1.x org.teleal.cling.support.model.PositionInfo (the outputs of AVTransport GetPositionInfo).
package org.teleal.cling.support.model;

import java.util.Map;

public class PositionInfo {

    private final long track;
    private final String trackDuration;
    private final String trackMetaData;
    private final String trackURI;
    private final String relTime;
    private final String absTime;

    public PositionInfo(Map<String, Object> outputs) {
        Object track = outputs.get("Track");
        this.track = track == null ? 0 : Long.parseLong(track.toString());
        this.trackDuration = text(outputs.get("TrackDuration"));
        this.trackMetaData = text(outputs.get("TrackMetaData"));
        this.trackURI = text(outputs.get("TrackURI"));
        this.relTime = text(outputs.get("RelTime"));
        this.absTime = text(outputs.get("AbsTime"));
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public long getTrack() {
        return track;
    }

    public String getTrackDuration() {
        return trackDuration;
    }

    public String getTrackMetaData() {
        return trackMetaData;
    }

    public String getTrackURI() {
        return trackURI;
    }

    public String getRelTime() {
        return relTime;
    }

    public String getAbsTime() {
        return absTime;
    }

    @Override
    public String toString() {
        return "(PositionInfo) Track: " + track + " RelTime: " + relTime + " Duration: " + trackDuration
                + " URI: " + trackURI;
    }
}
