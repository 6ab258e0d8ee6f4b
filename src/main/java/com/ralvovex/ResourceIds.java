package com.ralvovex;

/**
 * The resources that the widgets read.
 */
final class ResourceIds {

    static final class Styleable {

        /**
         * The SlidingPanel styleable; its first attribute is the slide duration in milliseconds.
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
