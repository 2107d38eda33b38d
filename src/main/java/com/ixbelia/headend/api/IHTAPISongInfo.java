/*
 * Fetches song metadata for one id or several and turns the reply into MusicSongInfo objects kept
 * in mSongInfo. The constructor picks the request target, parse fills the list from the body, and
 * the getters read it afterwards, so they return an empty list or null until parse has run.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.app.ApiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IHTAPISongInfo extends IHTAPIBase {
    private List<MusicSongInfo> mSongInfo = new ArrayList<MusicSongInfo>();

    public IHTAPISongInfo(Context context, long songId) {
        super(context, ApiUtils.getApiSongInfo(songId), null);
    }

    public IHTAPISongInfo(Context context, long[] songIds) {
        super(context, ApiUtils.getApiSongInfo(songIds), null);
    }

    @Override
    protected void parse(String data) {
        try{
            // A body starting with "[" is read as an array with one song per element; anything
            // else is read as a single object. Parsing stops at the first failing element, keeping
            // the songs added before it.
            if(data.startsWith("[")){
                JSONArray json_array = new JSONArray(data);
                for(int i=0; i < json_array.length(); i++){
                    JSONObject json_obj = json_array.getJSONObject(i);
                    MusicSongInfo song = new MusicSongInfo();
                    song.parse(json_obj);
                    mSongInfo.add(song);
                }
            }else{
                JSONObject json_obj = new JSONObject(data);
                MusicSongInfo song = new MusicSongInfo();
                song.parse(json_obj);
                mSongInfo.add(song);
            }

        }catch(Exception ex){

        }
    }

    public MusicSongInfo getSongInfo(){
        return mSongInfo.size()>0? mSongInfo.get(0) : null;
    }

    public List<MusicSongInfo> getSongInfos(){
        return mSongInfo;
    }
}
