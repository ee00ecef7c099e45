/*
 * Controls a supervisor authorization dialog. The user enters credentials, and the check is sent
 * through Api.supervisor on a background thread, together with the current user's id. The hidden
 * checkbox "value" is passed to that call along with the button and status label. When the
 * checkbox becomes selected, the dialog raises a close request, so selecting it is the signal that
 * ends the dialog.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.MyPreferences;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.json.simple.JSONObject;

public class AuthorizeController implements Initializable {

    @FXML
    private JFXCheckBox value;
    @FXML
    private Label loginStatusLabel;
    @FXML
    private JFXButton authorize, close;
    @FXML
    private JFXTextField username;
    @FXML
    private JFXPasswordField password;
    @FXML
    private ImageView loading;

    LoginController loginController = new LoginController();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Only a change to true closes the window; clearing the box does nothing.
        value.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                if (new_val) {
                    close();
                }
            }
        });
                 
        // Deferred until the scene is shown, so the focus request takes effect and the spinner and
        // status start hidden.
        Platform.runLater(() -> {
            username.requestFocus();
            loading.setVisible(false);
            loginStatusLabel.setVisible(false);
        });
    }

    @FXML
    private void authorize() {
        if (!username.getText().trim().isEmpty() && !password.getText().trim().isEmpty()) {
            // Hides any earlier status message before a new attempt.
            loginController.statusLabelFadeInAction(loginStatusLabel, false);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The spinner and button are changed through runLater because this code runs
                    // on the background thread. The button stays disabled here; whether it is
                    // enabled again depends on the code receiving it in Api.supervisor.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisible(true);
                            authorize.setDisable(true);
                        }
                    });
                    new Api(loginStatusLabel, loading).supervisor(getData().toJSONString(), authorize, value, loginStatusLabel);
                }
            };

            Thread bgthread = new Thread(task);
            // Daemon, so a pending request does not keep the application alive on exit.
            bgthread.setDaemon(true);
            bgthread.start();

        } else {
            loginController.setstatusLabelandFadeIn("FILL IN THE REQUIRED FIELDS", loginStatusLabel);
        }
    }

    /**
     * Built on the background thread from the field values. "user" is the id of the user currently
     * logged in, so the server sees who is asking for authorization.
     */
    private JSONObject getData() {
        JSONObject data = new JSONObject();
        data.put("email", username.getText());
        data.put("password", password.getText());
        data.put("user", new MyPreferences().getUser().getUser_id());

        return data;
    }

    private void alert(String msg, String title) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(msg);
        alert.setTitle(title);
        alert.showAndWait();
    }

    /**
     * Fires WINDOW_CLOSE_REQUEST instead of calling close, so any close-request handler the opener
     * registered runs first.
     */
    @FXML
    private void close() {
        ((Stage) authorize.getScene().getWindow()).fireEvent(
                new WindowEvent(
                        null,
                        WindowEvent.WINDOW_CLOSE_REQUEST));
    }

}
