package com.unity3d.player;

/**
 * Stand-in for the Unity player's resource class: it holds no drawables, so a look-up by name
 * finds none.
 */
public final class R {
    public static final class drawable {
    }
}
