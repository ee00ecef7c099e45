/*
 * Displays the cash drawer balance. When the dialog loads, Api.getStatus is asked to write the
 * balance into the label.
 */
package CONTROLLERS;

import API.Api;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class CashDrawerBalanceController implements Initializable {

    @FXML
    private JFXButton close;
    @FXML
    private Label amountLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs after FXML loading on the JavaFX thread, so the Api call also runs on that thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                new Api().getStatus(amountLabel);
            }
        });
    }

    @FXML
    private void close() {
        ((Stage) close.getScene().getWindow()).close();
    }

}
