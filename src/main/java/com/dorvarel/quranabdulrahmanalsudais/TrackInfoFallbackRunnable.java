/*
 * Fills the radio's track info from the item alone: it closes dialog 3, cancels the pending load
 * and refreshes the playlist view. It then sets the title and description from the item, blanks
 * artist, album, year and shoutcast, updates now playing and opens dialog 2.
 */
package com.dorvarel.quranabdulrahmanalsudais;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio71056 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio71056 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoLoad();
		radio.refreshPlaylistView();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
