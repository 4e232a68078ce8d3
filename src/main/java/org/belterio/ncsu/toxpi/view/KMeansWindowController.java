/*
 * Runs k-means clustering on a background JavaFX Service, using parameters read from the text
 * fields, then plots every chemical at its first two PCA components with one scatter series per
 * cluster and passes the clusters to the results view. A user can select points by clicking them
 * or by dragging a rectangle. The selection is kept in `selected` as indices into
 * toxData.getChemicals(). Each change is announced by flipping a boolean property, and its
 * listener sends the latest change to the results and hierarchical-clustering controllers. init
 * must run before run, because it supplies kmeans, pca and both controllers.
 */
package org.belterio.ncsu.toxpi.view;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.belterio.ncsu.toxpi.data.Chemical;
import org.belterio.ncsu.toxpi.data.ToxData;
import org.belterio.ncsu.toxpi.graphics.FormatAlert;
import org.belterio.ncsu.toxpi.processors.KMeans;
import org.belterio.ncsu.toxpi.processors.PCA;
import org.belterio.ncsu.toxpi.utils.ToxPiConfig;

/**
 * FXML Controller class
 *
 */
public class KMeansWindowController implements Initializable
{


    private ToxData toxData;
    private KMeans kmeans;
    private PCA pca;
    private Label tooltipLabel;

    /**
     * Indices into toxData.getChemicals() of the selected chemicals; the hierarchical-clustering
     * view always receives this whole list.
     */
    private final List<Integer> selected = new ArrayList<>();
    /**
     * Holds only the indices added by the latest selection change; it is cleared and refilled just
     * before triggerAddSelected is flipped.
     */
    private final List<Integer> addSelected = new ArrayList<>();
    private final List<Integer> removeSelected = new ArrayList<>();
    /**
     * The value is inverted rather than set to true, because a BooleanProperty notifies only when
     * its value changes; flipping it makes every selection change reach the listener.
     */
    private final BooleanProperty triggerAddSelected = new SimpleBooleanProperty();
    private final BooleanProperty triggerRemoveSelected = new SimpleBooleanProperty();

    private final Rectangle rectangle = new Rectangle();

    private ResultsWindowController resultsController;
    private HClustWindowController hClustController;

    /**
     * Kept between runs, so an unparseable cluster-count field reuses the previous count.
     */
    private int nClusters = 1;

    @FXML
    private AnchorPane mainPane;

    @FXML
    private CheckBox useSeedCheckBox;

    @FXML
    private CheckBox flipPC1CheckBox;

    @FXML
    private CheckBox flipPC2CheckBox;

    @FXML
    private Label nClustersLabel;

    @FXML
    private Label nStartLabel;

    @FXML
    private ScatterChart<Number, Number> scatterChart;

    @FXML
    private TextField nStartTextField;

    @FXML
    private TextField seedTextField;

    @FXML
    private TextField usedSeedTextField;

    @FXML
    private TextField nClustersTextField;

    @FXML
    private StackPane stackPane;

    @FXML
    private CheckBox removeSelectedCheckBox;
    
    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label statusLabel;


    @FXML
    private Button cancelProcessButton;
    /**
     * The most recent run; it stays null until run is first called.
     */
    private Service service;



    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        progressBar.setVisible(false);
        statusLabel.setVisible(false);
        cancelProcessButton.setVisible(false);

        // pass selection changes on to the other views
        triggerAddSelected.addListener((obs, oldValue, newValue) ->
        {
            // The results view gets only the latest change, while the hierarchical-clustering view
            // is given the full selection.
            resultsController.addSelected(addSelected);
            hClustController.setSelected(selected);
        });
        triggerRemoveSelected.addListener((obs, oldValue, newValue) ->
        {
            resultsController.removeSelected(removeSelected);
            hClustController.setSelected(selected);
        });

