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
	public final void onError(String source, int errCode) {
		// Only ERROR_PAGE and ERROR_IO store the failing stream url in lastFailedUrl. All other
		// codes are ignored.
		switch (errCode) {
		case TrackInfoLoadTask.ERROR_PAGE:
		case TrackInfoLoadTask.ERROR_IO:
			radio.lastFailedUrl = source;
			break;
		}
	}
}
