/*
 * Pairs a ColorPreference with the ColorWheelDialog opened for it. ColorPreference.onClick passes
 * it to the dialog as the callback.
 */
package com.prisanex.bookreader;

class ColorPickerBinding
{
        final ColorPreference preference;
        final ColorWheelDialog dialog;

        ColorPickerBinding(final ColorPreference p, final ColorWheelDialog d)
        {
           preference = p;
           dialog = d;
        }
}
