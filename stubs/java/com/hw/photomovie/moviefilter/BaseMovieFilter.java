/*
 * Stand-in for the photo-movie library's base filter (the photo-movie renderer is not rebuilt).
 */
package com.hw.photomovie.moviefilter;

public class BaseMovieFilter implements IMovieFilter {
}
