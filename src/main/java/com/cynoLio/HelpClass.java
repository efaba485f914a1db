/*
 * Holds shared helper state: per-instance volume counters for a logarithmic fade, static flags for
 * recording and the running alarm, and one static player for immediate playback. Each volume
 * getter steps its counter by 2 and maps it through 1 - ln(50 - n)/ln(50). Up and down calls must
 * therefore pair up to return to silence, or resetVolumes zeroes the counters directly.
 */
package com.cynoLio;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HelpClass {

	private static boolean isRecording;
	private static MediaPlayer playNowPlayer;
	public static boolean CBRisRunning;
	/**
	 * Curve base; the counter n is subtracted from it, and n = 0 gives volume 0.
	 */
	private static int MAX_VOLUME = 50;
	private int hzVolume = 0;
	private int MPVolume = 0;

	public float getHzVolumeUp() {
		hzVolume = hzVolume + 2;
		return (float) (1 - (Math.log(MAX_VOLUME - hzVolume) / Math.log(MAX_VOLUME)));
	}

	public float getMPVolumeUp() {
		MPVolume = MPVolume + 2;
		return (float) (1 - (Math.log(MAX_VOLUME - MPVolume) / Math.log(MAX_VOLUME)));
	}

	public float getVolumeZero() {
		return (float) (1 - (Math.log(MAX_VOLUME + 0) / Math.log(MAX_VOLUME)));
	}

	public float getHzVolumeDown() {
		hzVolume = hzVolume - 2;
		return (float) (1 - (Math.log(MAX_VOLUME - hzVolume) / Math.log(MAX_VOLUME)));
	}

	public float getMPVolumeDown() {
		MPVolume = MPVolume - 2;
		return (float) (1 - (Math.log(MAX_VOLUME - MPVolume) / Math.log(MAX_VOLUME)));
	}

	public void resetVolumes() {
		hzVolume = 0;
		MPVolume = 0;
	}

	public HelpClass() {
	}

	public String getFileName() {
		Calendar cal = Calendar.getInstance();
		// Hyphens rather than colons between time fields keep the timestamp usable as a file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		return (sdf.format(cal.getTime()));
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setRecordungTrue() {
		isRecording = true;
	}

	public void setRecordingFalse() {
		isRecording = false;
	}

	/**
	 * Only builds the path to the Aufnahme folder under external storage; it does not create it.
	 */
	public File OutPutFolder() {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		return new File(dir, "Aufnahme");
	}

	/**
	 * One immediate-playback player is shared by all instances, and any earlier one is released
	 * first.
	 */
	public void PlayNow(File file) {
		if (playNowPlayer != null) {
			playNowPlayer.release();
		}
		playNowPlayer = new MediaPlayer();
		try {
			playNowPlayer.setDataSource(file.getAbsolutePath());
			playNowPlayer.prepare();
			playNowPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		playNowPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {

						PlayNowReset();
					}
				});
	}

	public boolean getPlayNowPlaying() {
		if (playNowPlayer == null) {
			return false;
		} else {
			return playNowPlayer.isPlaying();
		}
	}

	/**
	 * Stops and resets the player but keeps the object, so getPlayNowPlaying reports false
	 * afterwards.
	 */
	public static void PlayNowReset() {
		if (playNowPlayer != null) {
			playNowPlayer.stop();
			playNowPlayer.reset();
		}
	}

	public static boolean getCBRisRunning() {
		return CBRisRunning;
	}

	public static void setCBRTrue() {
		CBRisRunning = true;
	}

	public static void setCBRFalse() {
		CBRisRunning = false;
	}

}
