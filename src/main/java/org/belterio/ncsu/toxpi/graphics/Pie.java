/*
 * Builds a pie whose slice widths come from `lengths`, rescaled to degrees summing to 360. Each
 * slice's radius comes from a score mapped into 0.1..1, and a central hub is shaded per slice by
 * its missing fraction. Builder setters collect and rescale the data. The same geometry is then
 * rendered three ways: `build` makes a JavaFX `Pane` of shape nodes plus a `KeyFrame` that can
 * grow slices out from hub size, `draw` paints onto a canvas `GraphicsContext`, and `toSVG` emits
 * SVG element strings. With `showCI`, each slice is layered as a pale wedge to `radiiHi`, a
 * full-colour wedge to `radiiLo` on top, and an unfilled outline at the point radius. `lengths`
 * must be set before any render call, since its size fixes the slice count, and `radii`, `missing`
 * and, with bands, `radiiLo` and `radiiHi` need at least that many entries.
 */
package org.belterio.ncsu.toxpi.graphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.RadialGradient;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Ellipse;

import static org.belterio.ncsu.toxpi.utils.ToxPiConfig.MODENA_COLORS;
import static org.belterio.ncsu.toxpi.utils.ToxPiConfig.PIE_DURATION;
import static org.belterio.ncsu.toxpi.utils.Utility.sf;

/**
 * Holds the pane and key frame from one `Builder.build` call; to grow the slices the caller has to
 * put the key frame in a `Timeline` and play it.
 */
public class Pie {
  private final Pane pane;
  private final KeyFrame keyFrame;

  /**
   * Only reachable through `Builder.build`, which fills the builder's `pane` and `keyFrame` just
   * before calling this.
   */
  private Pie(Builder builder) {
    pane = builder.pane;
    keyFrame = builder.keyFrame;
  }

  public Pane getPane() {
    return pane;
  }

  /**
   * When `animate` was off the frame carries no key values, so playing it moves nothing.
   */
  public KeyFrame getKeyFrame() {
    return keyFrame;
  }


  /**
   * Reusable: each `build` replaces `pane` and `keyFrame`, while the data arrays and selection
   * persist between builds.
   */
  public static class Builder {
    private Pane pane;
    private KeyFrame keyFrame;

    /**
     * Radii as fractions of the outer radius, already mapped into 0.1..1; `radiiLo` and `radiiHi`
     * hold the band limits on the same scale.
     */
    private double[] radii;
    private double[] radiiLo;
    private double[] radiiHi;
    /**
     * Angular widths in degrees after `rescaleLengths`; its length is the slice count n for all
     * three render methods.
     */
    private double[] lengths;
    /**
     * Used unscaled as 1 minus a gray level, so 0 shades a hub wedge white and 1 black; values
     * must lie in 0..1 for a valid gray.
     */
    private double[] missing;
    /**
     * `build` reads `colors[i]` directly, while `draw` wraps the index with modulo.
     */
    private Color[] colors;
    private Color borderColor;
    private boolean showCI;
    private boolean animate;

    /**
     * Stroke colour for highlight outlines, which only `build` draws.
     */
    private final Color selectColor = Color.web("#039ED3");
    private final List<KeyValue> keyValues = new ArrayList<>();
    /**
     * Slice indices to outline in `build`; kept as this builder's own list.
     */
    private final List<Integer> select = new ArrayList<>();

    public Builder() {
      borderColor = Color.WHITE;
      showCI = false;
      animate = false;
      colors = MODENA_COLORS;
    }


    /**
     * Maps each value v to 0.1 + 0.9v in place, so 0 becomes 0.1, 0.5 becomes 0.55 and 1 stays
     * 1.0. The 0.1 floor equals the hub radius, so a zero score ends at the hub edge. The caller's
     * array is changed and returned, so passing one array twice rescales it twice.
     */
    private double[] rescaleRadii(double[] x){
      for( int i = 0 ; i < x.length ; i++ )
        x[i] = 0.1 + 0.9*x[i];
      return x;
    }

    /**
     * Scales in place so the widths sum to 360 degrees, keeping their proportions.
     */
    private double[] rescaleLengths(double[] x){
      double totalLength = 0;
      for( int i = 0 ; i < x.length ; i++ )
        totalLength += x[i];
      // Turns the total into a per-degree divisor; for [1, 1, 2] the total 4 becomes 4/360, giving
      // 90, 90 and 180 degrees.
      totalLength /= 360.0;
      for( int i = 0 ; i < x.length ; i++ )
        x[i] /= totalLength;
      return x;
    }

