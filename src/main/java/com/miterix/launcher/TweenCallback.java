/*
 * Receives the start of a tween, each value change with its completion fraction, and its end.
 */
package com.miterix.launcher;

interface TweenCallback {
    public void onTweenStarted();
    public void onTweenValueChanged(float newValue, float percentage);
    public void onTweenFinished();
 }
