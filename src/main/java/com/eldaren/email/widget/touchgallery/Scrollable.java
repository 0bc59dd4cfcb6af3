package com.eldaren.email.widget.touchgallery;

/**
 * A page that may take a horizontal drag itself before ExtendedViewPager turns the page.
 */
public interface Scrollable {
    /**
     * True when the page can still scroll by dx pixels horizontally (negative towards its left
     * edge), so the pager leaves the drag to it.
     */
    boolean scrollBy(int dx);
}
