/*
 * Declares the only playback mode, STREAM, for podcast episodes.
 */
package com.brametix.ringtonesmobilelegends;

/** How podcast episodes are played. */
public enum PlayerType {
    STREAM
}
