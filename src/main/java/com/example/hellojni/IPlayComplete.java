/*
 * Declares a single no-argument callback, onPlayComplete, for implementers.
 */
package com.example.hellojni;

public interface IPlayComplete {
	void onPlayComplete();
	
}
