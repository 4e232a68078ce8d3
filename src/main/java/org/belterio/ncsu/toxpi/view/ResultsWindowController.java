/*
 * Shows the chemicals in a table sorted once by rank, with each row's rank, name, score to four
 * decimals and K-means cluster, and draws the pie of the focused row. Selection in the table is
 * sent as chemical indices, in ToxData's order, to the K-means and HClust views, and addSelected
 * and removeSelected take such indices back. init must run before any other method.
 */
package org.belterio.ncsu.toxpi.view;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.belterio.ncsu.toxpi.data.Chemical;
import org.belterio.ncsu.toxpi.data.Slice;
import org.belterio.ncsu.toxpi.data.ToxData;
import org.belterio.ncsu.toxpi.graphics.Pie;

/**
 * FXML Controller class
 *
 */
public class ResultsWindowController
{

    @FXML
    private TableView<Chemical> resultsTable;

    @FXML
    private TableColumn<Chemical, Integer> rankColumn;

    @FXML
    private TableColumn<Chemical, String> nameColumn;

    @FXML
    private TableColumn<Chemical, String> scoreColumn;

    @FXML
    private TableColumn<Chemical, Integer> clusterColumn;

    @FXML
    private Pane piePane;

    private ToxData toxData;
    /**
     * Empty until kmeansUpdate fills it, so the Cluster cells stay blank before the first K-means
     * result.
     */
    private final Map<Chemical, Integer> clusters = new HashMap<>();
    // Set while addSelected or removeSelected change the rows, so that nothing is sent back.
    private boolean updating;



    public void init(ToxData toxData, HClustWindowController hClustController, KMeansWindowController kMeansController)
    {
        this.toxData = toxData;
        // The factories read ToxData when a cell is drawn, so a refresh shows the current ranks
        // and scores.
        rankColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(toxData.getToxScoreRank(cell.getValue())));
        nameColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(cell.getValue().toString()));
        scoreColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(String.format("%.4f", toxData.getToxScore(cell.getValue()))));
        clusterColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(clusters.get(cell.getValue())));
        // Rows are put in rank order once here, so a table row index differs from the chemical's
        // index in ToxData.
        resultsTable.getItems().setAll(toxData.getChemicals().stream()
            .sorted(Comparator.comparingInt(toxData::getToxScoreRank)).collect(Collectors.toList()));
        resultsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The pie follows the focused row, not the selection; the call after the listener draws
        // the pie for whatever row is focused now, or nothing.
        resultsTable.getFocusModel().focusedItemProperty().addListener((obs, oldValue, newValue) -> drawPie(newValue));
        drawPie(resultsTable.getFocusModel().getFocusedItem());
        resultsTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Chemical>)(change) ->
        {
            if (!updating)
            {
                // Indices in ToxData's order, not table rows, since the other views number
                // chemicals that way.
                List<Integer> selected = resultsTable.getSelectionModel().getSelectedItems().stream()
                    .map(toxData.getChemicals()::indexOf).collect(Collectors.toList());
                kMeansController.setSelected(selected);
                hClustController.setSelected(selected);
            }
        });
    }



    /**
     * The chemical's pie: radii its slice scores, lengths the weights, and its missing fractions.
     */
    private void drawPie(Chemical chemical)
    {
        // Cleared first, so a null focus leaves the pane empty.
        piePane.getChildren().clear();
        if (chemical != null)
        {
            int c = toxData.getChemicals().indexOf(chemical);
            List<Slice> slices = toxData.getSlices();
            // The arrays are cloned so the Pie cannot change ToxData's rows.
            Pie pie = new Pie.Builder()
                .radii(toxData.getSliceScores()[c].clone())
                .lengths(slices.stream().mapToDouble(Slice::getWeight).toArray())
                .missing(toxData.getMissing()[c].clone())
                .colors(slices.stream().map(Slice::getColor).toArray(Color[]::new))
                .build(piePane.getPrefWidth(), piePane.getPrefHeight());
            piePane.getChildren().add(pie.getPane());
        }
    }



    /**
     * Selects the rows of the chemicals with these indices, and sends nothing back.
     */
    public void addSelected(List<Integer> indices)
    {
        updating = true;
        // select takes the item, so the chemical itself is passed, not an index.
        indices.forEach((c) -> resultsTable.getSelectionModel().select(toxData.getChemicals().get(c)));
        updating = false;
    }



    /**
     * Deselects the rows of the chemicals with these indices, and sends nothing back.
     */
    public void removeSelected(List<Integer> indices)
    {
        updating = true;
        // clearSelection takes a table row index, so the chemical is looked up in the rank-sorted
        // items.
        indices.forEach((c) -> resultsTable.getSelectionModel().clearSelection(resultsTable.getItems().indexOf(toxData.getChemicals().get(c))));
        updating = false;
    }



    /**
     * Fills the Cluster column: chemical j is in cluster clusterGroup.get(j).
     */
    public void kmeansUpdate(List<Integer> clusterGroup, List<List<Chemical>> clusterLists)
    {
        for (int j = 0; j < clusterGroup.size(); j++)
        {
            clusters.put(toxData.getChemicals().get(j), clusterGroup.get(j));
        }
        // Needed because the cluster cells read a plain map that the table does not observe.
        resultsTable.refresh();
    }

}
