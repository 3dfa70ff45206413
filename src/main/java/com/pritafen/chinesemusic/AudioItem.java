/*
 * Holds one track's url, title, description and track type as public fields that the constructor
 * fills in the order given.
 */
package com.pritafen.chinesemusic;

/**
 * One track of a playlist.
 */
public class AudioItem {

    // address of the track's audio
    public String url;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
