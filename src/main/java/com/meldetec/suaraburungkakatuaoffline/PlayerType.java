package com.meldetec.suaraburungkakatuaoffline;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
