/*
 * Controls the main tabbed window. At start only the file-selection tab is enabled; the public
 * setters let other controllers fill, enable and select the slices, results,
 * hierarchical-clustering and k-means tabs. The About box and file-selection content are loaded in
 * a Platform.runLater block, because during initialize mainPane is not yet in a scene and
 * getScene() would be null. Load failures are logged, and the affected content stays unloaded.
 */
package org.belterio.ncsu.toxpi.view;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * FXML Controller class
 *
 */
public class TabWindowController implements Initializable
{

    @FXML
    private AnchorPane mainPane;

    @FXML
    private Tab fileSelectionTab;

    @FXML
    private Tab slicesTab;

    @FXML
    private Tab resultsTab;

    @FXML
    private Tab hClustTab;

    @FXML
    private Tab kMeansTab;

    @FXML
    private TabPane tabPane;

    /**
     * Built once and reused, so repeated About requests reuse the same window.
     */
    private Stage aboutStage;
    private AboutBoxController aboutController;


    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        slicesTab.setDisable(true);
        resultsTab.setDisable(true);
        hClustTab.setDisable(true);
        kMeansTab.setDisable(true);

        aboutStage = new Stage();
        aboutStage.initStyle(StageStyle.UTILITY);
        aboutStage.setResizable(false);
        aboutStage.setTitle("About");
        Platform.runLater(() ->
        {
            try
            {
                FXMLLoader loader;
                AnchorPane content;
                loader = new FXMLLoader(getClass().getResource("AboutBox.fxml"));
                content = loader.load();
                aboutController = loader.getController();
                aboutStage.setScene(new Scene(content));
                // The owner has to be set before the stage is first shown; it needs the scene that
                // is only available once initialize has finished.
                aboutStage.initOwner(mainPane.getScene().getWindow());
                loader = new FXMLLoader(getClass().getResource("FileSelectionWindow.fxml"));
                content = loader.load();
                ((FileSelectionWindowController)loader.getController()).initFileSelectionWindow(this);
                fileSelectionTab.setContent(content);
            }
            catch (IOException ex)
            {
                Logger.getLogger(TabWindowController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }



    public void setSlicesTabContent(AnchorPane content)
    {
        slicesTab.setContent(content);
    }



    public void setSlicesTabDisable(boolean disable)
    {
        slicesTab.setDisable(disable);
    }



    public void setSlicesTabSelect()
    {
        tabPane.getSelectionModel().select(slicesTab);
    }



    public void setResultsTabContent(AnchorPane content)
    {
        resultsTab.setContent(content);
    }



    public void setResultsTabDisable(boolean disable)
    {
        resultsTab.setDisable(disable);
    }



    public void setResultsTabSelect()
    {
        tabPane.getSelectionModel().select(resultsTab);
    }



    public void setHClustTabContent(AnchorPane content)
    {
        hClustTab.setContent(content);
    }



    public void setHClustTabDisable(boolean disable)
    {
        hClustTab.setDisable(disable);
    }



    public void setHClustTabSelect()
    {
        tabPane.getSelectionModel().select(hClustTab);
    }



    public void setKMeansTabContent(AnchorPane content)
    {
        kMeansTab.setContent(content);
    }



    public void setKMeansTabDisable(boolean disable)
    {
        kMeansTab.setDisable(disable);
    }



    public void setKMeansTabSelect()
    {
        tabPane.getSelectionModel().select(kMeansTab);
    }



    @FXML
    private void menuClose(ActionEvent event)
    {
        Platform.exit();
    }



    /**
     * Opens the About box only if it is not already showing, placing it 80 px right and down from
     * the main pane's top-left corner on screen. makePie is called after the stage is shown.
     */
    @FXML
    private void menuAbout(ActionEvent event)
    {
        if (!aboutStage.isShowing())
        {
            Bounds bounds = mainPane.localToScreen(mainPane.getBoundsInLocal());
            aboutStage.setX(bounds.getMinX() + 80.);
            aboutStage.setY(bounds.getMinY() + 80.);
            aboutStage.show();
            aboutController.makePie();
        }
    }

}
