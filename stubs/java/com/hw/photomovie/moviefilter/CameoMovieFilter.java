/*
 * Stand-in for the photo-movie library's cameo filter (the photo-movie renderer is not rebuilt).
 */
package com.hw.photomovie.moviefilter;

public class CameoMovieFilter extends BaseMovieFilter {
}
