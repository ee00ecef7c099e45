/*
 * Shows a modal, undecorated report window whose title and attribute selector depend on a report
 * option, and blocks until it closes. main stores the owner and the option in static fields, then
 * calls start. start loads the view and changes its layout for the options "choice", "product",
 * "profit", "analysis", "discount" and "user_analysis". It then themes the scene and forwards most
 * events to the owner. Failures are caught in main and logged.
 */
package POS;

import HELPERS.Logging;
import HELPERS.MyPreferences;

import com.jfoenix.controls.JFXComboBox;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class SalesSummary extends Application {

    public static Window parentStage;
    private boolean success;
    /**
     * Static and replaced on each main call; start reads it to choose the layout.
     */
    public static String option = "";
    Logging log = new Logging();

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("VIEWS/SalesSummary.fxml"));
        Parent root = loader.load();

        // Each option sets the summary title. The combo box and its label are shown for "choice",
        // "analysis" and "discount" and hidden otherwise. "analysis" relabels the selector "Select
        // User" and "discount" relabels it "Select Discount". Any other option, including an empty
        // one, keeps the FXML defaults. Each cast assumes the node with that id exists and has
        // that type.
        if ("choice".equals(option)) {
            ((Label) root.lookup("#summaryTitle")).setText("SALES SUMMARY");
            ((JFXComboBox) root.lookup("#attributesComboBox")).setVisible(true);
            ((Label) root.lookup("#attributesLabel")).setVisible(true);
        } else if ("product".equals(option)) {
            ((Label) root.lookup("#summaryTitle")).setText("Z REPORT");
            ((JFXComboBox) root.lookup("#attributesComboBox")).setVisible(false);
            ((Label) root.lookup("#attributesLabel")).setVisible(false);
        } else if ("profit".equals(option)) {
            ((Label) root.lookup("#summaryTitle")).setText("REVENUE SUMMARY");
            ((JFXComboBox) root.lookup("#attributesComboBox")).setVisible(false);
            ((Label) root.lookup("#attributesLabel")).setVisible(false);
        } else if ("analysis".equals(option)) {
            ((Label) root.lookup("#summaryTitle")).setText("DAILY ANALYSIS");
            ((JFXComboBox) root.lookup("#attributesComboBox")).setVisible(true);
            ((Label) root.lookup("#attributesLabel")).setVisible(true);
            ((Label) root.lookup("#attributesLabel")).setText("Select User");
        } else if ("discount".equals(option)) {
            ((Label) root.lookup("#summaryTitle")).setText("DISCOUNT SALES SUMMARY");
            ((JFXComboBox) root.lookup("#attributesComboBox")).setVisible(true);
            ((Label) root.lookup("#attributesLabel")).setVisible(true);
            ((Label) root.lookup("#attributesLabel")).setText("Select Discount");
        }else if ("user_analysis".equals(option)) {
        	((Label) root.lookup("#summaryTitle")).setText("MY DAILY ANALYSIS");
            ((JFXComboBox) root.lookup("#attributesComboBox")).setVisible(false);
            ((Label) root.lookup("#attributesLabel")).setVisible(false);
        }

        Scene scene = new Scene(root);

        MyPreferences.getInstance().changeTheme(root, scene);

        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setResizable(false);
        stage.setIconified(false);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);

        // Close requests return focus to the owner, which is read from the static field when the
        // request happens.
        stage.setOnCloseRequest((WindowEvent event) -> {
            parentStage.requestFocus();
        });

        // Every event except a close request is fired again on the owner, so close requests reach
        // only this window.
        stage.addEventFilter(Event.ANY, (e) -> {
            if (!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)) {
                parentStage.fireEvent(e);
            }
        });

        // Blocks here, so main returns only after the report window closes.
        stage.showAndWait();

    }

    /**
     * Catches every exception from start, so the caller never sees one.
     */
    public boolean main(Window parent, String options) {
        try {
            parentStage = parent;
            option = options;

            this.start(new Stage());

        } catch (Exception ex) {

            // The exception is passed to the logger together with the message.
            log.error("could start the summary stage", ex);
        }

        return success;
    }
}
