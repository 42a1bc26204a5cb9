/*
 * Two playback choices whose constant names are also the stored preference values, so renaming one
 * changes what a saved setting matches.
 */
package com.dorvarel.quranabdulrahmanalsudais;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first and then
 * played from the file. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_FIRST
}
