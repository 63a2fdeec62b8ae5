/*
 * Application subclass that keeps the current song index and current playlist index in memory.
 * Both start at -1 until set and are lost when the process ends.
 */
package com.om.mahalaxmi.namo;

import com.brivofen.icm.IcmApp;

public class App extends IcmApp {
	//Current selected song index from all songs
	private int currentSelectedSongIndex=-1;
    //Current PLaylist index
    private long currentPlaylistIndex=-1;
	@Override
	public void onCreate() {
		super.onCreate();
	}
	protected void setCurrentSelectedSongIndex(int _currentSelectedSongIndex) {
		currentSelectedSongIndex=_currentSelectedSongIndex; 
	}
	
	protected int getCurrentSelectedSongIndex() {
		return currentSelectedSongIndex;
	}

    protected void setCurrentPlaylistIndex(long _currentPlaylistIndex) {
        currentPlaylistIndex=_currentPlaylistIndex;
    }

    protected long getCurrentPlaylistIndex() {
        return currentPlaylistIndex;
    }
}
