/*
 * Callback for a click on an image in a web view, given the large image's URL.
 */
package cn.norlerel.app.common;

public interface OnWebViewImageListener {
    void onImageClick(String bigImageUrl);
}
