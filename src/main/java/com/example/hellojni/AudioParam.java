/*
 * Plain holder for frequency, channel and sample-bit values that configure the player.
 */
package com.example.hellojni;

public class AudioParam {

	int mFrequency;
	int mChannel;
	int mSampBit;

}
