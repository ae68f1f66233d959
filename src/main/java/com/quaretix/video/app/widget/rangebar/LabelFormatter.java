/*
 * Single-method callback that turns a thumb's raw label string into the text it displays.
 */
package com.quaretix.video.app.widget.rangebar;

public interface LabelFormatter {
   String format(String value);
}
