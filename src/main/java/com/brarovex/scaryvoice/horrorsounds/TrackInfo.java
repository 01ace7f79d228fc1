/*
 * Plain holder of tags; each field is null when the file lacks that tag.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist, album, year;
}
