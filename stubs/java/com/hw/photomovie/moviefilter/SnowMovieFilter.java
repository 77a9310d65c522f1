/*
 * Stand-in for the photo-movie library's snow filter (the photo-movie renderer is not rebuilt).
 */
package com.hw.photomovie.moviefilter;

public class SnowMovieFilter extends BaseMovieFilter {
}