    /**
     * Expects raw scores in 0..1 and keeps the caller's array, rescaled.
     */
    public Builder radii(double[] radii){
      this.radii = rescaleRadii(radii);
      return this;
    }

    public Builder radiiLo(double[] radiiLo){
      this.radiiLo = rescaleRadii(radiiLo);
      return this;
    }

    public Builder radiiHi(double[] radiiHi){
      this.radiiHi = rescaleRadii(radiiHi);
      return this;
    }

    public Builder lengths(double[] lengths){
      this.lengths = rescaleLengths(lengths);
      return this;
    }

    /**
     * Stored as given; no rescaling applies here.
     */
    public Builder missing(double[] missing){
      this.missing = missing;
      return this;
    }

    public Builder colors(Color[] colors){
      this.colors = colors;
      return this;
    }

    public Builder borderColor(Color borderColor){
      this.borderColor = borderColor;
      return this;
    }

    public Builder showCI(boolean showCI){
      this.showCI = showCI;
      return this;
    }

    public Builder animate(boolean animate){
      this.animate = animate;
      return this;
    }

    /**
     * Copies the elements, so later edits to the caller's list do not reach the builder.
     */
    public Builder select(List<Integer> select){
      this.select.clear();
      this.select.addAll(select);
      return this;
    }

    /**
     * Fills the builder with random data for a demo pie. Colours, border, animation and selection
     * keep their current settings.
     */
    public Builder random(){

      Random rnd = new Random();
      // Gives 1..8 slices; a draw below 3 is rerolled once, so 1 or 2 slices happen with chance
      // 2/8 × 2/8 = 1/16 instead of 1/4.
      int n = rnd.nextInt(8) + 1;
      if( n < 3 )
        n = rnd.nextInt(8) + 1;
      showCI(rnd.nextBoolean());

      if( showCI ){
        double[] radii_ = new double[n];
        double[] radiiLo_ = new double[n];
        double[] radiiHi_ = new double[n];
        // Tracks the largest of all draws across every slice, not per slice.
        double max = 0;
        double[] temp = new double[3];
        for( int i = 0 ; i < n ; i++ ) {
          for( int j = 0 ; j < 3 ; j++ ){
            temp[j] = rnd.nextDouble();
            max = Math.max(max, temp[j]);
          }
          // Sorting puts the three draws in band order; draws 0.7, 0.2, 0.5 give lo 0.2, point
          // 0.5, hi 0.7.
          Arrays.sort(temp);
          radiiLo_[i] = temp[0];
          radii_[i] = temp[1];
          radiiHi_[i] = temp[2];
        }
        // Dividing by the overall maximum makes the largest upper bound exactly 1.0 and keeps lo ≤
        // point ≤ hi, before the setters map into 0.1..1.
        for( int i = 0 ; i < n ; i++ ){
          radii_[i] /= max;
          radiiLo_[i] /= max;
          radiiHi_[i] /= max;
        }
        // Each setter rescales these arrays in place into 0.1..1.
        radii(radii_);
        radiiLo(radiiLo_);
        radiiHi(radiiHi_);
      } else {
        double[] radii_ = new double[n];
        double max = 0;
        for( int i = 0 ; i < n ; i++ ) {
          radii_[i] = rnd.nextDouble();
          max = Math.max(max, radii_[i]);
        }
        for( int i = 0 ; i < n ; i++ )
          radii_[i] /= max;
        radii(radii_);
      }
      // Raw widths lie in [0.1, 1.1), so no slice is more than eleven times another; raw 0.1, 0.5,
      // 1.0 would become 22.5, 112.5 and 225 degrees.
      double[] lengths_ = new double[n];
      for( int i = 0 ; i < n ; i++ )
        lengths_[i] = 0.1 + rnd.nextDouble();
      lengths(lengths_);

      double[] missing_ = new double[n];
      // A product of two uniforms lies in [0, 1) with mean 0.25, so most hubs come out pale.
      for( int i = 0 ; i < n ; i++ )
        missing_[i] = rnd.nextDouble() * rnd.nextDouble();
      missing(missing_);

      return this;
    }


