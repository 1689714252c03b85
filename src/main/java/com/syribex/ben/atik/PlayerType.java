/*
 * A single-value enum naming how audio is played: streaming.
 */
package com.syribex.ben.atik;

/**
 * How the audio is played. Only streaming through the app's AudioService exists.
 */
public enum PlayerType {
    STREAM
}
