/*
 * Stand-in for React Native's runtime, which cannot run here (its JavaScript engine is native
 * Android code). It does the host's plain part for the player module; no JavaScript runs.
 */
package com.facebook.react.uimanager;

/** Makes the native views that JavaScript lays out. */
public abstract class ViewManager {
}
