/*
 * Answers player-preference queries; the player type is fixed at STREAM and the context is never
 * read.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.content.Context;

/** Player preferences. */
public class PodcastPreferences {

    /** @return {@link PlayerType#STREAM}, the only player */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
