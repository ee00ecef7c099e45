/*
 * Drives the home screen of the point-of-sale window. It fills two grids with one button per table
 * and per room, wires a slide-out drawer, gates menu actions on the user's permissions, and locks
 * the screen after a period of inactivity. initialize loads the drawer at once and defers the idle
 * timer, the grid filling and the menu pruning to a later FX pulse. createButton and
 * createRoomButton append to the tables and rooms lists, which the grid fillers lay out four per
 * row and which are handed on to the order dialogs. One timeline is shared by autolock, locking,
 * settings, shift end and logout, and each of these stops it before leaving or reconfiguring.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.Logging;
import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Order;
import MODELS.Room;
import MODELS.Table;

import POS.CashDrawer;
import POS.CashDrawerBalance;
import POS.HomeTabs;
import POS.MenuSearchCredit;
import POS.MenuSearchOrder;
import POS.OrderRoom;
import POS.OrderTable;
import POS.SalesSummary;
import POS.Shift;
import POS.authorize;
import POS.lock;
import POS.searchOrder;
import POS.settings;
import POS.table;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.events.JFXDrawerEvent;
import com.jfoenix.transitions.hamburger.HamburgerSlideCloseTransition;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * FXML controller whose fields are injected by fx:id; the hidden tableButton and roomButton serve
 * as size and font templates for the generated buttons.
 */
public class Home_TabsController implements Initializable {

    @FXML
    private StackPane rootPane;
    @FXML
    private JFXHamburger hamburger;
    @FXML
    private JFXDrawer drawer;
    @FXML
    private AnchorPane rootAnchorPane;
    @FXML
    private JFXTabPane mainTabPane;
    @FXML
    private JFXProgressBar roomProgressBar;
    @FXML
    private JFXProgressBar tableProgressBar;
    @FXML
    private JFXButton roomButton;
    @FXML
    private JFXButton tableButton;
    @FXML
    private JFXButton takeawayFxButton;
    @FXML
    private Tab tablesTab;
    @FXML
    private Tab roomsTab;
    @FXML
    private GridPane tablesGrid;
    @FXML
    private GridPane roomsGrid;
    @FXML
    private Menu reportsMenu;
    @FXML
    private Menu ordersMenu;
    @FXML
    private Menu creditMenu;
    @FXML
    private MenuItem choiceSummaryMenuItem;
    @FXML
    private MenuItem profitSummaryMenuItem;
    @FXML
    private MenuItem productSummaryMenuItem;
    @FXML
    private MenuItem dailyAnalysisMenuItem;
    @FXML
    private MenuItem searchOrdersMenuItem;
    @FXML
    private MenuItem searchCreditMenuItem;
    @FXML
    private MenuItem discountMenuItem;
    @FXML
    private MenuItem screenDisplayMenuItem;

    /**
     * Set to the most recently initialized controller so other code can reach this screen without
     * holding a reference.
     */
    public static Home_TabsController instance;
    protected List<String> asianCurrencyList = new ArrayList<>();
    protected ListProperty<String> listProperty = new SimpleListProperty<>();
    /**
     * Table models in creation order; createButton appends here, gridFillTable reads it by index,
     * and OrderTable receives the same list.
     */
    private ObservableList<Table> tables = FXCollections.observableArrayList();
    /**
     * Room counterpart of tables, filled by createRoomButton and laid out by gridFillRooms.
     */
    private ObservableList<Room> rooms = FXCollections.observableArrayList();
    private double lastYposition = 0;
    /**
     * Idle timer with a single key frame that calls LockSystem after the configured timeout; built
     * in initialize and rebuilt in settings.
     */
    private Timeline timeline;
    /**
     * A single tooltip instance shared by every table button that has pending orders.
     */
    private Tooltip tooltip = new Tooltip();
    /**
     * Shared by every room button that has pending orders.
     */
    private Tooltip roomTooltip = new Tooltip();
    Logging logger = new Logging();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Published before anything else so code reached from the drawer or the fill calls can
        // already find this controller.
        instance = this;
        initDrawer();

