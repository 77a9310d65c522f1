/*
 * Stand-in for the photo-movie library's gray filter (the photo-movie renderer is not rebuilt).
 */
package com.hw.photomovie.moviefilter;

public class GrayMovieFilter extends BaseMovieFilter {
}
