/*
 * Holds a device's song queue plus a current song and a current resource. The current song must be
 * in the queue, and the current resource must be among that song's reses. Setters refuse values
 * that break these rules by returning false, and getCurSongInfoIndex falls back to the first song
 * once the current one has left the list.
 */
package com.ixbelia.fplay.device;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DevicePlayList {
	private List<MusicSongInfo> Songlist = new ArrayList<MusicSongInfo>();
	private MusicSongInfo curSongInfo;
	private MusicResourceInfo curresInfo;
	
	public List<MusicSongInfo> getSonglist(){
		return Songlist;
	}
	
	/**
	 * Stores the given list itself, so the caller's later changes show here and clearSonglist
	 * empties the caller's list.
	 */
	public void setSonglist(List<MusicSongInfo> songlist){
		Songlist = songlist;
	}
	
	public void clearSonglist(){
		Songlist.clear();
	}
	
	public void removeSongInfo(MusicSongInfo object){
		if(!IsSonglistNull()){
			Songlist.remove(object);
		}
	}
	/**
	 * Removes by position, without the bounds check that getSongInfo(int) applies.
	 */
	public void removeSongInfo(int location){
		if(!IsSonglistNull()){
			Songlist.remove(location);
		}
	}
	
	public int getSonglistSize(){
		return Songlist.size();
	}
	
	public MusicSongInfo getSongInfo(){
		return IsSonglistNull()?null:Songlist.get(0);
	}
	public MusicSongInfo getSongInfo(int location){
		return !IsSonglistNull()&&location>=0&&location<getSonglistSize()?Songlist.get(location):null;
	}
	public boolean IsSonglistNull(){
		return Songlist.size()==0;
	}
	public void AddSongInfo(MusicSongInfo object){
		Songlist.add(object);
	}
	
	public boolean InSonglist(MusicSongInfo object){
		return Songlist.contains(object);
	}
	
	public void AddSongInfo(Collection<MusicSongInfo> collection){
		Songlist.addAll(collection);
	}
	public void AddSongInfo(List<MusicSongInfo> list){
		Songlist.addAll(list);
	}

	public MusicSongInfo getCurSongInfo() {
		return curSongInfo;
	}
	/**
	 * Returns -1 when there is no current song or the list is empty. If the current song is no
	 * longer in the list, e.g. after removeSongInfo, the first song becomes current and 0 is
	 * returned.
	 */
	public int getCurSongInfoIndex(){
		if(curSongInfo==null)return -1;
		if(IsSonglistNull())return -1;
		int record = Songlist.indexOf(curSongInfo);
		if(record==-1){
			curSongInfo = getSongInfo(0);
			return 0;
		}
		return record;
	}

	public boolean setCurSongInfo(MusicSongInfo object) {
		if(IsSonglistNull())return false;
		if(InSonglist(object)){
			this.curSongInfo = object;
			return true;
		}
		return false;
	}



	public MusicResourceInfo getCurresInfo() {
		return curresInfo;
	}



	/**
	 * Accepted only when the list is non-empty, the current song is still in it, and curresInfo is
	 * one of that song's reses.
	 */
	public boolean setCurresInfo(MusicResourceInfo curresInfo) {
		if(IsSonglistNull())return false;
		if(curSongInfo==null)return false;
		if(!InSonglist(curSongInfo))return false;
		if(curSongInfo.reses.size()<0)return false;
		if(curSongInfo.reses.contains(curresInfo)){
			this.curresInfo = curresInfo;
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "DevicePlayList [Songlist=" + Songlist.size() + "]";
	}
	

}