    /**
     * Needs `lengths`, `radii` and `missing` set, plus `radiiLo` and `radiiHi` when `showCI`, with
     * `colors` covering every slice. Each call creates a fresh pane.
     */
    public Pie build(double w, double h) {

      int n = lengths.length;

      pane = new Pane();
      pane.setPrefSize(w, h);

      // Clearing keeps the new key frame from targeting nodes left in a previous build's pane.
      keyValues.clear();

      double cx = w / 2.0;
      double cy = h / 2.0;
      // Outer radii are 90% of the half size, leaving a 5% margin; w=200, h=100 give centre (100,
      // 50) and radii 90 by 45 for a rescaled value of 1.0.
      double rx = 0.9 * w / 2.0;
      double ry = 0.9 * h / 2.0;

      // Full-radius reference outline, added first so slices paint over it.
      Ellipse ellipse = new Ellipse(cx, cy, rx, ry);
      ellipse.setStroke(Color.WHITE);
      ellipse.setFill(Color.TRANSPARENT);
      pane.getChildren().add(ellipse);

      // A single slice spans the whole 360 degrees, so it is drawn with ellipses in the else
      // branch instead of arcs.
      if( n > 1 ){

        if( showCI ){
          // Each arc starts where the previous one ended, measured in degrees counterclockwise
          // from the positive x axis; widths 90, 90, 180 start at 0, 90 and 180.
          double angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){
            // With animation every arc starts at hub size, 0.1 of the outer radius, and its key
            // values carry it to the final radius.
            Arc arc = new Arc(cx, cy, rx*(animate?0.1:radiiHi[i]), ry*(animate?0.1:radiiHi[i]), angle, lengths[i]);
            if( animate ){
              keyValues.add(new KeyValue(arc.radiusXProperty(), rx*radiiHi[i]));
              keyValues.add(new KeyValue(arc.radiusYProperty(), ry*radiiHi[i]));
            }
            arc.setType(ArcType.ROUND);
            // The upper band is desaturated and brightened so its ring reads paler than the lower
            // band; both gradients run from brightness ×1.2 at the centre to ×0.9 at the rim.
            arc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                    + colors[i].desaturate().brighter().deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                    + colors[i].desaturate().brighter().deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
            arc.setStroke(Color.TRANSPARENT);
            // These upper-band arcs stay mouse-sensitive, while the lower-band, outline and
            // highlight arcs added over them are mouse-transparent, so a pointer over a wedge
            // outside the hub reaches its upper-band arc.
            pane.getChildren().add(arc);
            angle = angle + lengths[i];
          }
          // Added after the upper band so each inner wedge covers the inner part of the matching
          // outer wedge, leaving only the hi-minus-lo ring pale.
          angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){
            Arc arc = new Arc(cx, cy, rx*(animate?0.1:radiiLo[i]), ry*(animate?0.1:radiiLo[i]), angle, lengths[i]);
            if( animate ){
              keyValues.add(new KeyValue(arc.radiusXProperty(), rx*radiiLo[i]));
              keyValues.add(new KeyValue(arc.radiusYProperty(), ry*radiiLo[i]));
            }
            arc.setType(ArcType.ROUND);
            arc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                    + colors[i].deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                    + colors[i].deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
            arc.setStroke(Color.TRANSPARENT);
            arc.setMouseTransparent(true);
            pane.getChildren().add(arc);
            angle = angle + lengths[i];
          }
          // Unfilled arcs at the point radius mark the estimate inside the band.
          angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){
            Arc arc = new Arc(cx, cy, rx*(animate?0.1:radii[i]), ry*(animate?0.1:radii[i]), angle, lengths[i]);
            if( animate ){
              keyValues.add(new KeyValue(arc.radiusXProperty(), rx*radii[i]));
              keyValues.add(new KeyValue(arc.radiusYProperty(), ry*radii[i]));
            }
            arc.setType(ArcType.ROUND);
            arc.setFill(Color.TRANSPARENT);
            // A transparent border is swapped for white here so the point radius stays visible.
            arc.setStroke(borderColor.equals(Color.TRANSPARENT)?Color.WHITE:borderColor);
            arc.setMouseTransparent(true);
            pane.getChildren().add(arc);
            angle = angle + lengths[i];
          }
          // Each selected index gets a 3-pixel outline at its point radius. Its start angle is the
          // sum of the preceding widths: widths 90, 90, 180 with index 2 start at 180 and span
          // 180. Out-of-range indices are skipped, and a repeated index adds a second identical
          // outline.
          for( int select_ : select ){
            if( select_ >= 0 & select_ < n ){
              angle = 0.0;
              for( int i = 0 ; i < select_ ; i++ )
                angle = angle + lengths[i];
              Arc arc = new Arc(cx, cy, rx*(animate?0.1:radii[select_]), ry*(animate?0.1:radii[select_]), angle, lengths[select_]);
              if( animate ){
                keyValues.add(new KeyValue(arc.radiusXProperty(), rx*radii[select_]));
                keyValues.add(new KeyValue(arc.radiusYProperty(), ry*radii[select_]));
              }
              arc.setType(ArcType.ROUND);
              arc.setFill(Color.TRANSPARENT);
              arc.setStroke(selectColor);
              arc.setStrokeWidth(3.0);
              arc.setMouseTransparent(true);
              pane.getChildren().add(arc);
            }
          }
        } else {
          // Without bands each slice is one gradient wedge, stroked with the border colour; a
          // transparent border leaves no visible edge.
          double angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){
            Arc arc = new Arc(cx, cy, rx*(animate?0.1:radii[i]), ry*(animate?0.1:radii[i]), angle, lengths[i]);
            if( animate ){
              keyValues.add(new KeyValue(arc.radiusXProperty(), rx*radii[i]));
              keyValues.add(new KeyValue(arc.radiusYProperty(), ry*radii[i]));
            }
            arc.setType(ArcType.ROUND);
            arc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                    + colors[i].deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                    + colors[i].deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
            arc.setStroke(borderColor);
            pane.getChildren().add(arc);
            angle = angle + lengths[i];
          }
          // Same highlight outlines as in the band branch.
          for( int select_ : select ){
            if( select_ >= 0 & select_ < n ){
              angle = 0.0;
              for( int i = 0 ; i < select_ ; i++ )
                angle = angle + lengths[i];
              Arc arc = new Arc(cx, cy, rx*(animate?0.1:radii[select_]), ry*(animate?0.1:radii[select_]), angle, lengths[select_]);
              if( animate ){
                keyValues.add(new KeyValue(arc.radiusXProperty(), rx*radii[select_]));
                keyValues.add(new KeyValue(arc.radiusYProperty(), ry*radii[select_]));
              }
              arc.setType(ArcType.ROUND);
              arc.setFill(Color.TRANSPARENT);
              arc.setStroke(selectColor);
              arc.setStrokeWidth(3.0);
              arc.setMouseTransparent(true);
              pane.getChildren().add(arc);
            }
          }
        }

      } else {

        // Same three layers as the multi-slice band case, drawn as full ellipses.
        if( showCI ){
          ellipse = new Ellipse(cx, cy, rx*(animate?0.1:radiiHi[0]), ry*(animate?0.1:radiiHi[0]));
          if( animate ){
            keyValues.add(new KeyValue(ellipse.radiusXProperty(), rx*radiiHi[0]));
            keyValues.add(new KeyValue(ellipse.radiusYProperty(), ry*radiiHi[0]));
          }
          ellipse.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                  + colors[0].desaturate().brighter().deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                  + colors[0].desaturate().brighter().deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
          ellipse.setStroke(Color.TRANSPARENT);
          pane.getChildren().add(ellipse);
          ellipse = new Ellipse(cx, cy, rx*(animate?0.1:radiiLo[0]), ry*(animate?0.1:radiiLo[0]));
          if( animate ){
            keyValues.add(new KeyValue(ellipse.radiusXProperty(), rx*radiiLo[0]));
            keyValues.add(new KeyValue(ellipse.radiusYProperty(), ry*radiiLo[0]));
          }
          ellipse.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                  + colors[0].deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                  + colors[0].deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
          ellipse.setStroke(Color.TRANSPARENT);
          ellipse.setMouseTransparent(true);
          pane.getChildren().add(ellipse);
          ellipse = new Ellipse(cx, cy, rx*(animate?0.1:radii[0]), ry*(animate?0.1:radii[0]));
          if( animate ){
            keyValues.add(new KeyValue(ellipse.radiusXProperty(), rx*radii[0]));
            keyValues.add(new KeyValue(ellipse.radiusYProperty(), ry*radii[0]));
          }
          ellipse.setFill(Color.TRANSPARENT);
          ellipse.setStroke(borderColor.equals(Color.TRANSPARENT)?Color.WHITE:borderColor);
          ellipse.setMouseTransparent(true);
          pane.getChildren().add(ellipse);
          // With one slice, only index 0 in the selection has any effect.
          if( select.contains(0) ){
            ellipse = new Ellipse(cx, cy, rx*(animate?0.1:radii[0]), ry*(animate?0.1:radii[0]));
            if( animate ){
              keyValues.add(new KeyValue(ellipse.radiusXProperty(), rx*radii[0]));
              keyValues.add(new KeyValue(ellipse.radiusYProperty(), ry*radii[0]));
            }
            ellipse.setFill(Color.TRANSPARENT);
            ellipse.setStroke(selectColor);
            ellipse.setStrokeWidth(3.0);
            ellipse.setMouseTransparent(true);
            pane.getChildren().add(ellipse);
          }
        }
        else {
          // Single gradient ellipse at the point radius, stroked with the border colour.
          ellipse = new Ellipse(cx, cy, rx*(animate?0.1:radii[0]), ry*(animate?0.1:radii[0]));
          if( animate ){
            keyValues.add(new KeyValue(ellipse.radiusXProperty(), rx*radii[0]));
            keyValues.add(new KeyValue(ellipse.radiusYProperty(), ry*radii[0]));
          }
          ellipse.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                  + colors[0].deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                  + colors[0].deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
          ellipse.setStroke(borderColor);
          pane.getChildren().add(ellipse);
          if( select.contains(0) ){
            ellipse = new Ellipse(cx, cy, rx*(animate?0.1:radii[0]), ry*(animate?0.1:radii[0]));
            if( animate ){
              keyValues.add(new KeyValue(ellipse.radiusXProperty(), rx*radii[0]));
              keyValues.add(new KeyValue(ellipse.radiusYProperty(), ry*radii[0]));
            }
            ellipse.setFill(Color.TRANSPARENT);
            ellipse.setStroke(selectColor);
            ellipse.setStrokeWidth(3.0);
            ellipse.setMouseTransparent(true);
            pane.getChildren().add(ellipse);
          }
        }

      }

      // The hub is 10% of the outer radius, matching the 0.1 floor of rescaled radii; it is never
      // animated.
      rx *= 0.1;
      ry *= 0.1;

      // Hub wedges share the slice angles and are added last so they sit on top; `missing` 0.25
      // gives gray 0.75.
      if( n > 1 ){
        double angle = 0.0;
        for( int i = 0 ; i < n ; i++ ){
          Arc arc = new Arc(cx, cy, rx, ry, angle, lengths[i]);
          arc.setType(ArcType.ROUND);
          arc.setFill(Color.gray(1.0 - missing[i]));
          arc.setStroke(Color.TRANSPARENT);
          pane.getChildren().add(arc);
          angle = angle + lengths[i];
        }
        // Black outline around the hub wedges.
        ellipse = new Ellipse(cx, cy, rx, ry);
        ellipse.setFill(Color.TRANSPARENT);
        ellipse.setStroke(Color.BLACK);
        pane.getChildren().add(ellipse);
      } else {
        ellipse = new Ellipse(cx, cy, rx, ry);
        ellipse.setFill(Color.gray(1.0 - missing[0]));
        ellipse.setStroke(Color.BLACK);
        pane.getChildren().add(ellipse);
      }

      // One frame at `PIE_DURATION` holds every radius target collected above; it is empty when
      // `animate` is false.
      keyFrame = new KeyFrame(PIE_DURATION, null, null, keyValues);

      return new Pie(this);
    }

    /**
     * Paints the same pie onto a canvas without animation or highlights. It leaves the context's
     * fill changed and its stroke black, but undoes its own translation.
     */
    public void draw(GraphicsContext gc, double w, double h){

      int n = lengths.length;

      gc.setStroke(Color.WHITE);

      // Shifting by 5% and shrinking to 90% lets the rest work in a box at the origin; w=200 gives
      // tx=20, w=180 and cx=90.
      double tx = 0.05 * w;
      double ty = 0.05 * h;
      gc.translate(tx,ty);
      w *= 0.9;
      h *= 0.9;

      // Because the box starts at the origin, `cx` and `cy` serve both as the centre and as the
      // outer radii, so a slice radius is its fraction times `cx`.
      double cx = w / 2.0;
      double cy = h / 2.0;
      gc.strokeOval(0.0, 0.0, w, h);

      if( n > 1 ){

        if( showCI ){
          double angle = 0.0;
          for( int i = 0 ; i < n ; i++ ) {
            double rx = radiiHi[i] * cx;
            double ry = radiiHi[i] * cy;
            // The upper and lower band of each slice are filled in the same pass at the same
            // angles; `fillArc` takes the bounding box's corner and size, hence `cx - rx`.
            Color color = colors[i%colors.length].desaturate().brighter();
            gc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                    + color.deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                    + color.deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
            gc.fillArc(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry, angle, lengths[i], ArcType.ROUND);
            rx = radiiLo[i] * cx;
            ry = radiiLo[i] * cy;
            color = colors[i%colors.length];
            gc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                    + color.deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                    + color.deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
            gc.fillArc(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry, angle, lengths[i], ArcType.ROUND);
            angle = angle + lengths[i];
          }
          // Outlines go in a second loop after every fill, so no later fill paints over them.
          angle = 0.0;
          for( int i = 0 ; i < n ; i++ ) {
            double rx = radii[i] * cx;
            double ry = radii[i] * cy;
            gc.setStroke(borderColor.equals(Color.TRANSPARENT)?Color.WHITE:borderColor);
            gc.strokeArc(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry, angle, lengths[i], ArcType.ROUND);
            // Stroke returns to white after each outline.
            gc.setStroke(Color.WHITE);
            angle = angle + lengths[i];
          }
        } else {
          double angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){
            double rx = radii[i] * cx;
            double ry = radii[i] * cy;
            Color color = colors[i%colors.length];
            gc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                    + color.deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                    + color.deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
            gc.fillArc(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry, angle, lengths[i], ArcType.ROUND);
            // A transparent border skips the stroke entirely.
            if( !borderColor.equals(Color.TRANSPARENT) ){
              gc.setStroke(borderColor);
              gc.strokeArc(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry, angle, lengths[i], ArcType.ROUND);
              gc.setStroke(Color.WHITE);
            }
            angle = angle + lengths[i];
          }
        }

      } else {

        // Single slice: the same layers as full ovals.
        if( showCI ){
          double rx = radiiHi[0] * cx;
          double ry = radiiHi[0] * cy;
          Color color = colors[0].desaturate().brighter();
          gc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                  + color.deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                  + color.deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
          gc.fillOval(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry);
          rx = radiiLo[0] * cx;
          ry = radiiLo[0] * cy;
          color = colors[0];
          gc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                  + color.deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                  + color.deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
          gc.fillOval(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry);
          rx = radii[0] * cx;
          ry = radii[0] * cy;
          gc.setStroke(borderColor.equals(Color.TRANSPARENT)?Color.WHITE:borderColor);
          gc.strokeOval(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry);
          gc.setStroke(Color.WHITE);
        }
        else {
          double rx = radii[0] * cx;
          double ry = radii[0] * cy;
          Color color = colors[0];
          gc.setFill(RadialGradient.valueOf("radial-gradient(radius 100%, "
                  + color.deriveColor(0.0, 1.0, 1.2, 1.0) + ", "
                  + color.deriveColor(0.0, 1.0, 0.9, 1.0) + ")"));
          gc.fillOval(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry);
          if( !borderColor.equals(Color.TRANSPARENT) ){
            gc.setStroke(borderColor);
            gc.strokeOval(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry);
            gc.setStroke(Color.WHITE);
          }
        }

      }

      // Hub at 10% of the outer radius, as in `build`.
      double rx = 0.1 * cx;
      double ry = 0.1 * cy;

      if( n > 1) {
        double angle = 0.0;
        for (int i = 0; i < n; i++) {
          gc.setFill(Color.gray(1.0 - missing[i]));
          gc.fillArc(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry, angle, lengths[i], ArcType.ROUND);
          angle = angle + lengths[i];
        }
      }
      else {
        gc.setFill(Color.gray(1.0 - missing[0]));
        gc.fillOval(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry);
      }

      gc.setStroke(Color.BLACK);
      gc.strokeOval(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry);

      // Undoing the shift leaves the context's transform as it was on entry.
      gc.translate(-tx,-ty);

    }

    /**
     * Returns element strings for one pie, each indented by `nSpace` spaces, with wedge paths one
     * space deeper. Coordinates are centred on the origin: ellipses carry no centre and wedges
     * close at "L 0 0", so the caller must place them in a translated group. Fills refer to
     * gradients with ids `color<i>a` and `color<i>b`, which this method does not emit.
     */
    public List<String> toSVG(double w, double h, int nSpace){

      List<String> str = new ArrayList<>();
      int n = lengths.length;

      String space = "";
      for( int i = 0 ; i < nSpace ; i++ )
        space += " ";

      // Only the 90% scaling is applied here; there is no margin shift.
      w *= 0.9;
      h *= 0.9;

      double rx = w/2.0;
      double ry = h/2.0;
      // White reference outline at the full radius.
      str.add(space + "<ellipse rx=\"" + sf(rx) + "\" ry=\"" + sf(ry) + "\" stroke=\"#fff\" fill=\"none\" />");

      if( n > 1 ){

        if( showCI ){

          str.add(space + "<g stroke=\"none\">");
          double angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){

            rx = radiiHi[i] * w / 2.0;
            ry = radiiHi[i] * h / 2.0;
            // Point on the ellipse at the current angle, with y negated because SVG y grows
            // downward; at rx=ry=90 and 90 degrees this gives (0, -90), directly above the centre.
            double sx = rx * Math.cos(Math.toRadians(angle));
            double sy = -ry * Math.sin(Math.toRadians(angle));
            double ex = rx * Math.cos(Math.toRadians(angle+lengths[i]));
            double ey = -ry * Math.sin(Math.toRadians(angle+lengths[i]));
            // In the arc command the large-arc flag is 1 when the width exceeds 180 degrees, and
            // sweep 0 runs counterclockwise on screen to match `build` and `draw`. The path
            // returns to the centre to close the wedge. `angle` is not advanced yet because the
            // lower-band path of the same slice needs the same start.
            str.add(space + " <path d=\"M " + sf(sx) + " " + sf(sy) + " A " + sf(rx) + " " + sf(ry) + " 0 "+ (lengths[i] > 180.0 ? "1" : "0") + " 0 " + sf(ex) + " " + sf(ey) + " L 0 0 Z\" fill=\"url(#color" + i + "b)\" />");

            rx = radiiLo[i] * w / 2.0;
            ry = radiiLo[i] * h / 2.0;
            sx = rx * Math.cos(Math.toRadians(angle));
            sy = -ry * Math.sin(Math.toRadians(angle));
            angle = angle + lengths[i];
            ex = rx * Math.cos(Math.toRadians(angle));
            ey = -ry * Math.sin(Math.toRadians(angle));
            str.add(space + " <path d=\"M " + sf(sx) + " " + sf(sy) + " A " + sf(rx) + " " + sf(ry) + " 0 "+ (lengths[i] > 180.0 ? "1" : "0") + " 0 " + sf(ex) + " " + sf(ey) + " L 0 0 Z\" fill=\"url(#color" + i + "a)\" />");

          }
          str.add(space + "</g>");
          // `Color.toString` gives "0x" followed by rrggbbaa, so `substring(2,8)` keeps rrggbb and
          // drops the alpha.
          str.add(space + "<g stroke=\"" + (borderColor.equals(Color.TRANSPARENT)?"#fff":"#" + borderColor.toString().substring(2,8)) + "\" fill=\"none\">");
          angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){

            rx = radii[i]*w/2.0;
            ry = radii[i]*h/2.0;
            double sx = rx * Math.cos(Math.toRadians(angle));
            double sy = -ry * Math.sin(Math.toRadians(angle));
            angle = angle + lengths[i];
            double ex = rx * Math.cos(Math.toRadians(angle));
            double ey = -ry * Math.sin(Math.toRadians(angle));
            str.add(space + " <path d=\"M " + sf(sx) + " " + sf(sy) + " A " + sf(rx) + " " + sf(ry) + " 0 "+ (lengths[i] > 180.0 ? "1" : "0") + " 0 " + sf(ex) + " " + sf(ey) + " L 0 0 Z\" />");

          }

          str.add(space + "</g>");

        } else {

          // Without bands a transparent border becomes no stroke, as `draw` skips it.
          str.add(space + "<g stroke=\"" + (borderColor.equals(Color.TRANSPARENT)?"none":"#" + borderColor.toString().substring(2,8)) + "\">");
          double angle = 0.0;
          for( int i = 0 ; i < n ; i++ ){

            rx = radii[i]*w/2.0;
            ry = radii[i]*h/2.0;
            double sx = rx * Math.cos(Math.toRadians(angle));
            double sy = -ry * Math.sin(Math.toRadians(angle));
            angle = angle + lengths[i];
            double ex = rx * Math.cos(Math.toRadians(angle));
            double ey = -ry * Math.sin(Math.toRadians(angle));
            str.add(space + " <path d=\"M " + sf(sx) + " " + sf(sy) + " A " + sf(rx) + " " + sf(ry) + " 0 "+ (lengths[i] > 180.0 ? "1" : "0") + " 0 " + sf(ex) + " " + sf(ey) + " L 0 0 Z\" fill=\"url(#color" + i + "a)\" />");

          }
          str.add(space + "</g>");

        }

      } else {

        // Single slice: layered ellipses instead of wedge paths.
        if( showCI ){

          rx = radiiHi[0]*w/2.0;
          ry = radiiHi[0]*h/2.0;
          str.add(space + "<ellipse rx=\"" + sf(rx) + "\" ry=\"" + sf(ry) + "\" fill=\"url(#color0b)\" stroke=\"none\" />");
          rx = radiiLo[0]*w/2.0;
          ry = radiiLo[0]*h/2.0;
          str.add(space + "<ellipse rx=\"" + sf(rx) + "\" ry=\"" + sf(ry) + "\" fill=\"url(#color0a)\" stroke=\"none\" />");
          rx = radii[0]*w/2.0;
          ry = radii[0]*h/2.0;
          str.add(space + "<ellipse rx=\"" + sf(rx) + "\" ry=\"" + sf(ry) + "\" fill=\"none\" stroke=\"" + (borderColor.equals(Color.TRANSPARENT)?"#fff":"#" + borderColor.toString().substring(2,8)) + "\" />");

        } else {

          rx = radii[0]*w/2.0;
          ry = radii[0]*h/2.0;
          str.add(space + "<ellipse rx=\"" + sf(rx) + "\" ry=\"" + sf(ry) + "\" fill=\"url(#color0a)\" stroke=\"" + (borderColor.equals(Color.TRANSPARENT)?"none":"#" + borderColor.toString().substring(2,8)) + "\" />");

        }

      }

      // Hub radius at 10% of the outer radius.
      rx = 0.1 * w / 2.0;
      ry = 0.1 * h / 2.0;

      str.add(space + "<g stroke=\"none\">");
      if( n > 1 ){
        double angle = 0.0;
        for( int i = 0 ; i < n ; i++ ){

          double sx = rx * Math.cos(Math.toRadians(angle));
          double sy = -ry * Math.sin(Math.toRadians(angle));
          angle = angle + lengths[i];
          double ex = rx * Math.cos(Math.toRadians(angle));
          double ey = -ry * Math.sin(Math.toRadians(angle));
          // Each hub wedge gets the hex of its gray level computed from `missing[i]`.
          str.add(space + " <path d=\"M " + sf(sx) + " " + sf(sy) + " A " + sf(rx) + " " + sf(ry) + " 0 "+ (lengths[i] > 180.0 ? "1" : "0") + " 0 " + sf(ex) + " " + sf(ey) + " L 0 0 Z\" fill=\"#" + Color.gray(1.0 - missing[i]).toString().substring(2,8) + "\" />");

        }
      } else {
        str.add(space + " <ellipse rx=\"" + sf(rx) + "\" ry=\"" + sf(ry) + "\" fill=\"#" + Color.gray(1.0 - missing[0]).toString().substring(2,8) + "\" />");
      }
      str.add(space + "</g>");

      // Black hub outline, emitted last so it sits above the hub fills.
      str.add(space + "<ellipse rx=\"" + sf(rx) + "\" ry=\"" + sf(ry) + "\" stroke=\"#000\" fill=\"none\" />");

      return str;
    }

  } // End of Builder class.


} // End of Pie class.
