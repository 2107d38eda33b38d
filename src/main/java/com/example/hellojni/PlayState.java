package com.example.hellojni;

/**
 * Audio status for list
 */
public interface PlayState {
	/** off line */
	int MPS_UNINIT = 0;

	/** prepare a page of list */
	int MPS_PREPARE = 1;

	/** play a page of list */
	int MPS_PLAYING = 2;

	/** pause */
	int MPS_PAUSE = 3;
}
