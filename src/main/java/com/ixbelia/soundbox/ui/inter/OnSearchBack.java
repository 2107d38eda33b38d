/*
 * Lets a search result page ask its host for the next page of one category.
 */
package com.ixbelia.soundbox.ui.inter;

/**
 * A search result page scrolled to its end: the host loads the next page of that category
 * (3 talking books, 4 radios).
 */
public interface OnSearchBack {
    void searchBottoming(int tag);
}
