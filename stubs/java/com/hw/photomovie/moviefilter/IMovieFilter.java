/*
 * Stand-in for the photo-movie library's filter interface (the photo-movie renderer is not rebuilt).
 */
package com.hw.photomovie.moviefilter;

public interface IMovieFilter {
}
