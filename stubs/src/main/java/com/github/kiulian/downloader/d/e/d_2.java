// Stand-in for a video-info type of a downloader library (java-youtube-downloader), which is not
// served. Only two empty callbacks name it, so it is an empty type.
package com.github.kiulian.downloader.d.e;

/**
 * Video information; empty.
 */
public class d_2 {
}
