/*
 * Closes the radio's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio71056 radio;

	TrackInfoFailureRunnable(Radio71056 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