        // setup selection rectangle
        rectangle.setManaged(false);
        rectangle.setFocusTraversable(false);
        rectangle.setStroke(Color.TRANSPARENT);
        rectangle.setFill(Color.web("#039ED3"));
        rectangle.setOpacity(0.5);
        stackPane.getChildren().add(rectangle);
        final ObjectProperty<Point2D> mouseAnchor = new SimpleObjectProperty<>();
        scatterChart.setOnMousePressed((MouseEvent e) ->
        {
            mouseAnchor.set(new Point2D(e.getX(), e.getY()));
        });
        scatterChart.setOnMouseDragged((MouseEvent e) ->
        {
            double x1 = mouseAnchor.get().getX();
            // Only the drag end is clamped to the pane; for example, anchor (50,40) dragged to
            // (-10,120) gives x2=0 and a rectangle at (0,40) of size 50x80.
            double x2 = Math.min(Math.max(e.getX(), 0), stackPane.getWidth());
            double y1 = mouseAnchor.get().getY();
            double y2 = Math.min(Math.max(e.getY(), 0), stackPane.getHeight());
            setRectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        });
        // Selection is read from the rectangle before it is collapsed to zero size; a plain click
        // leaves it empty, so doSelect selects nothing.
        scatterChart.setOnMouseReleased((MouseEvent e) ->
        {
            doSelect();
            setRectangle(0, 0, 0, 0);
        });

        // setup Tooltip
        tooltipLabel = new Label();
        tooltipLabel.setStyle("-fx-background-color: -fx-selection-bar;");
        tooltipLabel.setPadding(new Insets(10.0));
        tooltipLabel.setTextFill(Color.WHITE);
        tooltipLabel.setWrapText(true);
        tooltipLabel.setMaxWidth(300);
        tooltipLabel.setVisible(false);
        // Added to mainPane and placed in scene coordinates by the point hover handlers in
        // updateChart.
        mainPane.getChildren().add(tooltipLabel);

        // setup seedTextField and useSeedCheckBox
        seedTextField.setEditable(false);
        seedTextField.setStyle("-fx-control-inner-background: #f0f0f0;");
        // The seed field is editable only while the checkbox is ticked; otherwise it is greyed
        // out.
        useSeedCheckBox.selectedProperty().addListener((change) ->
        {
            seedTextField.setEditable(useSeedCheckBox.isSelected());
            seedTextField.setStyle(useSeedCheckBox.isSelected() ? "" : "-fx-control-inner-background: #f0f0f0;");
        });

