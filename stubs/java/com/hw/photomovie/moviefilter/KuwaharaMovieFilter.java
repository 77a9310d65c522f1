/*
 * Stand-in for the photo-movie library's kuwahara filter (the photo-movie renderer is not rebuilt).
 */
package com.hw.photomovie.moviefilter;

public class KuwaharaMovieFilter extends BaseMovieFilter {
}
