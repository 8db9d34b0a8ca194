/*
 * Empty abstract class with no members; it holds no state or behaviour.
 */
package app.ui;

public abstract class PlaybackStateSwitchMap {}
