// Stands in for the com.rentavan.charts chart library (not served here): how columns look.
package com.rentavan.charts;

/**
 * Columns are filled flat in the area colour until another fill style is set, and outlined in the
 * line colour.
 */
public class ColumnSeriesStyle extends SeriesStyle {

    ColumnSeriesStyle() {
        super(FillStyle.FLAT);
    }
}
