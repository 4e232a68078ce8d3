/*
 * Drives the program's real FXML windows on the JavaFX thread through TestUtils.fx. Each test
 * opens TabWindow in a new Stage and then hides every open window, so no dialog or about box
 * carries into the next test. Helpers load a file through a File Selection view placed in the
 * first tab, press the Slices tab's button to run the scoring, drag across a node with synthetic
 * mouse events, and read the highlighted labels in the HClust tab. The tests then check which tabs
 * are enabled and selected, the pies, and how selections pass between the result views.
 */
package org.belterio.ncsu.toxpi.view;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.ScatterChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.belterio.ncsu.toxpi.MainApp;
import org.belterio.ncsu.toxpi.data.Chemical;
import org.belterio.ncsu.toxpi.data.Slice;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.belterio.ncsu.toxpi.TestUtils.csv;
import static org.belterio.ncsu.toxpi.TestUtils.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's windows, loaded as MainApp loads them.
 */
class WindowTest
{

    /**
     * Set by openWindow before each test; JUnit makes a new instance per test method, so files
     * starts null in every test.
     */
    private Stage stage;
    private TabWindowController controller;
    private List<Tab> tabs;
    private FileSelectionWindowController files;



    @BeforeEach
    void openWindow() throws Exception
    {
        fx(() ->
        {
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/TabWindow.fxml"));
            Parent root = loader.load();
            controller = loader.getController();
            // Tab order is File Selection, Slices, Results, HClust, K-Means, and the helpers below
            // index tabs by it.
            tabs = ((TabPane)root.lookup("#tabPane")).getTabs();
            stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return null;
        });
    }



