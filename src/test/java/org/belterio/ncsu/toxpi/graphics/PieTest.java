/*
 * Builds one three-slice pie with animation on the JavaFX thread and checks its key frame, a
 * drawing onto a canvas, and the SVG export. The same Builder produces all three outputs, so they
 * share the radii, lengths and missing fractions.
 */
package org.belterio.ncsu.toxpi.graphics;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import static org.belterio.ncsu.toxpi.TestUtils.fx;
import static org.belterio.ncsu.toxpi.utils.ToxPiConfig.PIE_DURATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class PieTest
{

    @Test
    void buildAnimatesDrawPaintsAndSvgHasAPathPerSlice() throws Exception
    {
        Pie.Builder builder = new Pie.Builder()
            .radii(new double[] {0, 1, 0.5})
            .lengths(new double[] {1, 1, 2})
            .missing(new double[] {0, 0.5, 1})
            .animate(true);
        // Building creates scene nodes, so it runs on the JavaFX thread through fx.
        Pie pie = fx(() -> builder.build(100, 100));
        // Radii 0, 1 and 0.5 become 0.1, 1 and 0.55 of the 45 px half-size.
        assertEquals(PIE_DURATION, pie.getKeyFrame().getTime());
        // Six key values hold three distinct end values; rounding to 0.01 absorbs float error, as
        // 0.55 × 45 need not come out as exactly 24.75.
        assertEquals(6, pie.getKeyFrame().getValues().size());
        assertEquals(Set.of(4.5, 45.0, 24.75), pie.getKeyFrame().getValues().stream()
            .map((value) -> Math.round((Double)value.getEndValue() * 100) / 100.0).collect(Collectors.toSet()));

        WritableImage image = fx(() ->
        {
            Canvas canvas = new Canvas(100, 100);
            builder.draw(canvas.getGraphicsContext2D(), 100, 100);
            return canvas.snapshot(null, null);
        });
        // Slice 1 runs from 90 to 180 degrees, the upper left, at full radius.
        Color inSlice = image.getPixelReader().getColor(25, 30);
        assertEquals(1.0, inSlice.getOpacity(), 0.01);
        assertNotEquals(Color.WHITE, inSlice);

        List<String> svg = builder.toSVG(100, 100, 2);
        for (int i = 0; i < 3; i++)
        {
            // Every slice's path must reference its own fill id, exactly once.
            final String fill = "url(#color" + i + "a)";
            assertEquals(1, svg.stream().filter((line) -> line.startsWith("   <path") && line.contains(fill)).count());
        }
        // Slice 1 is half missing.
        assertEquals(1, svg.stream().filter((line) -> line.contains("fill=\"#808080\"")).count());
    }

}
