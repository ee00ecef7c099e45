/*
 * Drives the lock screen, which a waiter unlocks with a numeric code typed on on-screen buttons.
 * initialize stops the platform virtual keyboard from appearing, starts a background name fetch,
 * and starts a daemon thread that changes the slideshow image every seven seconds. It also starts
 * a clock that updates once a second. login sends the typed code to Api.unlock as a JSON object.
 * On success it checks the stored waiter: if a new code is needed, it relaunches the
 * code-generation screen and closes the home tabs; either way the lock window is closed. addCode,
 * removeCode and removeAll edit the password field and keep code in step with it.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.Logging;
import HELPERS.MyPreferences;

import MODELS.Waiter;

import POS.GenerateCode;

import com.jfoenix.controls.JFXButton;
import com.sun.javafx.scene.control.skin.FXVK;

import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.json.simple.JSONObject;

public class LockController implements Initializable {

    @FXML
    private JFXButton login;
    @FXML
    private TextField password;
    @FXML
    public Label name;
    @FXML
    public Label loginStatusLabel;
    @FXML
    public Label code_display;
    @FXML
    public Label time;

    @FXML
    public ImageView backimg;
    @FXML
    public ImageView loginLoader;
    @FXML
    public ImageView slideshowImageView;


    public Label status;

    private String code = "";

    private String day;
    private String month;
    private String date;
    private String time_hours;

    private int slideshowCount;

    private ObservableList<Image> imageArrayList = FXCollections.observableArrayList();

    private Thread thread = null;
    private int minute;
    private int hour;
    private int second;
    Logging logger = new Logging();


    @Override
    public void initialize(URL url, ResourceBundle rb) {

        password.focusedProperty().addListener(
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable,
                                        Boolean oldPropertyValue, Boolean newPropertyValue) {
                        // Each time the field gains focus, the built-in JavaFX virtual keyboard is
                        // detached, so typing goes through the on-screen buttons handled by
                        // addCode.
                        if (newPropertyValue) {
                            FXVK.detach();
                        }
                    }
                });
        // Queued on the FX thread, where the status label and loader start hidden. The Api name
        // lookup runs on its own thread, off the FX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                new Thread(() -> {
                    Api.getInstance().fetchName(name);
                }).start();
                loginStatusLabel.setVisible(false);
                loginLoader.setVisible(false);
            }
        });

        // Seven slider images, created with background loading (second argument true) so
        // construction does not wait for them to decode.
        if (imageArrayList.size() == 0) {
            imageArrayList.add(new Image("POS/IMAGES/slider/2.jpg", true));
            imageArrayList.add(new Image("POS/IMAGES/slider/3.jpg", true));
            imageArrayList.add(new Image("POS/IMAGES/slider/4.jpg", true));
            imageArrayList.add(new Image("POS/IMAGES/slider/5.jpg", true));
            imageArrayList.add(new Image("POS/IMAGES/slider/6.jpg", true));
            imageArrayList.add(new Image("POS/IMAGES/slider/7.jpg", true));
            imageArrayList.add(new Image("POS/IMAGES/slider/8.jpg", true));
        }


        // slideshowCount changes only inside the posted Runnable on the FX thread, and it wraps to
        // 0 after the last index. The while condition therefore stays true and the loop runs for
        // the life of the app. With seven images the index goes 0 to 6; the increment to 7 is
        // reset to 0.
        thread = new Thread(() -> {
            while (slideshowCount < imageArrayList.size()) {
                // One transition is made per outer pass and reused for every image in that pass.
                // Each play fades the view from opacity 0 to 1 over 2000 ms.
                FadeTransition ft = new FadeTransition();
                for (int i = 0; i < imageArrayList.size(); i++) {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            slideshowImageView.setImage(imageArrayList.get(slideshowCount));
                            ft.setNode(slideshowImageView);
                            ft.setDuration(new Duration(2000));
                            ft.setFromValue(0);
                            ft.setToValue(1);
                            ft.setCycleCount(0);
                            ft.setAutoReverse(true);
                            ft.play();
                            slideshowCount++;
                            if (slideshowCount >= imageArrayList.size()) {
                                slideshowCount = 0;
                            }
                        }
                    });

                    try {
                        // Each image stays up seven seconds before the next change is posted. An
                        // interrupt is printed and the loop carries on.
                        Thread.sleep(7000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Daemon, so this endless loop does not keep the JVM alive once other threads end.
        thread.setDaemon(true);
        thread.start();


        //FOR THE TIME
        Timeline clock = new Timeline(
                new KeyFrame(Duration.ZERO, event -> {
                    Calendar cal = Calendar.getInstance();
                    second = cal.get(Calendar.SECOND);
                    minute = cal.get(Calendar.MINUTE);
                    // HOUR runs 0–11, and a 0 is shown as 12 below. For example, 00:30:00 becomes
                    // "12:30:00" plus the locale's AM marker.
                    hour = cal.get(Calendar.HOUR);

                    month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

                    time_hours = String.format("%d:%02d:%02d %s", hour == 0 ? 12 : hour, minute, second, cal.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()));


                    date = day + ", " + cal.get(Calendar.DATE) + " " + month + " " + cal.get(Calendar.YEAR) + " " + time_hours;

                    time.setText(date);

                }),
                new KeyFrame(Duration.seconds(1))
        );
        // The one-second key frame fixes the cycle length, so with INDEFINITE the Duration.ZERO
        // handler rewrites the text every second.
        clock.setCycleCount(Animation.INDEFINITE);
        clock.play();
        // Deferred until the label belongs to a window. Hiding that window then stops the clock.
        Platform.runLater(() -> time.getScene().getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> clock.stop()));
    }

    @FXML
    private void login() {
        // login runs on the FX thread as a button handler. These updates are queued, so they apply
        // after login returns, which is after the unlock call below has finished.
        Platform.runLater(() -> {
            loginLoader.setVisible(true);
            login.setDisable(true);
        });

        if (password.getText().isEmpty()) {
            Platform.runLater(() -> {
                loginStatusLabel.setText("PLEASE FILL IN THE REQUIRED FIELDS");

                loginLoader.setVisible(false);
                login.setDisable(false);
            });
            // An empty code adds the "wrong-credentials" style class and shows the prompt, and no
            // Api call is made.
            password.getStyleClass().add("wrong-credentials");
            statusLabelFadeInAction(loginStatusLabel, true);
            return;
        }

        statusLabelFadeInAction(loginStatusLabel, false);

        // getLockData wraps the typed code under the key "code". A false result only hides the
        // loader and re-enables the button.
        if (Api.getInstance().unlock(getLockData().toJSONString(), loginStatusLabel)) {
            Waiter loggedInWaiter = MyPreferences.getInstance().getWaiter();

            Platform.runLater(() -> {
                // A waiter flagged for a new code is sent back to the code-generation screen, and
                // the home tabs window is closed through its static instance before the lock
                // window.
                if (loggedInWaiter.getIs_new_code()) {
                    new GenerateCode().relaunch();

                    Home_TabsController.instance.close();
                    //Close current window
                    Stage stage = (Stage) password.getScene().getWindow();
                    // The lock stage is closed by firing WINDOW_CLOSE_REQUEST instead of calling
                    // close, so any close-request handlers on it also run.
                    stage.fireEvent(new WindowEvent(null, WindowEvent.WINDOW_CLOSE_REQUEST));
                } else {
                    //Close current window
                    Stage stage = (Stage) password.getScene().getWindow();
                    stage.fireEvent(new WindowEvent(null, WindowEvent.WINDOW_CLOSE_REQUEST));
                }
            });
            // Runs on this thread right after the window changes are queued, so the log entry
            // comes before those changes take effect.
            logger.info("user " + loggedInWaiter.getName() + " log in");
        } else {
            Platform.runLater(() -> {
                loginLoader.setVisible(false);
                login.setDisable(false);
            });
        }

    }

    @FXML
    private void cancel() {
        // Exits the JVM only when the confirmation dialog returns true.
        if (new CreateAlert().CreateConfirmDialog("Close System?", "Closing")) {
            System.exit(0);
        }
    }

    /**
     * The unlock payload has a single "code" key holding the current field text.
     */
    private JSONObject getLockData() {
        JSONObject data = new JSONObject();
        data.put("code", password.getText());
        return data;
    }

    /**
     * True makes the label visible and fades it from opacity 0 to 1 over 500 ms. False runs the
     * reverse over the same time.
     */
    public void statusLabelFadeInAction(Label statusLabel, Boolean In) {
        if (In) {
            FadeTransition fadeIn = new FadeTransition(Duration.millis(500), statusLabel);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.setCycleCount(1);
            fadeIn.setAutoReverse(false);
            statusLabel.setVisible(true);
            fadeIn.play();
        } else {
            FadeTransition fadeOut = new FadeTransition(Duration.millis(500), statusLabel);
            fadeOut.setFromValue(1.0);
            fadeOut.setToValue(0.0);
            fadeOut.setCycleCount(1);
            fadeOut.setAutoReverse(false);
            statusLabel.setVisible(false);
            fadeOut.play();
        }
    }

    /**
     * Points loginStatusLabel at the given label for later use, sets "Status ::" plus the message
     * on the FX thread, then fades it in.
     */
    public void setstatusLabelandFadeIn(String status, Label label) {
        loginStatusLabel = label;
        Platform.runLater(() -> loginStatusLabel.setText("Status ::" + status));

        statusLabelFadeInAction(loginStatusLabel, true);
    }

    @FXML
    private void addCode(ActionEvent event) {
        // The pressed button's own text is what gets appended. For example, field "12" and a
        // button labelled "3" give "123", which is stored in code and written back on the FX
        // thread.
        String from_button = ((Button) event.getSource()).getText();
        String from_password = password.getText();

        from_password += from_button;
        code = from_password;

        Platform.runLater(() -> password.setText(code));
    }

    @FXML
    private void removeCode(ActionEvent event) {
        String from_password = password.getText();
        // An empty field is left alone. Otherwise the last character is dropped, so "123" becomes
        // "12".
        if (from_password.isEmpty()) {
            return;
        }
        from_password = from_password.substring(0, from_password.length() - 1);
        code = from_password;
        Platform.runLater(() -> password.setText(code));
    }

    @FXML
    private void removeAll(ActionEvent event) {

        // Clears code and then the field.
        code = "";
        Platform.runLater(() -> password.setText(code));
    }
}
