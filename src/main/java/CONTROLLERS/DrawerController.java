/*
 * Handles the buttons of a side menu. Each action is passed to the shared
 * Home_TabsController.instance, which must be set before any button is pressed. The take-away
 * button is passed along as well, so the home controller can act on it.
 */
package CONTROLLERS;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class DrawerController implements Initializable {

    @FXML
    private JFXButton take_away;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void loadSettings(ActionEvent event) {
        Home_TabsController.instance.settings();
    }

    @FXML
    private void takeAway(ActionEvent event) {
        Home_TabsController.instance.takeaway(take_away);
    }

    @FXML
    private void search_order(ActionEvent event) {
        Home_TabsController.instance.SearchOrder();
    }

    @FXML
    private void lockScreen(ActionEvent event) {
        Home_TabsController.instance.LockSystem();
    }

    @FXML
    private void logOut(ActionEvent event) {
        Home_TabsController.instance.logout();
    }
}
