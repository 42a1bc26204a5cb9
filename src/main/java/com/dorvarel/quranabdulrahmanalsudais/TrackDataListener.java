package com.dorvarel.quranabdulrahmanalsudais;

final class TrackDataListener implements TrackInfoLoadTask.PlaybackListener {
	final Radio71056 radio;
	final AudioItem item;

	TrackDataListener(Radio71056 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		radio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String message, int errCode) {
		// Only error codes -3 and -1 store the message in lastBadHtml. All other codes are
		// ignored.
		switch (errCode) {
		case -3:
		case -1:
			radio.lastBadHtml = message;
			break;
		}
	}
}
