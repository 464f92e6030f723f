package com.alvatia.alvatia;

/**
 * Attributes belonging to custom views.
 */
public final class ProgressBarAttrs {

    /**
     * Attributes belonging to the DottedProgressBar view.
     */
    public static final class DottedProgressBarStyleable {

        /**
         * Attributes that can be used with a DottedProgressBar.
         *
         * @see #DottedProgressBar_dots_count
         */
        public static final int[] DottedProgressBar = {

                2130771968
        };
        /**
         * This symbol is the offset where the dots_count
         * attribute's value can be found in the {@link #DottedProgressBar} array.
         */
        public static final int DottedProgressBar_dots_count = 0;
    }
}