    @AfterEach
    void closeWindows() throws Exception
    {
        fx(() ->
        {
            // Window.getWindows changes as windows hide, so a copy is iterated.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }



    @Test
    void windowStartsWithOnlyFileSelectionEnabled() throws Exception
    {
        assertEquals(List.of("File Selection", "Slices", "Results", "HClust", "K-Means"),
                     tabs.stream().map(Tab::getText).collect(Collectors.toList()));
        // Only the File Selection tab is enabled before a file is loaded.
        assertEquals(List.of(false, true, true, true, true), tabs.stream().map(Tab::isDisable).collect(Collectors.toList()));
        assertNotNull(fx(() -> tabs.get(0).getContent().lookup("#fileLabel")));
    }



    @Test
    void aboutOpensOnceBesideTheWindowWithANewPieEachTime() throws Exception
    {
        // The first item of the second menu opens the about box.
        MenuItem about = ((MenuBar)stage.getScene().getRoot().lookup(".menu-bar")).getMenus().get(1).getItems().get(0);
        Window box = fx(() ->
        {
            about.fire();
            // Right after opening, the about box is the only window besides the stage.
            return Window.getWindows().stream().filter((window) -> window != stage).findFirst().get();
        });
        // The box is placed 80 px right of the window root's left edge on screen.
        assertEquals(stage.getScene().getRoot().localToScreen(0, 0).getX() + 80, box.getX(), 1e-9);
        Pane piePane = (Pane)box.getScene().getRoot().lookup("#piePane");
        Node pie = piePane.getChildren().get(0);
        // Firing again while the box is open keeps the same pie node.
        assertSame(pie, fx(() ->
        {
            about.fire();
            return piePane.getChildren().get(0);
        }));
        // After hiding, the same piePane gets a new pie when the box opens again.
        assertNotSame(pie, fx(() ->
        {
            box.hide();
            about.fire();
            return piePane.getChildren().get(0);
        }));
    }



    @Test
    void badFileChangesNoTabAndGoodFileOpensSlices() throws Exception
    {
        // A file with no slice line fails to load, so the tabs stay as at start and an alert
        // appears.
        load(csv("Name,A", "a,1"));
        assertEquals(List.of(false, true, true, true, true), tabs.stream().map(Tab::isDisable).collect(Collectors.toList()));
        assertEquals(0, fx(() -> tabs.get(0).getTabPane().getSelectionModel().getSelectedIndex()));
        // The alert is the window other than the stage, and its root is the DialogPane that
        // carries the message.
        DialogPane alert = (DialogPane)Window.getWindows().stream().filter((window) -> window != stage).findFirst().get().getScene().getRoot();
        assertTrue(alert.getContentText().contains("No slice line"), alert.getContentText());

        load(new File("data/example.csv"));
        assertEquals(List.of(false, false, true, true, true), tabs.stream().map(Tab::isDisable).collect(Collectors.toList()));
        assertEquals(1, fx(() -> tabs.get(0).getTabPane().getSelectionModel().getSelectedIndex()));
        // The label gives the file name with counts of chemicals and slices.
        assertEquals("example.csv: 10 chemicals, 4 slices", ((Label)tabs.get(0).getContent().lookup("#fileLabel")).getText());
    }



    @Test
    void slicesTakeOnlyPositiveWeightsAndRunRanksByThem() throws Exception
    {
        load(new File("data/example.csv"));
        Parent slices = (Parent)tabs.get(1).getContent();
        TableView<Slice> table = (TableView<Slice>)slices.lookup("#slicesTable");
        Pane piePane = (Pane)slices.lookup("#piePane");
        // Row 1 is the Hazard slice, weight 1; only the last value, 3, may be kept.
        for (String weight : new String[] {"-1", "abc", "3"})
        {
            fx(() ->
            {
                TableColumn<Slice, String> column = (TableColumn<Slice, String>)table.getColumns().get(2);
                // The commit event is fired on the weight column directly, which reaches its
                // edit-commit handler without opening an editor.
                Event.fireEvent(column, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 1, column),
                                                                         TableColumn.editCommitEvent(), weight));
                // Selecting row 1 redraws the pie with that slice ringed.
                table.getSelectionModel().select(1);
                return null;
            });
            assertEquals(weight.equals("3") ? 3.0 : 1.0, table.getItems().get(1).getWeight());
        }
        // The selected Hazard slice is ringed, and its weight of 3 of 7 gives it 3/7 of the pie.
        Arc ring = (Arc)((Pane)piePane.getChildren().get(0)).getChildren().stream()
            .filter((node) -> node instanceof Arc && ((Arc)node).getStrokeWidth() == 3.0).findFirst().get();
        // With weights 2, 3, 1, 1 the total is 7, so the ring spans 360 · 3/7 degrees.
        assertEquals(360 * 3 / 7.0, ring.getLength(), 1e-9);

        TableView<Chemical> results = run();
        assertEquals(List.of(false, false, false, false, false), tabs.stream().map(Tab::isDisable).collect(Collectors.toList()));
        // After a run all five tabs are enabled and Results is selected.
        assertEquals(2, fx(() -> tabs.get(0).getTabPane().getSelectionModel().getSelectedIndex()));
        // Lindane is second with the weights 2, 1, 1, 1 and first with 2, 3, 1, 1.
        assertEquals("Lindane", results.getItems().get(0).toString());
        // 0.8571 is 6/7 shown to four places, Lindane's score under the new weights.
        assertEquals("0.8571", results.getColumns().get(2).getCellData(0));
    }



    @Test
    void afterRunSelectionsReachEveryView() throws Exception
    {
        load(new File("data/example.csv"));
        TableView<Chemical> results = run();
        Parent kMeans = (Parent)tabs.get(4).getContent();
        TextField usedSeed = (TextField)kMeans.lookup("#usedSeedTextField");
        // Waits up to 200 × 50 ms, 10 s, for the K-Means view to show the seed it used, which
        // marks the end of its first run.
        for (int i = 0; i < 200 && fx(usedSeed::getText).isEmpty(); i++)
        {
            Thread.sleep(50);
        }
        ScatterChart<Number, Number> chart = (ScatterChart<Number, Number>)kMeans.lookup("#scatterChart");
        assertEquals(3, chart.getData().size());
        // The three series hold all 10 chemicals between them.
        assertEquals(10, chart.getData().stream().mapToInt((series) -> series.getData().size()).sum());
        for (int row = 0; row < 10; row++)
        {
            assertNotNull(results.getColumns().get(3).getCellData(row));
        }

        // Phenol and Lindane, ranked first and second.
        fx(() ->
        {
            // selectRange excludes the end, so rows 0 and 1 are selected.
            results.getSelectionModel().selectRange(0, 2);
            return null;
        });
        assertEquals(List.of("Lindane", "Phenol, 2-chloro-"), highlightedNames());
        // Two chart points show as selected.
        assertEquals(2, chart.lookupAll(".selected-symbol").size());

        // A click on Benzene's point selects its row too.
        Node benzene = chart.getData().stream().flatMap((series) -> series.getData().stream())
            .filter((data) -> data.getExtraValue().toString().equals("Benzene")).findFirst().get().getNode();
        fx(() ->
        {
            // A primary click with stillSincePress true, so it counts as a click rather than the
            // end of a drag.
            Event.fireEvent(benzene, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
                                                    false, false, false, false, false, false, false, true, null));
            return null;
        });
        // The click adds Benzene after the two rows already selected.
        assertEquals(List.of("Phenol, 2-chloro-", "Lindane", "Benzene"),
                     results.getSelectionModel().getSelectedItems().stream().map(Chemical::toString).collect(Collectors.toList()));
        // highlightedNames sorts, so this list is in alphabetical order, not selection order.
        assertEquals(List.of("Benzene", "Lindane", "Phenol, 2-chloro-"), highlightedNames());

        // A drag over the whole chart selects every point, and with the remove box checked it
        // deselects them.
        fx(() ->
        {
            tabs.get(0).getTabPane().getSelectionModel().select(4);
            return null;
        });
        // The drag covers the whole chart, so all 10 rows are selected.
        drag(chart);
        assertEquals(10, results.getSelectionModel().getSelectedItems().size());
        ((CheckBox)kMeans.lookup("#removeSelectedCheckBox")).setSelected(true);
        // With the remove box checked, the same drag deselects every point, which also clears the
        // HClust highlights.
        drag(chart);
        assertEquals(0, results.getSelectionModel().getSelectedItems().size());
        assertEquals(List.of(), highlightedNames());

        // Enter in a field during a long run cancels it and runs with the new parameters.
        TextField nStart = (TextField)kMeans.lookup("#nStartTextField");
        TextField nClusters = (TextField)kMeans.lookup("#nClustersTextField");
        // Both Enter events fire in one JavaFX task, so the 20,000,000-start run is still going
        // when the second Enter cancels it.
        fx(() ->
        {
            nStart.setText("20000000");
            nStart.fireEvent(new ActionEvent());
            nStart.setText("1");
            nClusters.setText("2");
            nClusters.fireEvent(new ActionEvent());
            return null;
        });
        // Waits up to 10 s for the rerun with two clusters to replace the chart data.
        for (int i = 0; i < 200 && fx(() -> chart.getData().size()) != 2; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(2, chart.getData().size());
        String status = ((Label)kMeans.lookup("#statusLabel")).getText();
        // The status comes from the new run with one start.
        assertTrue(status.startsWith("Start 1 of 1:"), status);
    }



    private void drag(Node chart) throws Exception
    {
        fx(() ->
        {
            Bounds bounds = chart.localToScene(chart.getBoundsInLocal());
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED))
            {
                // Press 1 px inside the top left of the chart's scene bounds; drag and release 1
                // px inside the bottom right.
                Point2D at = type == MouseEvent.MOUSE_PRESSED ? new Point2D(bounds.getMinX() + 1, bounds.getMinY() + 1)
                    : new Point2D(bounds.getMaxX() - 1, bounds.getMaxY() - 1);
                // primaryButtonDown is set, so the events read as a drag with the left button
                // held.
                Event.fireEvent(chart, new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false,
                                                      false, false, true, false, false, false, false, false, null));
            }
            return null;
        });
    }



    /**
     * Loads the file through a File Selection view put into its tab, as TabWindowController does.
     */
    private void load(File file) throws Exception
    {
        fx(() ->
        {
            // The view is made once per test and reused, so a second load passes through the same
            // controller after an earlier failure.
            if (files == null)
            {
                FXMLLoader loader = new FXMLLoader(TabWindowController.class.getResource("FileSelectionWindow.fxml"));
                tabs.get(0).setContent(loader.load());
                files = loader.getController();
                files.initFileSelectionWindow(controller);
            }
            files.loadFile(file);
            return null;
        });
    }



    private TableView<Chemical> run() throws Exception
    {
        fx(() ->
        {
            ((Button)tabs.get(1).getContent().lookup(".button")).fire();
            return null;
        });
        // Read after the run because each run puts a new Results view into the tab.
        return (TableView<Chemical>)tabs.get(2).getContent().lookup("#resultsTable");
    }



    private List<String> highlightedNames()
    {
        ScrollPane scrollPane = (ScrollPane)tabs.get(3).getContent().lookup("#scrollPane");
        // A name counts as highlighted when its Text fill is #039ED3; the result is sorted, so
        // selection order does not matter.
        return ((Pane)scrollPane.getContent()).getChildren().stream()
            .filter((node) -> node instanceof Text && ((Text)node).getFill().equals(Color.web("#039ED3")))
            .map((node) -> ((Text)node).getText()).sorted().collect(Collectors.toList());
    }

}
