/*
 * Stand-in for the Siemens phone API's vibration motor, a device: it prints one line with the
 * duration.
 */
package com.siemens.mp.game;

public class Vibrator {
	public static void triggerVibrator(int ms) {
		System.out.println("Vibrator: " + ms + " ms");
	}
}
