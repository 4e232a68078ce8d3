/*
 * Shows the loaded data's slices in an editable table beside a pie of their weights, and runs the
 * scoring that fills the three result tabs. init must be called after FXML injection and before
 * anything else: it keeps the tab controller and data, sets up every column, fills the table and
 * draws the first pie. A committed weight edit or a change of selected row redraws the pie. run
 * recalculates the scores and puts freshly loaded Results, HClust and K-Means views into their
 * tabs.
 */
package org.belterio.ncsu.toxpi.view;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.belterio.ncsu.toxpi.data.Slice;
import org.belterio.ncsu.toxpi.data.ToxData;
import org.belterio.ncsu.toxpi.graphics.Pie;

/**
 * FXML Controller class
 *
 */
public class SlicesWindowController
{

    /**
     * Injected by FXMLLoader from the matching fx:id, so all five FXML fields stay null until
     * loading finishes.
     */
    @FXML
    private TableView<Slice> slicesTable;

    @FXML
    private TableColumn<Slice, Color> colorColumn;

    @FXML
    private TableColumn<Slice, String> nameColumn;

    @FXML
    private TableColumn<Slice, String> weightColumn;

    @FXML
    private TableColumn<Slice, String> columnsColumn;

    @FXML
    private Pane piePane;

    /**
     * Set by init; run needs it to place, enable and select the result tabs.
     */
    private TabWindowController tabController;
    private ToxData toxData;



    public void init(TabWindowController tabController, ToxData toxData)
    {
        this.tabController = tabController;
        this.toxData = toxData;
        // The cell value is the slice's own Color, so the column's cell factory can draw it
        // instead of text.
        colorColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(cell.getValue().getColor()));
        // Cells are recycled as rows scroll, so each update must either set a fresh swatch or
        // clear the old one.
        colorColumn.setCellFactory((column) -> new TableCell<Slice, Color>()
        {
            @Override
            protected void updateItem(Color color, boolean empty)
            {
                super.updateItem(color, empty);
                // Without the null branch an empty row could keep a swatch from an earlier slice.
                setGraphic(empty || color == null ? null : new Rectangle(30, 14, color));
            }
        });
        nameColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(cell.getValue().getName()));
        // A slice over columns Exp1 and Exp2 shows "Exp1, Exp2".
        columnsColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(String.join(", ", cell.getValue().getColumns())));
        // The weight is edited as text, e.g. 2.0 shows as "2.0", so the handler below has to parse
        // what was typed.
        weightColumn.setCellValueFactory((cell) -> new ReadOnlyObjectWrapper<>(Double.toString(cell.getValue().getWeight())));
        weightColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // A weight that is not a number > 0 is refused, and the refresh shows the old one again.
        weightColumn.setOnEditCommit((event) ->
        {
            try
            {
                double weight = Double.parseDouble(event.getNewValue());
                if (weight > 0)
                {
                    event.getRowValue().setWeight(weight);
                }
            }
            catch (NumberFormatException ex)
            {
            }
            // After a commit the cell still shows the typed text; refresh re-reads every cell
            // value, so a refused entry reverts to the stored weight.
            slicesTable.refresh();
            drawPie();
        });
        // Filled only after the value factories are set, so the first rows render with them.
        slicesTable.getItems().setAll(toxData.getSlices());
        // The ring follows the selection because the pie is rebuilt with the new selected index.
        slicesTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldValue, newValue) -> drawPie());
        drawPie();
    }



    /**
     * The slices' pie: lengths from the weights, full radii, nothing missing, and the selected
     * slice ringed.
     */
    private void drawPie()
    {
        // Weights are read through toxData, so edits made on the table's rows reach the pie and
        // later scoring through the same Slice objects the table shows.
        List<Slice> slices = toxData.getSlices();
        double[] radii = new double[slices.size()];
        Arrays.fill(radii, 1.0);
        // Each slice's arc length comes from its weight: weights 2, 3, 1, 1 give the second slice
        // 3/7 of the circle, about 154.3 degrees.
        Pie pie = new Pie.Builder()
            .radii(radii)
            .lengths(slices.stream().mapToDouble(Slice::getWeight).toArray())
            .missing(new double[slices.size()])
            .colors(slices.stream().map(Slice::getColor).toArray(Color[]::new))
            .select(List.of(slicesTable.getSelectionModel().getSelectedIndex()))
            .build(piePane.getPrefWidth(), piePane.getPrefHeight());
        // setAll replaces the previous pie, so only one is ever shown.
        piePane.getChildren().setAll(pie.getPane());
    }



    /**
     * Scores the chemicals with the current weights and puts new Results, HClust and K-Means views
     * into their tabs.
     */
    @FXML
    private void run(ActionEvent event) throws IOException
    {
        // Scores must be recalculated before the views are loaded, since their controllers are
        // initialised from this ToxData.
        toxData.calculate();
        FXMLLoader resultsLoader = new FXMLLoader(getClass().getResource("ResultsWindow.fxml"));
        FXMLLoader hClustLoader = new FXMLLoader(getClass().getResource("HClustWindow.fxml"));
        FXMLLoader kMeansLoader = new FXMLLoader(getClass().getResource("KMeansWindow.fxml"));
        AnchorPane resultsContent = resultsLoader.load();
        AnchorPane hClustContent = hClustLoader.load();
        AnchorPane kMeansContent = kMeansLoader.load();
        // All three views are loaded first because the Results and K-Means controllers each take
        // references to the others.
        ResultsWindowController resultsController = resultsLoader.getController();
        HClustWindowController hClustController = hClustLoader.getController();
        KMeansWindowController kMeansController = kMeansLoader.getController();
        resultsController.init(toxData, hClustController, kMeansController);
        hClustController.init(toxData);
        kMeansController.init(resultsController, hClustController, toxData);
        // Each run installs new view objects, so any state in the previous result tabs is dropped.
        tabController.setResultsTabContent(resultsContent);
        tabController.setHClustTabContent(hClustContent);
        tabController.setKMeansTabContent(kMeansContent);
        tabController.setResultsTabDisable(false);
        tabController.setHClustTabDisable(false);
        tabController.setKMeansTabDisable(false);
        tabController.setResultsTabSelect();
    }

}
