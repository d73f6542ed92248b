package ru.weldalix.chat.chatsdk.audiorecord;

/**
 * Current input volume, from 0 to 1.
 */
public interface VolumeListener {
    float getVolume();
}
