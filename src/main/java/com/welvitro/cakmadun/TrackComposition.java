package com.welvitro.cakmadun;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks that make up one play item, in playing order: one file for a plain audio file.
 */
public class TrackComposition {
    public final List<String> tracks = new ArrayList<>();
}
