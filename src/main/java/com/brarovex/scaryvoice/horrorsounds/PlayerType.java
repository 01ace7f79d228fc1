/*
 * Lists the player kinds; STREAM is the only constant defined.
 */
package com.brarovex.scaryvoice.horrorsounds;

/** The kind of player; this build has one. */
public enum PlayerType {
    STREAM
}