        // setup text field actions
        nStartTextField.setOnAction((e) ->
        {
            run();
        });
        nClustersTextField.setOnAction((e) ->
        {
            run();
        });
        seedTextField.setOnAction((e) ->
        {
            run();
        });
        // Deferred so that it takes effect after the current initialization pass, raising the
        // tooltip above mainPane's other children.
        Platform.runLater(() ->
        {
            tooltipLabel.toFront();
        });
    }



    private void setRectangle(double x, double y, double width, double height)
    {
        rectangle.setX(x);
        rectangle.setY(y);
        rectangle.setWidth(width);
        rectangle.setHeight(height);
    }



    /**
     * Must be called once after the FXML is loaded. KMeans and PCA are built from the same
     * ToxData, so that cluster entry j and PC row j both refer to chemical j. It starts the first
     * run at once.
     */
    public void init(ResultsWindowController resultsController, HClustWindowController hClustController, ToxData toxData)
    {
        this.resultsController = resultsController;
        this.hClustController = hClustController;
        this.toxData = toxData;
        kmeans = new KMeans(toxData);
        pca = new PCA(toxData);
        run();
    }



    /**
     * Copies the selection pushed from another view and restyles the points. It flips no trigger,
     * so the change is not echoed back.
     */
    public void setSelected(List<Integer> selected)
    {
        this.selected.clear();
        this.selected.addAll(selected);
        highlightSelected();
    }


    @FXML
    private void run()
    {
        // A run still in progress is cancelled first; its handler unbinds the progress and status.
        if (service != null)
        {
            service.cancel();
        }

        // get and verify parameters
        int nStart;
        try
        {
            // If the text is not a number, the count KMeans already holds is kept; values below 1
            // become 1, and the result is written back to the field and the label.
            nStart = Integer.parseInt(nStartTextField.getText());
        }
        catch (NumberFormatException ex)
        {
            nStart = kmeans.getNStart();
        }
        if (nStart < 1)
        {
            nStart = 1;
        }
        kmeans.setNStart(nStart);
        nStartTextField.setText("" + nStart);
        nStartLabel.setText("" + nStart);

        boolean useSeed = useSeedCheckBox.isSelected();
        kmeans.setUseSeed(useSeed);
        // The seed is parsed only when seeding is enabled; bad text keeps the seed KMeans already
        // has.
        if (useSeed)
        {
            long seed;
            try
            {
                seed = Long.parseLong(seedTextField.getText());
            }
            catch (NumberFormatException ex)
            {
                seed = kmeans.getSeed();
            }
            kmeans.setSeed(seed);
        }

        try
        {
            // Bad text leaves nClusters at its previous value, and the result is clamped to 1..64;
            // for example, "100" runs with 64 and "0" runs with 1.
            nClusters = Integer.parseInt(nClustersTextField.getText());
        }
        catch (NumberFormatException ex)
        {
        }
        if (nClusters < 1)
        {
            nClusters = 1;
        }
        else if (nClusters > 64)
        {
            nClusters = 64;
        }

        progressBar.setProgress(0.0);
        statusLabel.setText("");
        progressBar.setVisible(true);
        statusLabel.setVisible(true);
        cancelProcessButton.setDisable(false);
        cancelProcessButton.setVisible(true);

        // A Service creates a new Task on every start. The task routes KMeans callbacks into
        // updateProgress and updateMessage, which may be called from the worker thread and are
        // delivered to the bound controls on the FX thread.
        service = new Service<Void>()
        {
            @Override
            protected Task<Void> createTask()
            {
                return new Task<Void>()
                {
                    @Override
                    protected Void call() throws Exception
                    {
                        kmeans.setProgressUpdate((workDone, totalWork) ->
                        {
                            updateProgress(workDone.intValue(), totalWork.intValue());
                        });
                        kmeans.setStatusMessage((status) ->
                        {
                            updateMessage(status);
                        });
                        // Runs on the worker thread and reads the nClusters field as it stands at
                        // this point.
                        kmeans.run(nClusters);
                        return null;
                    }
                };
            }
        };

        // Runs on the FX thread. The bindings must be removed before the controls are changed or
        // hidden, because a bound property cannot be set.
        service.setOnSucceeded((event) ->
        {
            progressBar.progressProperty().unbind();
            statusLabel.textProperty().unbind();

            progressBar.setVisible(false);
            statusLabel.setVisible(false);
            cancelProcessButton.setVisible(false);

            // Both the label and the field show the k that KMeans reports, not the raw typed text,
            // and the seed it actually used is shown so the run can be repeated.
            nClustersLabel.setText(Integer.toString(kmeans.getK()));
            nClustersTextField.setText(Integer.toString(kmeans.getK()));
            usedSeedTextField.setText(Long.toString(kmeans.getSeed()));

            updateChart();
        });

        // The progress controls stay visible; the last status message is kept with a prefix, and
        // only the cancel button is disabled.
        service.setOnCancelled((event) ->
        {
            progressBar.progressProperty().unbind();

            statusLabel.textProperty().unbind();
            statusLabel.setText("CANCELLED: " + statusLabel.getText());

            cancelProcessButton.setDisable(true);
        });

        service.setOnFailed((event) ->
        {
            progressBar.progressProperty().unbind();

            statusLabel.textProperty().unbind();
            statusLabel.setText("FAILED: " + statusLabel.getText());

            cancelProcessButton.setDisable(true);
        });

        // Bound before start so that the first progress and message updates are shown.
        progressBar.progressProperty().bind(service.progressProperty());
        statusLabel.textProperty().bind(service.messageProperty());

        service.start();
    }



    /**
     * Rebuilds the chart from the current KMeans result. kmeans.getCluster() gives a cluster
     * number for each chemical index, and series i holds the chemicals numbered i+1. Each point
     * uses PC1 and PC2 as x and y, negated when the matching flip box is ticked, and carries its
     * Chemical as the extra value.
     */
    @FXML
    private void updateChart()
    {
        // clear existing series data
        scatterChart.setData(FXCollections.observableArrayList());

        // init cluster objects
        List<Integer> clusterGroup = Arrays.stream(kmeans.getCluster()).boxed().collect(Collectors.toList());
        List<List<Chemical>> clusterLists = new ArrayList<>();

        // add series objects to scatter chart
        for (int i = 0; i < kmeans.getK(); i++)
        {
            // add list object for each cluster
            List<Chemical> clusterList = new ArrayList<>();
            // add corresponding series for each cluster
            // and add each chemical that is in cluster
            // must be in loop for k number of clusters
            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            for (int j = 0; j < clusterGroup.size(); j++)
            {
                if (clusterGroup.get(j) == i + 1)
                {
                    clusterList.add(toxData.getChemicals().get(j));
                    series.getData().add(new XYChart.Data<>(pca.getPCs()[j][0] * (flipPC1CheckBox.isSelected() ? -1 : 1),
                                                            pca.getPCs()[j][1] * (flipPC2CheckBox.isSelected() ? -1 : 1),
                                                            toxData.getChemicals().get(j)));
                }
            }
            clusterLists.add(clusterList);
            scatterChart.getData().add(series);
        }

        // set style classes for legend items from css template
        ObservableList<Node> legendItems = ((Pane)scatterChart.lookup(".chart-legend")).getChildren();
        for (int i = 0; i < clusterLists.size(); i++)
        {
            ObservableList<String> styleClass = ((Label)legendItems.get(i)).getGraphic().getStyleClass();
            styleClass.setAll(Arrays.asList("kmeans-symbol", "series" + i));
        }

        // set on-node action listeners
        for (int i = 0; i < scatterChart.getData().size(); i++)
        {
            for (int j = 0; j < scatterChart.getData().get(i).getData().size(); j++)
            {
                // A final copy of the series index, captured by the click handler to restore the
                // point's cluster style when it is deselected.
                final int ii = i;
                XYChart.Data<Number, Number> data = scatterChart.getData().get(i).getData().get(j);
                Chemical chemical = (Chemical)data.getExtraValue();
                Node node = data.getNode();
                node.setOnMouseEntered((event) ->
                {
                    // Shows the chemical with its rank and its score to 4 decimals, for example
                    // 0.12345 as 0.1235; the label sits 11 px right of and 80 px above the cursor.
                    tooltipLabel.setText(chemical.toString()
                        + "\n(" + toxData.getToxScoreRank(chemical) + ", " + String.format("%.4f", toxData.getToxScore(chemical)) + ")");
                    tooltipLabel.setLayoutX(event.getSceneX() + 11);
                    tooltipLabel.setLayoutY(event.getSceneY() - 80);
                    tooltipLabel.setVisible(true);
                });
                node.setOnMouseExited((event) ->
                {
                    tooltipLabel.setVisible(false);
                });
                node.setOnMouseClicked((event) ->
                {
                    // The chemical index comes from indexOf on the chemical list, so the first
                    // equal Chemical is used.
                    toggleNodeSelect(toxData.getChemicals().indexOf(chemical), ii, (Node)event.getSource());
                });
            }
        }

        // The new nodes carry default styles, so the current selection has to be reapplied.
        highlightSelected();

        // update results view
        resultsController.kmeansUpdate(clusterGroup, clusterLists);
    }



    /**
     * Sets the style of every point from `selected`: selected points get only "selected-symbol",
     * and all others get their series' cluster classes back. setAll replaces any classes the node
     * had before.
     */
    private void highlightSelected()
    {
        for (int i = 0; i < scatterChart.getData().size(); i++)
        {
            for (int j = 0; j < scatterChart.getData().get(i).getData().size(); j++)
            {
                XYChart.Data<Number, Number> data = scatterChart.getData().get(i).getData().get(j);
                Chemical chemical = (Chemical)data.getExtraValue();
                int idx = toxData.getChemicals().indexOf(chemical);
                Node node = data.getNode();
                if (selected.contains(idx))
                {
                    node.getStyleClass().setAll(Arrays.asList("selected-symbol"));
                }
                else
                {
                    node.getStyleClass().setAll(Arrays.asList("kmeans-symbol", "series" + i));
                }
            }
        }
    }



    /**
     * idx is the chemical index; i is the series index, used to restore the cluster style. The
     * method toggles one point and announces the change as a single-element add or remove list.
     */
    private void toggleNodeSelect(int idx, int i, Node node)
    {
        if (selected.contains(idx))
        {
            // Removing by position through indexOf, because selected.remove(idx) with an int would
            // treat the chemical index as a list position.
            selected.remove(selected.indexOf(idx));
            node.getStyleClass().setAll(Arrays.asList("kmeans-symbol", "series" + i));
            removeSelected.clear();
            removeSelected.add(idx);
            triggerRemoveSelected.set(!triggerRemoveSelected.get());
        }
        else
        {
            selected.add(idx);
            node.getStyleClass().setAll(Arrays.asList("selected-symbol"));
            addSelected.clear();
            addSelected.add(idx);
            triggerAddSelected.set(!triggerAddSelected.get());
        }
    }



    /**
     * A point counts as inside when its node's local origin, converted to scene coordinates, lies
     * in the rectangle. Remove mode gathers only indices that are already selected, and add mode
     * gathers only unselected ones. Listeners fire only when something actually changed.
     */
    private void doSelect()
    {
        Bounds bounds = rectangle.localToScene(rectangle.getBoundsInLocal());
        // Width and height must both exceed the stroke width, so a click with no drag leaves a
        // zero-size rectangle and selects nothing.
        boolean allowSelect = (bounds.getWidth() > rectangle.getStrokeWidth()) & (bounds.getHeight() > rectangle.getStrokeWidth());
        if (allowSelect)
        {
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < scatterChart.getData().size(); i++)
            {
                for (int j = 0; j < scatterChart.getData().get(i).getData().size(); j++)
                {
                    XYChart.Data<Number, Number> data = scatterChart.getData().get(i).getData().get(j);
                    Chemical chemical = (Chemical)data.getExtraValue();
                    int idx = toxData.getChemicals().indexOf(chemical);
                    Node node = data.getNode();
                    if (bounds.contains(node.localToScene(Point2D.ZERO)))
                    {
                        indices.add(idx);
                    }
                }
            }
            if (removeSelectedCheckBox.isSelected())
            {
                removeSelected.clear();
                indices.forEach((idx) ->
                {
                    if (selected.contains(idx))
                    {
                        removeSelected.add(idx);
                    }
                });
                if (!removeSelected.isEmpty())
                {
                    selected.removeAll(removeSelected);
                    triggerRemoveSelected.set(!triggerRemoveSelected.get());
                    highlightSelected();
                }
            }
            else
            {
                addSelected.clear();
                indices.forEach((idx) ->
                {
                    if (!selected.contains(idx))
                    {
                        addSelected.add(idx);
                    }
                });
                if (!addSelected.isEmpty())
                {
                    selected.addAll(addSelected);
                    triggerAddSelected.set(!triggerAddSelected.get());
                    highlightSelected();
                }
            }
        }
    }



    @FXML
    private void savePNG() throws IOException
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(ToxPiConfig.TOXPI_DIR);
        File file = fileChooser.showSaveDialog(mainPane.getScene().getWindow());
        String message = "Files Exist\nOverwrite existing files?";
        boolean processSave = true;
        if (file != null)
        {
            ToxPiConfig.TOXPI_DIR = file.getParentFile();
            // "_kmeans.png" is appended to whatever name was chosen; for example, "results" is
            // saved as "results_kmeans.png". The chosen directory is remembered for the next
            // dialog.
            File tempFile = new File(file.getAbsolutePath() + "_kmeans.png");
            if (tempFile.exists())
            {
                message += "\n" + tempFile.getAbsolutePath();
                processSave = false;
            }
            if (!processSave)
            {
                FormatAlert alert = new FormatAlert(mainPane.getScene().getWindow(), message, true, Alert.AlertType.CONFIRMATION);
                Optional<ButtonType> result = alert.getAlert().showAndWait();
                // An existing file is overwritten only if OK is pressed; closing the dialog or
                // choosing cancel skips the save.
                if (result.isPresent() && result.get() == ButtonType.OK)
                {
                    processSave = true;
                }
            }
            if (processSave)
            {
                // Only the chart is captured, not the surrounding controls.
                WritableImage writableImage = scatterChart.snapshot(new SnapshotParameters(), null);
                ImageIO.write(SwingFXUtils.fromFXImage(writableImage, null), "png", new File(file.getAbsolutePath() + "_kmeans.png"));
            }
        }
    }

    @FXML
    private void cancelProcess(ActionEvent event)
    {
        // The button is shown only after run has created a service.
        service.cancel();
    }

}
