/*
 * A single-value enum; STREAM is the only way of playing.
 */
package com.lorrerel.joker;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
