/*
 * Sound output driven by AlarmController; isPlaying lets setPlayer carry a running sound over to a
 * new player.
 */
package com.alvatia.alvatia.alarm;

public interface AlarmPlayer {

    void start();

    void stop();

    boolean isPlaying();
}
