/*
 * Edits local POS settings and writes them to MyPreferences. initialize defers its work with
 * runLater: it copies stored values into the fields, fills the sale point, terminal, theme and
 * timeout combo boxes, and limits receipts and characters to digits. getTimeout and
 * process_timeout translate between stored timeout seconds and the timeout combo's index, in the
 * order of the labels added there. save checks the required fields and the server address, stores
 * every value, sets relaunchStatus and closes the dialog; close alone writes nothing.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.MyPreferences;

import MODELS.Point;
import MODELS.Terminal;
import MODELS.Theme;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.util.Callback;

public class Settings_UIController implements Initializable {


    @FXML
    private JFXTextField server;
    @FXML
    private JFXTextField receipts;
    @FXML
    private JFXTextField characters;
    @FXML
    private JFXTextField footerTxt;
    @FXML
    private JFXTextArea address;

    @FXML
    private JFXButton save;
    @FXML
    private JFXButton cancel;

    @FXML
    private JFXComboBox time;

    @FXML
    private JFXComboBox terminal;

    @FXML
    private JFXComboBox sale_point;
    
    @FXML
    private JFXComboBox themeComboBox;

    @FXML
    private JFXCheckBox captainOrderCheckBox;

    /**
     * Filled from the server in setUpTerminals; it becomes the combo's item list only when
     * non-empty.
     */
    private ObservableList<Terminal> terminals = FXCollections.observableArrayList();
    /**
     * Filled from the server in setUpSalePoints; it becomes the combo's item list only when
     * non-empty.
     */
    private ObservableList<Point> sale_points = FXCollections.observableArrayList();
    /**
     * Built-in themes from setUpThemes; they are shown only when the user token is non-empty.
     */
    private ObservableList<Theme> themes = FXCollections.observableArrayList();

    /**
     * Set true only by a successful save; closing the dialog any other way leaves it false.
     */
    public boolean relaunchStatus = false;

    @FXML
    private JFXTextField title_tf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Platform.runLater(() -> {

            address.setText(MyPreferences.getInstance().getAddress());
            // Appending "" turns the stored values into text for the fields.
            receipts.setText(MyPreferences.getInstance().getReceipts() + "");
            characters.setText(MyPreferences.getInstance().getCharacters() + "");
            title_tf.setText(MyPreferences.getInstance().getTitle());
            server.setText(MyPreferences.getInstance().getBase_Url());
            footerTxt.setText(MyPreferences.getInstance().getFooter());

            // parseBoolean yields true only for "true", in any letter case. A null or any other
            // value leaves the box unchecked.
            captainOrderCheckBox.setSelected(Boolean.parseBoolean(MyPreferences.getInstance().getAddToCaptainOrder()));

            setUpSalePoints();
            setUpTerminals();
            setUpThemes();
            // The label order must match the tables in process_timeout and getTimeout: index 0 is
            // 30 s, and index 7 is 3600 s.
            time.getItems().addAll("30 Sec", "1 Min", "2 Min", "5 Min","10 Min","20 Min","30 Min", "1 hr");
            // Preselects the label for the stored timeout; a stored value that is not in the table
            // falls back to "30 Sec".
            time.getSelectionModel().select(this.getTimeout());
            time.valueProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                }
            });
            // Keeps only digits. Typing "12a3" resets the text to "123"; that setText fires the
            // listener again, and the new value matches \d*, so it stops there. An empty field
            // passes this filter and is rejected by save.
            receipts.textProperty().addListener(new ChangeListener<String>() {
                @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (!newValue.matches("\\d*")) {
                        receipts.setText(newValue.replaceAll("[^\\d]", ""));
                    }
                }
            });
            // Same digit-only filter as receipts.
            characters.textProperty().addListener(new ChangeListener<String>() {
                @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (!newValue.matches("\\d*")) {
                        characters.setText(newValue.replaceAll("[^\\d]", ""));
                    }
                }
            });
        });
    }

    /**
     * Maps a timeout combo index to seconds; for example, index 3 ("5 Min") gives 300. Any index
     * outside 0 to 7, such as -1 when nothing is selected, gives the starting value of 60.
     */
    private int process_timeout(int index) {
        int value = 60;
        switch (index) {
            case 0:
                value = 30;
                break;
            case 1:
                value = 60;
                break;
            case 2:
                value = 120;
                break;
            case 3:
                value = 300;
                break;
                case 4:
                value = 600;
                break;
                case 5:
                value = 1200;
                break;
                case 6:
                value = 1800;
                break;
                case 7:
                value = 3600;
                break;
            default:
                break;
        }
        return value;
    }
    /**
     * Inverse of process_timeout: it reads the stored seconds and returns the matching combo
     * index. For example, 1200 gives 5. Any value not listed gives 0.
     */
    private int getTimeout() {
        int index = 0;
        int value = new MyPreferences().getTimout();
        switch (value) {
            case 30:
                index = 0;
                break;
            case 60:
                index = 1;
                break;
            case 120:
                index = 2;
                break;
            case 300:
                index = 3;
                break;
            case 600:
                index = 4;
                break;
            case 1200:
                index = 5;
                break;
            case 1800:
                index = 6;
                break;
            case 3600:
                index = 7;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }
    @FXML
    private void save() {
        // Required: non-blank title, server, receipts and characters, plus a selected terminal.
        // Address, footer, sale point and theme are not checked here.
        if (!title_tf.getText().trim().isEmpty() && !server.getText().trim().isEmpty()
                && terminal.getSelectionModel().getSelectedIndex() >= 0
                && !receipts.getText().trim().isEmpty() && !characters.getText().trim().isEmpty()
                ) {
            
            if (!server.getText().contains("http")) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Warning");
                alert.setHeaderText("Invalid address e.g(http://127.0.0.1:port)");
                alert.showAndWait();
                return;
            }
            // Writing starts only after both checks pass, so a rejected form leaves the
            // preferences untouched.
            MyPreferences.getInstance().setAddress(address.getText());
            MyPreferences.getInstance().setTitle(title_tf.getText());
            MyPreferences.getInstance().setBase_Url(server.getText());
            
            MyPreferences.getInstance().setReceipts(receipts.getText());
            MyPreferences.getInstance().setFooter(footerTxt.getText());
            MyPreferences.getInstance().setCharacters(characters.getText());
            // Terminal and sale point, with their combo indexes, are saved only when the user
            // token is non-empty. That is the same condition under which the server lists are
            // loaded.
            if (!MyPreferences.getInstance().getUser().getToken().isEmpty()) {
                MyPreferences.getInstance().setTerminal((Terminal) terminal.getSelectionModel().getSelectedItem(), terminal.getSelectionModel().getSelectedIndex());
                MyPreferences.getInstance().setPoint((Point) sale_point.getSelectionModel().getSelectedItem(), sale_point.getSelectionModel().getSelectedIndex());
            }
            // The theme is stored with the index parsed from the Theme's own index string, not the
            // combo's selected index, so that string must be numeric.
            MyPreferences.getInstance().setTheme((Theme) themeComboBox.getSelectionModel().getSelectedItem(), Integer.parseInt(((Theme) themeComboBox.getSelectionModel().getSelectedItem()).getIndex()));
            // Converts the selected time label to seconds through process_timeout.
            MyPreferences.getInstance().setTimeout(this.process_timeout(time.getSelectionModel().getSelectedIndex()));

            MyPreferences.getInstance().setAddToCaptainOrder(captainOrderCheckBox.isSelected());
            System.out.println("captainOrderCheckBox.isSelected() " + captainOrderCheckBox.isSelected());

            // Set before close, so it is already true when the window closes.
            relaunchStatus = true;
            close();
        } else {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Warning");
            alert.setHeaderText("Please Provide all the data required");
            alert.showAndWait();
        }
    }


    @FXML
    private void close() {
        ((Stage) this.server.getScene().getWindow()).close();
    }

    private void alert(String msg, String title) {
        new CreateAlert().CreateAlert(msg, title, Alert.AlertType.WARNING);
    }
    /**
     * Shows each terminal by its number, both in the list and on the button. The combo starts with
     * only the stored terminal. When the user token is non-empty and the server returns terminals,
     * they replace the whole item list.
     */
    private void setUpTerminals() {
        terminal.setCellFactory(new Callback<ListView<Terminal>, ListCell<Terminal>>() {
            @Override
            public ListCell<Terminal> call(ListView<Terminal> listView) {
                return new ListCell<Terminal>() {
                    @Override
                    protected void updateItem(Terminal item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getNumber());
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        terminal.setButtonCell(new ListCell<Terminal>() {
            @Override
            protected void updateItem(Terminal item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getNumber());
                } else {
                    setText(null);
                }
            }
        });
        terminal.getItems().add(MyPreferences.getInstance().getTerminal());
        //Add From Server
        if (!MyPreferences.getInstance().getUser().getToken().isEmpty()) {
            Api.getInstance().getTerminals(terminals);
            if (!terminals.isEmpty()) {
                terminal.setItems(terminals);
            }
        }
        Terminal SetTerminal = MyPreferences.getInstance().getTerminal();
        // With a single item, which means no server list replaced it, index 0 is selected.
        // Otherwise the stored terminal's index string is parsed; for example, "2" picks the third
        // server terminal. A non-numeric index throws NumberFormatException.
        terminal.getSelectionModel().select(terminal.getItems().size() == 1 ? 0 : Integer.parseInt(SetTerminal.getIndex()));
    }
    /**
     * Same pattern as setUpTerminals, for sale points shown by name.
     */
    private void setUpSalePoints() {
        sale_point.setCellFactory(new Callback<ListView<Point>, ListCell<Point>>() {
            @Override
            public ListCell<Point> call(ListView<Point> listView) {
                return new ListCell<Point>() {
                    @Override
                    protected void updateItem(Point item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getName());
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        sale_point.setButtonCell(new ListCell<Point>() {
            @Override
            protected void updateItem(Point item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getName());
                } else {
                    setText(null);
                }
            }
        });
        sale_point.getItems().add(MyPreferences.getInstance().getPoint());
        //Add From Server
        if (!MyPreferences.getInstance().getUser().getToken().isEmpty()) {
            Api.getInstance().getSalePoints(sale_points);
            if (!sale_points.isEmpty()) {
                sale_point.setItems(sale_points);
            }

        }
        Point setPoint = MyPreferences.getInstance().getPoint();
        // Same rule as for terminals: a single item selects 0; otherwise the stored point's index
        // is parsed as an int.
        sale_point.getSelectionModel().select(sale_point.getItems().size() == 1 ? 0 : Integer.parseInt(setPoint.getIndex()));
    }
    /**
     * Five built-in themes with images under POS/IMAGES/themes. Unlike terminals and points they
     * come from no server, yet they still replace the stored theme only when the user token is
     * non-empty.
     */
    private void setUpThemes() {
        themes.add(new Theme("1","Theme-1", "POS/IMAGES/themes/1.PNG","0"));
        themes.add(new Theme("2","Theme-2", "POS/IMAGES/themes/2.PNG","1"));
        themes.add(new Theme("3","Theme-3", "POS/IMAGES/themes/3.PNG","2"));
        themes.add(new Theme("4","Theme-4", "POS/IMAGES/themes/4.PNG","3"));
        themes.add(new Theme("5","Theme-5", "POS/IMAGES/themes/5.PNG","4"));
        
        themeComboBox.setCellFactory(new Callback<ListView<Theme>, ListCell<Theme>>() {
            @Override
            public ListCell<Theme> call(ListView<Theme> listView) {

                // The dropdown cell shows only a graphic: an HBox with the theme image on the left
                // and its name on the right.
                return new ListCell<Theme>() {
                    Label name = new Label();
                    Label icon = new Label();
                    {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    private final HBox cell = new HBox();

                    {
                        name.setAlignment(Pos.CENTER_RIGHT);
                        icon.setAlignment(Pos.CENTER_LEFT);
                        // This is needed to make the label take all empty space, by
                        // taking all space the hbox grows and pushes the name to the right.
                        icon.setMaxWidth(Double.MAX_VALUE);
                        HBox.setHgrow(icon, Priority.ALWAYS);
                        cell.getChildren().add(icon);
                        cell.getChildren().add(name);
                    }

                    @Override
                    protected void updateItem(Theme item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item == null) {
                            setGraphic(null);
                        } else {
                            name.setText(item.getName());
                            // Loads the image at 100 by 100 pixels, without keeping the aspect
                            // ratio and without smoothing. A new Image is built each time the cell
                            // updates.
                            Image img = new Image(item.getImageString(), 100, 100, false, false);
                            icon.setGraphic(new ImageView(img));
                            setGraphic(cell);
                        }
                    }
                };
            }
        });
        // The closed combo shows only the theme name as text, with no image.
        themeComboBox.setButtonCell(new ListCell<Theme>() {
            @Override
            protected void updateItem(Theme item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null) {
                    setText(item.getName());
                } else {
                    setText(null);
                }
            }
        });
        themeComboBox.getItems().add(MyPreferences.getInstance().getTheme());
        if (!MyPreferences.getInstance().getUser().getToken().isEmpty()) {
            if (!themes.isEmpty()) {
                themeComboBox.setItems(themes);
            }
        }
        Theme setTheme = MyPreferences.getInstance().getTheme();
        // Same selection rule: a single stored item selects 0; otherwise the stored theme's index
        // string is parsed as an int.
        themeComboBox.getSelectionModel().select(themeComboBox.getItems().size() == 1 ? 0 : Integer.parseInt(setTheme.getIndex()));
    }

}
