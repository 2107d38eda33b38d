package com.example.hellojni;

/**
 * Output audio status for list
 */
public interface OnPlayStatus {
    /**
     * Called when playback ends; HelloJni registers an empty implementation.
     */
    void onPlayComplete();
	
}
