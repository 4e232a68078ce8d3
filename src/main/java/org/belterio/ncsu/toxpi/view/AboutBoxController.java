package org.belterio.ncsu.toxpi.view;

import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.layout.Pane;

import org.belterio.ncsu.toxpi.graphics.Pie;

/**
 * FXML Controller class
 *
 */
public class AboutBoxController
{

    @FXML
    private Pane piePane;



    /**
     * Replaces the last pie with a new random one and grows it.
     */
    public void makePie()
    {
        // The pie is sized to the pane's preferred size.
        Pie pie = new Pie.Builder().random().animate(true).build(piePane.getPrefWidth(), piePane.getPrefHeight());
        // setAll drops the previous pie, so repeated calls do not stack pies.
        piePane.getChildren().setAll(pie.getPane());
        // The pie grows only while its key frame plays on a timeline.
        new Timeline(pie.getKeyFrame()).play();
    }

}
