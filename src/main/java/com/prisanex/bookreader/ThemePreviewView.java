/*
 * Draws a theme preview swatch: a rounded background, an inset rounded border and, when the owning
 * ThemePreference is checked, a polyline built from fixed coordinate tables. Colors come from the
 * activity's palette row for the current night mode. bindTheme must run before the first draw,
 * because it creates the paints and sets the preference that drawContent reads.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

class ThemePreviewView extends BarView {

    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint glyphPaint;
    private Path  glyphPath = null;
    private ThemePreference preference;

    public ThemePreviewView(Context context) {
        super(context);
    }

    /**
     * Entries 0, 3 and 2 of the palette row fill the background, border and outline paints; the
     * method returns this for chaining.
     */
    ThemePreviewView bindTheme(ReaderActivity activity, ThemePreference owner) {
        setup(activity);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(activity.settings.colors[activity.settings.nightMode][0]);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(activity.settings.colors[activity.settings.nightMode][3]);
        glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyphPaint.setColor(activity.settings.colors[activity.settings.nightMode][2]);
        preference = owner;
        return this;
    }
    @Override
    public void drawContent(Canvas canvas, RectF area) {
        canvas.drawRoundRect(area, segmentHeight, segmentHeight, backgroundPaint);
        // The inset scales with parentHeight: at 100 pixels the border sits 3.3 in from each edge,
        // with a corner radius of segmentHeight minus 3.3.
        float offset = parentHeight * 0.033f;
        float corner = segmentHeight - offset;
        // The caller's RectF is shrunk in place, so the caller sees the inset bounds after this
        // call.
        area.left   += offset;
        area.top    += offset;
        area.right  -= offset;
        area.bottom -= offset;
        canvas.drawRoundRect(area, corner, corner, borderPaint);
        if(preference.checked) {
            // outline shown for the checked state, built once around the area's center
            if(glyphPath == null) {
                int point = 0;
                short[] cornerMaskX = {
                        -5355, -5374, -5454, -5624, -5841, -6023, -6081, -6264, -7276, -8364, -8586, -8848, -9062,
                        -9208, -9345, -9576, -9918, -10335, -10794, -11260, -11697, -12190, -12560, -13212, -13942,
                        -14664, -16338, -15594, -15281, -15010, -14802, -14708, -14625, -14469, -14032, -13430, -12901,
                        -12726, -12171, -10537, -8709, -7068, -5832, -5438, -5019, -4678, -4405, -4194, -3921, -3844,
                        -3667, -3407, -3053, -2745, -2642, -1902, 484, 4111, 8140, 11369, 12476, 13188, 13725, 14114,
                        14558, 14669, 14921, 15117, 15369, 15579, 15649, 16338, 15936, 15337, 14909, 14462, 13617,
                        11198, 8032, 5008, 2851, 2175, 1561, 959, 524, 135, -343, -1313, -1903, -2168, -2493, -2539,
                        -2986, -3909, -4840, -5300
                };
                short[] cornerMaskY = {
                        -12764, -12752, -12622, -12301, -11846, -11443, -11308, -10885, -8753, -6701, -6319,
                        -5862, -5477, -5205, -4916, -4552, -4044, -3441, -2792, -2148, -1558, -924, -488, 247, 1039,
                        1793, 3502, 4528, 4943, 5268, 5480, 5555, 5555, 5485, 5292, 5007, 4746, 4658, 4378, 3478, 2307,
                        1021, -110, -505, -922, -1256, -1513, -1701, -1895, -1915, -1746, -1450, -1045, -694, -577, 269,
                        2664, 5837, 8864, 11004, 11666, 12091, 12408, 12630, 12839, 12853, 12628, 12368, 12021, 11725,
                        11625, 10637, 10269, 9744, 9378, 8998, 8286, 6013, 2654, -1027, -3968, -4978, -5883, -6770,
                        -7565, -8219, -8987, -10727, -11791, -12242, -12724, -12761, -12812, -12852, -12838, -12799
                };
                // Each table entry is multiplied by this scale; at a parentHeight of 100 the scale
                // is 0.0025, so 16338 maps to about 40.8 pixels.
                float scale = parentHeight * 0.000025f;
                float cornerx = (area.left + area.right) / 2;
                float cornery = (area.top + area.bottom) / 2;
                glyphPath = new Path();
                // Y is subtracted, so positive table values point up from the center; the Y table
                // must be at least as long as the X table, which sets the point count.
                glyphPath.moveTo(cornerx + cornerMaskX[point] * scale,
                                 cornery - cornerMaskY[point] * scale); // move
                ++point;
                // Each later point adds a straight segment, and the path is left open.
                while(point < cornerMaskX.length) {
                    glyphPath.lineTo(cornerx + cornerMaskX[point] * scale,
                                     cornery - cornerMaskY[point] * scale);
                    ++point;
                }
            }
            canvas.drawPath(glyphPath, glyphPaint);
        }
    }
}
