/*
 * Presets SpacesItemDecoration with kind 2, so callers give only the space in pixels.
 */
package com.ixbelia.soundbox.utils;

/**
 * A gap of space px above every row of a list: SpacesItemDecoration's "top" kind.
 */
public class SpaceItemDecoration extends SpacesItemDecoration {

    public SpaceItemDecoration(int space) {
        super(space, 2);
    }
}
