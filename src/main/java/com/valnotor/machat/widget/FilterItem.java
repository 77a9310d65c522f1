/*
 * Describes one selectable movie filter by an image resource, a display name and a FilterType.
 * initFilter turns that type into a photomovie filter object and builds a new one on each call.
 */
package com.valnotor.machat.widget;

import com.hw.photomovie.moviefilter.BaseMovieFilter;
import com.hw.photomovie.moviefilter.CameoMovieFilter;
import com.hw.photomovie.moviefilter.GrayMovieFilter;
import com.hw.photomovie.moviefilter.IMovieFilter;
import com.hw.photomovie.moviefilter.KuwaharaMovieFilter;
import com.hw.photomovie.moviefilter.LutMovieFilter;
import com.hw.photomovie.moviefilter.SnowMovieFilter;

public class FilterItem {
    public int imgRes;
    public String name;
    public FilterType type;

    public FilterItem(int imgRes, String name, FilterType type) {
        this.imgRes = imgRes;
        this.name = name;
        this.type = type;
    }

    /**
     * Maps each type to one filter class; the five LUT types share LutMovieFilter and differ only
     * in LutType A to E. NONE has no case, so for NONE the method returns null.
     */
    public IMovieFilter initFilter() {
        BaseMovieFilter baseMovieFilter = null;
        switch (type) {
            case GRAY:
                baseMovieFilter = new GrayMovieFilter();
                break;
            case SNOW:
                baseMovieFilter = new SnowMovieFilter();
                break;
            case CAMEO:
                baseMovieFilter = new CameoMovieFilter();
                break;
            case KUWAHARA:
                baseMovieFilter = new KuwaharaMovieFilter();
                break;
            case LUT1:
                baseMovieFilter = new LutMovieFilter(LutMovieFilter.LutType.A);
                break;
            case LUT2:
                baseMovieFilter = new LutMovieFilter(LutMovieFilter.LutType.B);
                break;
            case LUT3:
                baseMovieFilter = new LutMovieFilter(LutMovieFilter.LutType.C);
                break;
            case LUT4:
                baseMovieFilter = new LutMovieFilter(LutMovieFilter.LutType.D);
                break;
            case LUT5:
                baseMovieFilter = new LutMovieFilter(LutMovieFilter.LutType.E);
                break;
        }
        return baseMovieFilter;
    }
}
