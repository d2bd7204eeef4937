/*
 * Callback for a click on a video in a web view, given the video's URL.
 */
package cn.norlerel.app.common;

public interface OnWebViewVideoListener {
    void onVideoClick(String videoUrl);
}
