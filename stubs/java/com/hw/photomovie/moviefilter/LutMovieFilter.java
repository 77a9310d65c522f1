/*
 * Stand-in for the photo-movie library's colour-lookup-table filter (the photo-movie renderer is not
 * rebuilt): it only keeps which table was chosen.
 */
package com.hw.photomovie.moviefilter;

public class LutMovieFilter extends BaseMovieFilter {

    public enum LutType {
        A, B, C, D, E
    }

    private final LutType mLutType;

    public LutMovieFilter(LutType lutType) {
        // The table is only kept; unlike the library's filter, nothing is ever drawn with it.
        mLutType = lutType;
    }
}
