/*
 * Receives loaded TrackInfo for one AudioItem: it closes dialog 3 and cancels the load, then
 * copies artist, album and year from the result (blank strings when the result is null) along with
 * the item's title and description. Next it updates now playing and marks track info as shown.
 * Last, it refreshes the playlist view and opens dialog 2.
 */
package com.dorvarel.quranabdulrahmanalsudais;

final class TrackInfoResultListener implements TrackInfoCallback {
	final Radio71056 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio71056 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelTrackInfoLoad();

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.refreshPlaylistView();
		radio.showDialog(2);
	}
}
