/*
 * Drives the screen where a user gets a fresh access code before going on into the point-of-sale
 * app. initialize starts a background fetch into the name label and logo, hides the status label
 * and loader, and starts a clock that updates once a second. generate_code asks Api for a code on
 * a worker Task and shows it in code_label. login will not continue while that label still
 * contains "***"; otherwise it opens the home tabs or the shift screen, depending on the stored
 * user's shift flag, and closes this window. Worker threads change controls only through
 * Platform.runLater.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.MyPreferences;

import MODELS.User;

import POS.HomeTabs;
import POS.Shift;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class GenerateCodeController implements Initializable {
    @FXML
    private JFXButton login_btn;
    @FXML
    public Label name;
    @FXML
    public Label loginStatusLabel;
    @FXML
    public Label code_label;
    @FXML
    public Label code_display;
    @FXML
    public Label time;

    @FXML
    public ImageView backimg;
    @FXML
    public ImageView loginLoader;
    @FXML
    public ImageView logoImageView;

    public Label status;

    public String code = "";

    private String day;
    private String month;
    private String date;
    private String time_hours;

    private Thread thread = null;
    private int minute;
    private int hour;
    private int second;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Queued on the FX thread, where the status label and loader are hidden. The name lookup
        // gets its own thread so the Api call does not run on the FX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                new Thread(() -> {
                    Api.getInstance().fetchName(name,logoImageView);
                }).start();
                loginStatusLabel.setVisible(false);
                loginLoader.setVisible(false);
            }
        });


        //FOR THE TIME
        Timeline clock = new Timeline(
                new KeyFrame(Duration.ZERO, e -> {
                    Calendar cal = Calendar.getInstance();
                    second = cal.get(Calendar.SECOND);
                    minute = cal.get(Calendar.MINUTE);
                    // Calendar.HOUR runs 0–11, so noon and midnight both read 0 and are shown as
                    // 12 below. For example, 13:07:05 gives hour 1 and the text "1:07:05" followed
                    // by the locale's AM/PM marker.
                    hour = cal.get(Calendar.HOUR);

                    month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

                    time_hours = String.format("%d:%02d:%02d %s", hour == 0 ? 12 : hour, minute, second, cal.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()));

                    date = day + ", " + cal.get(Calendar.DATE) + " " + month + " " + cal.get(Calendar.YEAR) + " " + time_hours;

                    time.setText(date);

                }),
                new KeyFrame(Duration.seconds(1))
        );
        // The one-second key frame only sets the cycle length. The handler at Duration.ZERO runs
        // at the start of each cycle, and INDEFINITE repeats it, so the text refreshes once a
        // second.
        clock.setCycleCount(Animation.INDEFINITE);
        clock.play();
        // Deferred because during initialize the label is not yet in a window. Once it is, hiding
        // that window stops the timeline.
        Platform.runLater(() -> time.getScene().getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> clock.stop()));
    }

    @FXML
    private void generate_code(ActionEvent event) {

        // Keeps the Api call off the FX thread; every control change inside call is posted back
        // with Platform.runLater.
        Task task = new Task<Void>() {
            @Override
            public Void call() throws Exception {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        loginLoader.setVisible(true);
                    }
                });

                // A null result is the failure case. The status label is handed to Api along with
                // the request.
                String newCode = Api.getInstance().generateCode(loginStatusLabel);

                if (newCode != null) {
                    Platform.runLater(() -> {
                        code_label.setText(newCode);

                        loginStatusLabel.setVisible(false);
                        loginLoader.setVisible(false);
                        // On success the returned code replaces the label text, which removes the
                        // "***" that login checks for, and the status label is faded out.
                        statusLabelFadeInAction(loginStatusLabel, false);
                    });

                } else {
                    Platform.runLater(() -> {

                        loginStatusLabel.setVisible(false);
                        loginLoader.setVisible(false);

                        // On failure the status label fades back in and shows whatever text it
                        // holds at that point.
                        statusLabelFadeInAction(loginStatusLabel, true);
                    });
                }
                return null;
            }
        };

        Thread th = new Thread(task);
        th.start();


    }

    @FXML
    private void login() {
        Task task = new Task<Void>() {
            @Override
            public Void call() throws Exception {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        loginLoader.setVisible(true);
                        login_btn.setDisable(true);
                    }
                });

                // While the label still contains "***", no code from generate_code is shown yet.
                // The user is prompted, the button is re-enabled, and the task returns without
                // reading preferences.
                if (code_label.getText().contains("***")) {
                    Platform.runLater(() -> {
                        loginStatusLabel.setText("PLEASE CLICK GENERATE NEW CODE");

                        loginLoader.setVisible(false);
                        login_btn.setDisable(false);
                    });
                    Platform.runLater(() -> statusLabelFadeInAction(loginStatusLabel, true));
                    return null;
                }
                Platform.runLater(() -> statusLabelFadeInAction(loginStatusLabel, false));
                // The user stored in MyPreferences decides the next screen: a started shift goes
                // straight to HomeTabs, otherwise Shift opens with isStartShift true. In both
                // branches the next window is launched before this stage is closed.
                User loggedInUser = MyPreferences.getInstance().getUser();

                if (loggedInUser.getIs_started_shift()) {
                    Platform.runLater(() -> {
                        new HomeTabs().launch();

                        Stage stage = (Stage) loginLoader.getScene().getWindow();
                        stage.close();
                    });
                } else {
                    Platform.runLater(() -> {
                        Boolean isStartShift = true;
                        new Shift().launch(isStartShift);

                        Stage stage = (Stage) loginLoader.getScene().getWindow();
                        stage.close();
                    });
                }
                return null;
            }
        };

        Thread th = new Thread(task);
        th.start();
    }

    @FXML
    private void cancel() {
        // Ends the JVM at once with status 0, with no confirmation.
        System.exit(0);
    }

    /**
     * When In is true the label is made visible, then fades from opacity 0 to 1 over 500 ms. When
     * In is false it runs from 1 to 0 over the same time.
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
     * Rebinds loginStatusLabel to the given label, so later calls in this controller use that
     * label. It then sets "Status ::" plus the message on the FX thread and fades the label in.
     */
    public void setstatusLabelandFadeIn(String status, Label label) {
        loginStatusLabel = label;
        Platform.runLater(() -> loginStatusLabel.setText("Status ::" + status));

        statusLabelFadeInAction(loginStatusLabel, true);
    }





}
