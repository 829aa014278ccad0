package net.garrevik.kiwo;

/**
 * The local info pages from the assets' static folder, shown like any other web page.
 */
public class StaticWebView extends SimpleWebViewFragment {
}
