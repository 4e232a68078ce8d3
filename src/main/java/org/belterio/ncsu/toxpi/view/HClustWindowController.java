package org.belterio.ncsu.toxpi.view;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;

import org.belterio.ncsu.toxpi.data.ToxData;
import org.belterio.ncsu.toxpi.processors.HClust;

/**
 * FXML Controller class
 *
 */
public class HClustWindowController
{

    private static final double ROW_HEIGHT = 20.0;
    private static final double TREE_WIDTH = 400.0;
    private static final double MARGIN = 10.0;

    @FXML
    private ScrollPane scrollPane;

    private Text[] names;



    /**
     * Draws the dendrogram with the root on the left and one row per chemical, in leaf order, with
     * its name at the leaf. A merge stands at a distance from the leaves in proportion to its
     * height.
     */
    public void init(ToxData toxData)
    {
        HClust hClust = new HClust(toxData.getSliceScores());
        int n = toxData.getChemicals().size();
        int[][] merges = hClust.getMerges();
        double[] heights = hClust.getHeights();
        // Complete linkage heights never decrease, so the last merge is the highest and sets the
        // scale.
        double maxHeight = heights.length > 0 ? heights[heights.length - 1] : 0;
        double[] x = new double[n + merges.length];
        double[] y = new double[n + merges.length];
        Pane pane = new Pane();
        names = new Text[n];
        int[] order = hClust.getOrder();
        for (int row = 0; row < n; row++)
        {
            int c = order[row];
            x[c] = MARGIN + TREE_WIDTH;
            // Leaves are placed by row in leaf order, while x, y and names are indexed by
            // chemical.
            y[c] = MARGIN + (row + 0.5) * ROW_HEIGHT;
            // The offsets put the name just right of the leaf and about level with its line.
            names[c] = new Text(x[c] + 5, y[c] + 4, toxData.getChemicals().get(c).toString());
            pane.getChildren().add(names[c]);
        }
        for (int m = 0; m < merges.length; m++)
        {
            int a = merges[m][0];
            int b = merges[m][1];
            // Height 0 sits at the leaves and maxHeight at MARGIN. For example, height 0.5 of 2
            // gives MARGIN + 300. When every height is 0, all merges sit at the leaves.
            x[n + m] = MARGIN + TREE_WIDTH * (maxHeight > 0 ? 1 - heights[m] / maxHeight : 1);
            // Both children are leaves or earlier merges, so their x and y are already set.
            y[n + m] = (y[a] + y[b]) / 2;
            pane.getChildren().addAll(new Line(x[n + m], y[a], x[n + m], y[b]),
                                      new Line(x[n + m], y[a], x[a], y[a]),
                                      new Line(x[n + m], y[b], x[b], y[b]));
        }
        scrollPane.setContent(pane);
    }



    /**
     * Highlights the names of exactly these chemicals.
     */
    public void setSelected(List<Integer> selected)
    {
        for (int c = 0; c < names.length; c++)
        {
            // The entries of selected are indices into getChemicals().
            names[c].setFill(selected.contains(c) ? Color.web("#039ED3") : Color.BLACK);
        }
    }

}
