// Stand-in for Cling 1.x org.teleal.cling.support.model.container.MovieGenre (container class
// object.container.genre.movieGenre).
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;

public class MovieGenre extends Container {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.genre.movieGenre");

    public MovieGenre() {
        super(CLASS);
    }
}