        // Deferred because Initate_Autolock needs the grid's window, which exists only after the
        // loaded view has been placed in a scene by the caller.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The timeout is read once here; settings rebuilds the key frame when the value
                // may have changed.
                timeline = new Timeline(
                        new KeyFrame(Duration.seconds(new MyPreferences().getTimout()), eh -> LockSystem()));
                Initate_Autolock();

                tables.clear();
                gridFillTable(tablesGrid);
                gridFillRooms(roomsGrid);

                // Takeaway stays usable only for users who hold the create_takeaway permission.
                if (MyPreferences.getInstance().has_no_permission("create_takeaway")) {
                    takeawayFxButton.setDisable(true);
                } else {
                    takeawayFxButton.setDisable(false);
                }

                // Users without generate_z_report get personal views: summary, profit, product and
                // discount items are hidden and the menus are relabelled to "My" variants.
                if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
                    choiceSummaryMenuItem.setVisible(false);
                    profitSummaryMenuItem.setVisible(false);
                    productSummaryMenuItem.setVisible(false);
                    discountMenuItem.setVisible(false);
                    reportsMenu.setText("My Analysis Report");
                    ordersMenu.setText("My Orders");
                    creditMenu.setVisible(false);
                    searchOrdersMenuItem.setText("Search My Orders");

                } else {
                    // The credit menu is hidden in both branches.
                    creditMenu.setVisible(false);
                }
            }
        });


        mainTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab t, Tab t1) {
            }
        });

        tooltip.setText("This table has some pending orders");
        roomTooltip.setText("This room has some pending orders");
        // The icon is loaded once and wrapped in a separate ImageView per tooltip, since a node
        // can have only one parent.
        final Image image = new Image(this.getClass().getResourceAsStream("/POS/IMAGES/info_icon.png"));
        tooltip.setGraphic(new ImageView(image));
        roomTooltip.setGraphic(new ImageView(image));
    }

    @FXML
    private void handleMenuFullScreen(ActionEvent event) {
        // The stage is fetched from the root pane's scene, so this only works while the view is
        // showing.
        Stage stage = getStage();
        // Runs after this handler returns, so it reads the already toggled state: going from
        // windowed to full screen, isFullScreen is true and the item reads "Minimize Screen".
        Platform.runLater(() -> {
            screenDisplayMenuItem.setText(stage.isFullScreen() ? "Minimize Screen" : "Full Screen");
        });
        stage.setFullScreen(!stage.isFullScreen());
    }

    private void initDrawer() {
        try {
            // The drawer content is a separate FXML view; if loading fails the error is logged and
            // the hamburger wiring below still runs, just without a side pane.
            VBox toolbar = FXMLLoader.load(this.getClass().getResource("/POS/VIEWS/Drawer.fxml"));
            MyPreferences.getInstance().changeDrawerTheme(toolbar);
            drawer.setSidePane(toolbar);
              
        } catch (IOException ex) {
            Logger.getLogger(Home_TabsController.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), org.apache.log4j.Priority.ERROR, ex);

        }

        // Starts with rate -1; each open or close flips the sign before playing, so the icon
        // animates forward on open and backward on close.
        HamburgerSlideCloseTransition task = new HamburgerSlideCloseTransition(hamburger);
        task.setRate(-1);
        hamburger.addEventHandler(MouseEvent.MOUSE_CLICKED, (Event event) -> {
            drawer.toggle();
        });
        drawer.setOnDrawerOpening((JFXDrawerEvent event) -> {
            task.setRate(task.getRate() * -1);
            task.play();

            // Brought to the front while open so it overlays the tab content, and sent back after
            // closing so the grids are on top again.
            drawer.toFront();
        });
        drawer.setOnDrawerClosed((JFXDrawerEvent event) -> {
            drawer.toBack();
            task.setRate(task.getRate() * -1);
            task.play();
        });
    }

    private Stage getStage() {
        return (Stage) rootPane.getScene().getWindow();
    }

    /**
     * Row constraints are cleared here, but existing grid children are not, so refresh clears the
     * children before calling this.
     */
    private void gridFillTable(GridPane grid) {
        grid.getRowConstraints().clear();
        // Whatever tables the list holds when the deferred block below runs on the FX thread are
        // the ones that get placed.
        Api.getInstance().getNewTables();

        if (tables.isEmpty()) {
            tableProgressBar.setVisible(false);
        }

        // lay the table buttons out four per row
        Platform.runLater(() -> {
            int index = 0;
            outer:
            for (int r = 0; ; r++) {
                for (int c = 0; c < 4; c++) {

                    if (r >= grid.getRowConstraints().size()) {

                        RowConstraints row = new RowConstraints();
                        row.setFillHeight(true);
                        row.setVgrow(javafx.scene.layout.Priority.ALWAYS);
                        row.setMinHeight(150);

                        grid.getRowConstraints().add(row);
                        grid.autosize();
                    }
                    // Queues a relayout per cell so the newly added rows and buttons are measured
                    // on a later pulse.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            grid.layout();
                            grid.autosize();
                        }
                    });

                    // With an empty list, a single placeholder button goes into cell 0,0 and the
                    // loop ends, so the row-0 constraint added just above stays.
                    if (tables.isEmpty()) {
                        Button btn = makeTable("No Tables Found", 0);
                        grid.add(btn, 0, 0);
                        break outer;
                    }
                    grid.add(tables.get(index).getTable(), c, r);

                    // The labelled break leaves both loops as soon as the last table is placed,
                    // which keeps the unbounded row loop finite.
                    if (++index >= tables.size()) {
                        break outer;
                    }
                }
            }
        });
        // Runs before the deferred layout block, so the bar is hidden as soon as filling has been
        // queued.
        tableProgressBar.setVisible(false);
    }

    /**
     * Same layout as gridFillTable but for rooms, with a smaller minimum row height of 70.
     */
    private void gridFillRooms(GridPane grid) {
        grid.getRowConstraints().clear();
        Api.getInstance().getTabRooms();

        if (rooms.isEmpty()) {
            roomProgressBar.setVisible(false);
        }

        // lay the room buttons out four per row
        Platform.runLater(() -> {
            int index = 0;
            outer:
            for (int r = 0; ; r++) {
                for (int c = 0; c < 4; c++) {

                    if (r >= grid.getRowConstraints().size()) {

                        RowConstraints row = new RowConstraints();
                        row.setFillHeight(true);
                        row.setVgrow(javafx.scene.layout.Priority.ALWAYS);
                        row.setMinHeight(70);

                        grid.getRowConstraints().add(row);
                        grid.autosize();
                    }
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            grid.layout();
                            grid.autosize();
                        }
                    });

                    // Placeholder for an empty room list; it uses the table template through
                    // makeTable.
                    if (rooms.isEmpty()) {
                        Button btn = makeTable("No Rooms Found", 0);
                        grid.add(btn, 0, 0);
                        break outer;
                    }
                    grid.add(rooms.get(index).getTable(), c, r);

                    if (++index >= rooms.size()) {
                        break outer;
                    }
                }
            }
        });
        roomProgressBar.setVisible(false);
    }

    /**
     * Builds one table button sized and styled like the tableButton template and registers the
     * model in tables; numCount above zero marks the table billed, gives it the shared
     * pending-orders tooltip and the extra style class.
     */
    public Table createButton(String table_id, String Name, String url, int numCount) {

        Button btn = new Button();
        // Uses the template's current rendered size, so the result depends on the template having
        // been laid out already.
        btn.setPrefWidth(tableButton.getWidth());
        btn.setPrefHeight(tableButton.getHeight());
        btn.setMaxHeight(tableButton.getMaxHeight());
        btn.setMaxWidth(tableButton.getMaxWidth());
        GridPane.setHgrow(btn, javafx.scene.layout.Priority.ALWAYS);
        GridPane.setVgrow(btn, javafx.scene.layout.Priority.ALWAYS);
        btn.getStyleClass().add("btn-table");
        btn.setText(Name);

        Table table = new Table(table_id, Name, btn, url);
        if (numCount > 0) {
            table.setBilled(true);
            table.getTable().setTooltip(tooltip);
            btn.getStyleClass().add("btn-table_with_orders");

        }
        // The handler captures this Table, so a click opens the order dialog for exactly that
        // model.
        btn.setOnAction(e -> openTable(table));
        btn.setFont(tableButton.getFont());
        // The button id is the table id, which lets other code find the button by id.
        btn.setId(table_id);
        // Only registering here makes the table visible to the grid filler and the order dialogs.
        tables.add(table);
        return table;
    }

    /**
     * Placeholder button for the empty grid case; it copies the template's size and look and fades
     * in from transparent to opaque over 300 ms.
     */
    private Button makeTable(String name, int index) {

        final Button btn = new Button(name);

        btn.setPrefSize(tableButton.getPrefWidth(), tableButton.getPrefHeight());
        btn.setTextAlignment(TextAlignment.CENTER);
        GridPane.setVgrow(btn, javafx.scene.layout.Priority.ALWAYS);
        GridPane.setHgrow(btn, javafx.scene.layout.Priority.ALWAYS);
        btn.setMaxHeight(tableButton.getMaxHeight());
        btn.setMaxWidth(tableButton.getMaxWidth());
        btn.getStyleClass().add("product");
        btn.setMinHeight(tableButton.getMinHeight());
        btn.setFont(tableButton.getFont());
        btn.setTextFill(tableButton.getTextFill());

        // With the index 0 that both callers pass, the id becomes "btn_0".
        btn.setId("btn_" + index);

        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), btn);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.setCycleCount(1);
        fadeIn.setAutoReverse(false);
        fadeIn.play();

        return btn;
    }

    /**
     * Room twin of createButton, using the roomButton template, the room tooltip and the rooms
     * list.
     */
    public Room createRoomButton(String room_id, String Name, String url, int numCount) {

        Button btn = new Button();
        btn.setPrefWidth(roomButton.getWidth());
        btn.setPrefHeight(roomButton.getHeight());
        btn.setMaxHeight(roomButton.getMaxHeight());
        btn.setMaxWidth(roomButton.getMaxWidth());
        GridPane.setHgrow(btn, javafx.scene.layout.Priority.ALWAYS);
        GridPane.setVgrow(btn, javafx.scene.layout.Priority.ALWAYS);
        btn.getStyleClass().add("btn-table");
        btn.setText(Name);

        Room room = new Room(room_id, Name, btn, url);
        if (numCount > 0) {
            room.setBilled(true);
            room.getTable().setTooltip(roomTooltip);
            btn.getStyleClass().add("btn-table_with_orders");

        }
        btn.setOnAction(e -> openRoom(room));
        btn.setFont(roomButton.getFont());
        btn.setId(room_id);
        rooms.add(room);

        return room;
    }

    private void openTable(Table table) {
        // The order dialog is owned by the current window and gets the full tables list along with
        // the clicked table.
        Window window = tablesGrid.getScene().getWindow();
        new OrderTable().launch(table, window, tables);
    }

    private void openRoom(Room room) {
        Window window = roomsGrid.getScene().getWindow();
        new OrderRoom().launch(room, window, rooms);
    }

    @FXML
    private void handleMenuSettings(ActionEvent event) {
        settings();
    }

    @FXML
    private void handleMenuClose(ActionEvent event) {
        // Stops the idle timer first so no lock fires while the application is shutting down.
        timeline.stop();
        System.exit(0);
    }

    @FXML
    private void handleLockMenu(ActionEvent event) {
        LockSystem();
    }

    @FXML
    private void handleEndShift(ActionEvent event) {

        // Stops the timer, starts the shift dialog, then closes this window.
        timeline.stop();
        new Shift().launch(false);
        ((Stage) tablesGrid.getScene().getWindow()).close();
    }

    @FXML
    private void handleCashDrawerWithDraw(ActionEvent event) {
        // Each cash drawer action checks its own permission and shows an error alert instead of
        // opening the dialog when it is missing.
        if (MyPreferences.getInstance().has_no_permission("withdraw_drawer_amount")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        String header = "CASH DRAWER (WITHDRAW)";
        try {
            // Failures while opening the dialog are logged and otherwise swallowed, leaving the
            // home screen as it was.
            new CashDrawer().main(tablesGrid.getScene().getWindow(), header, "Withdraw");
        } catch (Exception ex) {
            logger.error("opening_cashdrawer_withdraw", ex);
        }
    }

    @FXML
    private void handleCashDrawerDeposit(ActionEvent event) {
        if (MyPreferences.getInstance().has_no_permission("deposit_drawer_amount")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        String header = "CASH DRAWER (DEPOSIT)";
        try {
            new CashDrawer().main(tablesGrid.getScene().getWindow(), header, "Deposit");
        } catch (Exception ex) {
            logger.error("opening_cashdrawer_deposit", ex);
        }
    }

    @FXML
    private void handleCashDrawerBalance(ActionEvent event) {
        if (MyPreferences.getInstance().has_no_permission("view_drawer_amount")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        String header = "CASH DRAWER BALANCE";
        try {
            // The balance dialog is opened in "Transfer" mode.
            new CashDrawerBalance().main(tablesGrid.getScene().getWindow(), header, "Transfer");
        } catch (Exception ex) {
            logger.error("opening_cashdrawer_balance", ex);
        }
    }

    @FXML
    private void handleLogoutMenu(ActionEvent event) {
        logout();
    }

    /**
     * Each report handler below requires generate_z_report and passes a mode string that selects
     * the report SalesSummary shows.
     */
    @FXML
    private void choiceSummary(ActionEvent event) {
        if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        new SalesSummary().main(tablesGrid.getScene().getWindow(), "choice");
    }

    @FXML
    private void generateZReport(ActionEvent event) {
        if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        new SalesSummary().main(tablesGrid.getScene().getWindow(), "product");
    }

    @FXML
    private void profitSummary(ActionEvent event) {
        if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        new SalesSummary().main(tablesGrid.getScene().getWindow(), "profit");
    }

    /**
     * Never refused: users without generate_z_report get the "user_analysis" mode, everyone else
     * gets "analysis".
     */
    @FXML
    private void dailyAnalysis(ActionEvent event) {
        if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
            new SalesSummary().main(tablesGrid.getScene().getWindow(), "user_analysis");
        } else {
            new SalesSummary().main(tablesGrid.getScene().getWindow(), "analysis");
        }

    }

    @FXML
    private void discountReports(ActionEvent event) {
        if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        new SalesSummary().main(tablesGrid.getScene().getWindow(), "discount");
    }

    @FXML
    private void searchMenuOrders(ActionEvent event) {

        // The flag passed to the search dialog is true only when the user holds generate_z_report.
        boolean isCashier = true;
        if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
            isCashier = false;
        }

        try {
            new MenuSearchOrder().Search(tablesGrid.getScene().getWindow(), isCashier);
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), org.apache.log4j.Priority.ERROR, ex);
        }

    }

    @FXML
    private void searchMenuCredits(ActionEvent event) {

        boolean isCashier = true;
        if (MyPreferences.getInstance().has_no_permission("generate_z_report")) {
            isCashier = false;
        }
        try {
            new MenuSearchCredit().Search(tablesGrid.getScene().getWindow(), isCashier);
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), org.apache.log4j.Priority.ERROR, ex);
        }

    }

    /**
     * Repeats indefinitely; the event filter sees every event on the window before its target and
     * rewinds the timer to zero, so the lock fires only after a full timeout with no input at all.
     */
    private void Initate_Autolock() {
        timeline.setCycleCount(Animation.INDEFINITE);
        // any event on the window restarts the idle countdown
        tablesGrid.getScene().getWindow().addEventFilter(Event.ANY, eh -> timeline.jumpTo(Duration.ZERO));
        timeline.play();
    }

    @FXML
    public void LockSystem() {
        try {
            // Stopped before the lock dialog opens, and the same timeline is handed to it.
            timeline.stop();
            new lock(timeline).main(tablesGrid.getScene().getWindow());

        } catch (IOException ex) {
            Logger.getLogger(Home_TabsController.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), org.apache.log4j.Priority.ERROR, ex);
        }
    }

    @FXML
    public void settings() {
        try {
            // Settings open only after authorize returns true.
            boolean b = new authorize().main(tablesGrid.getScene().getWindow());
            if (b) {
                boolean st = new settings().relaunch(tablesGrid.getScene().getWindow());
                // A true result from settings relaunches the whole home view on the same stage, so
                // the old timer is stopped and this controller is left behind.
                if (st) {
                    timeline.stop();
                    new HomeTabs().relaunch((Stage) tablesGrid.getScene().getWindow());
                    return;
                }
                // Otherwise the key frame is replaced with one built from the possibly changed
                // timeout, and the timer restarts from zero.
                timeline.stop();
                timeline.getKeyFrames().setAll(
                        new KeyFrame(Duration.seconds(new MyPreferences().getTimout()), eh -> LockSystem()));
                timeline.play();
            }

        } catch (Exception ex) {
            Logger.getLogger(Home_TabsController.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), org.apache.log4j.Priority.ERROR, ex);
            alert(ex.getMessage(), "Error");
        }
    }

    /**
     * Opens an order for a pseudo table whose id and name are both "takeaway", built around the
     * button that was passed in; requires settle_order.
     */
    @FXML
    public void takeaway(JFXButton take_away) {
        if (MyPreferences.getInstance().has_no_permission("settle_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        // Sets the open-table preference to "True" before the order dialog runs.
        MyPreferences.getInstance().setOpenTable("True");
        Order order = new Order(new Table("takeaway", "takeaway", take_away, ""));
        // Closes the drawer and sends it back so the order dialog is not shown behind it.
        drawer.toggle();
        drawer.toBack();
        Order run = new table().run(order, tablesGrid.getScene().getWindow(), tables);
        // The screen locks only when an order came back with a non-null, empty product list and
        // isCompleteAndLock is true; a null result or null products leaves it unlocked.
        if (run != null && run.getProducts() != null) {
            if (run.getProducts().isEmpty() && run.isCompleteAndLock()) {
                LockSystem();
                return;
            }
        }
    }

    /**
     * Takeaway started from the on-screen button, using takeawayFxButton as the pseudo table's
     * button; the drawer is left untouched.
     */
    @FXML
    private void takeawayfx() {
        MyPreferences.getInstance().setOpenTable("True");
        Order order = new Order(new Table("takeaway", "takeaway", takeawayFxButton, ""));
        Order run = new table().run(order, tablesGrid.getScene().getWindow(), tables);
        if (run != null && run.getProducts() != null) {
            if (run.getProducts().isEmpty() && run.isCompleteAndLock()) {
                LockSystem();
                return;
            }
        }
    }

    /**
     * Rebuilds both grids from scratch: clearing the model lists and grid children first keeps
     * gridFill from placing old buttons twice.
     */
    @FXML
    public void refresh() {
        tables.clear();
        rooms.clear();
        tableProgressBar.setVisible(true);
        roomProgressBar.setVisible(true);
        tablesGrid.getChildren().clear();
        tablesGrid.layout();
        roomsGrid.getChildren().clear();
        roomsGrid.layout();
        gridFillTable(tablesGrid);
        gridFillRooms(roomsGrid);
    }

    @FXML
    public void logout() {
        // Does nothing unless the user confirms.
        if (!new CreateAlert().CreateConfirmDialog("Dou you want Logout?", "Confirm")) {
            return;
        }
        // The timer stops before the preferences logout and the window close, so no lock fires
        // afterwards.
        timeline.stop();
        new MyPreferences().logout();
        ((Stage) tablesGrid.getScene().getWindow()).close();
        // The user name is read from preferences after logout and used only for the log line.
        String user = MyPreferences.getInstance().getWaiter().getName();
        logger.info("user " + user + " log out");
    }

    /**
     * Blocking error dialog used by settings; the beep sounds before it opens.
     */
    private void alert(String msg, String Title) {
        beep();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(Title);
        alert.setHeaderText(msg);
        alert.showAndWait();
    }

    private void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    @FXML
    public void SearchOrder() {
        SearchCounterOrKitchenOrder(false);
    }

    /**
     * Closes the drawer first, then opens the order search owned by the current window; the flag
     * selects kitchen orders, and SearchOrder always passes false.
     */
    private void SearchCounterOrKitchenOrder(boolean isKitchen) {
        drawer.toggle();
        drawer.toBack();
        try {
            new searchOrder().Search(tablesGrid.getScene().getWindow(), isKitchen);
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), org.apache.log4j.Priority.ERROR, ex);
        }
    }

    /**
     * Closes only this window; unlike the shutdown handler, it does not stop the timer or exit the
     * application.
     */
    @FXML
    public void close() {
        ((Stage) tablesGrid.getScene().getWindow()).close();
    }

}
