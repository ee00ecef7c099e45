/*
 * Drives a report dialog whose behaviour follows the text of summaryTitle. The title picks what
 * fills the combo box (waiters, discounts or attributes) and which report printSummary builds.
 * initialize() defers the combo box fill with Platform.runLater, so the title is read on a later
 * pass of the FX thread rather than during loading. It also sets up a yyyy-MM-dd date picker that
 * defaults to today and disables future days. printSummary maps the selected entry to a discount
 * id and an attribute list URL, and fetches data through Api into Products or MyPreferences. It
 * then builds a PDF with the matching report helper.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.DailyAnalysisReport;
import HELPERS.DiscountReport;
import HELPERS.Logging;
import HELPERS.MyPreferences;
import HELPERS.ProductSummaryReceipt;
import HELPERS.ProfitSummaryReceipt;
import HELPERS.SummaryReceipt;

import MODELS.Discount;
import MODELS.SummaryProduct;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.DateCell;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

public class SalesSummaryController implements Initializable {

    @FXML
    private JFXButton printSummary;
    @FXML
    private JFXButton close;
    @FXML
    private JFXDatePicker summaryDate;
    @FXML
    private JFXComboBox<String> attributesComboBox;

    /**
     * Filled by Api.getSaleProducts in printSummary and handed to the receipt builders; this class
     * does not clear it between prints.
     */
    private ObservableList<SummaryProduct> Products = FXCollections.observableArrayList();
    @FXML
    private Label summaryTitle;
    Logging log = new Logging();
    @FXML
    private Label attributesLabel;
    private String totalSales, totalTax;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Platform.runLater(() -> {
            String labelText = summaryTitle.getText().toLowerCase();

            // Order matters: "daily analysis" is tested first, so "my daily analysis" also lands
            // here, and any title matching neither text falls back to attributes.
            if (labelText.contains("daily analysis")) {
                // Fetched only when empty, then checked again; if the fetch leaves it empty, a
                // single placeholder is shown so select(0) has an entry.
                if (MyPreferences.getInstance().waiters.isEmpty()) {
                    new Api().fetchWaiters();
                }

                if (MyPreferences.getInstance().waiters.isEmpty()) {
                    attributesComboBox.getItems().setAll("No Waiters");
                } else {
                    MyPreferences.getInstance().waiters.stream()
                            .forEach((waiter) -> {
                                // Entries are upper-cased; printSummary lower-cases both sides
                                // before comparing, so case does not affect matching.
                                attributesComboBox.getItems().add(waiter.getName().toUpperCase());
                            });

                }
            } else if (labelText.contains("discount")) {
                if (MyPreferences.getInstance().discounts.isEmpty()) {
                    new Api().fetchDiscounts();
                }
                if (MyPreferences.getInstance().discounts.isEmpty()) {
                    attributesComboBox.getItems().setAll("No Discounts");
                } else {
                    MyPreferences.getInstance().discounts.stream()
                            .forEach((MODELS.Discount discount) -> {
                                attributesComboBox.getItems().add(discount.getName().toUpperCase());
                            });
                }
            } else {
                if (MyPreferences.getInstance().attributes.isEmpty()) {
                    new Api().fetchAttributes();
                }

                if (MyPreferences.getInstance().attributes.isEmpty()) {
                    attributesComboBox.getItems().setAll("No Attributes");
                } else {
                    MyPreferences.getInstance().attributes.stream()
                            .forEach((MODELS.Attributes attribute) -> {
                                attributesComboBox.getItems().add(attribute.getName().toUpperCase());
                            });
                }
            }

            // Selects the first entry, which is either the first name or the placeholder.
            attributesComboBox.getSelectionModel().select(0);
        });



        summaryDate.setConverter(new StringConverter<LocalDate>() {
            // One pattern serves toString, fromString and the prompt text, so typed and displayed
            // dates share the yyyy-MM-dd form.
            String pattern = "yyyy-MM-dd";
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);

            {
                summaryDate.setPromptText(pattern.toLowerCase());
            }

            @Override
            public String toString(LocalDate localdate) {
                if (localdate != null) {
                    return dateFormatter.format(localdate);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                // Null or empty text maps to no date; printSummary then uses today.
                if (string != null && !string.isEmpty()) {
                    return LocalDate.parse(string, dateFormatter);
                } else {
                    return null;
                }
            }
        });

        // future dates cannot be picked
        summaryDate.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                // Each cell is compared with today's date when it is drawn, so only days after
                // today are disabled.
                setDisable(date.isAfter(LocalDate.now()));
            }
            
        });
        summaryDate.setValue(LocalDate.now());
        summaryDate.setOnAction(event -> {
            LocalDate date = summaryDate.getValue();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String formattedString = date.format(formatter);
        });
    }

    @FXML
    private void printSummary(ActionEvent event) {
        String productsUrl = "";
        String productsId = "";
        String selectedAttribute = attributesComboBox.getSelectionModel().getSelectedItem().toString();
        String discountId = "";

        // A discount matches when the selected entry contains its name, first match wins. An entry
        // "STAFF 10%" matches a discount named "staff 10%" and also one named "staff". With no
        // match, discountId stays empty.
        for (Discount disc : MyPreferences.getInstance().discounts) {
            if (selectedAttribute.toLowerCase().contains(disc.getName().toLowerCase())) {
                discountId = disc.getId();
                break;
            }
        }

        // This test runs the other way: the attribute name must contain the selected text. With no
        // match, productsUrl stays empty and the sales summary request is only the "?date=" query.
        for (MODELS.Attributes prd : MyPreferences.getInstance().attributes) {

            if (prd.getName().toLowerCase().contains(selectedAttribute.toLowerCase())) {
                productsUrl = prd.getListurl();
                break;
            }
        }
        try {
            String dateString = "";
            String dateSummaryString = "";
            // The same day is kept in two formats: yyyy-MM-dd for request URLs and some reports,
            // and a weekday, month, day, year heading for the receipts.
            if (summaryDate.getValue() != null) {
                LocalDate date = summaryDate.getValue();
                dateString = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                dateSummaryString = date.format(DateTimeFormatter.ofPattern("EEE MMM dd, yyyy"));
            } else {
                LocalDate localDate = LocalDate.now();
                dateString = DateTimeFormatter.ofPattern("yyyy-MM-dd").format(localDate);
                dateSummaryString = DateTimeFormatter.ofPattern("EEE MMM dd, yyyy").format(localDate);
            }
            String labelText = summaryTitle.getText().toLowerCase();
            System.out.println("labeltext " + labelText);
            // Branches use contains, so order matters: "discount sales summary" also contains
            // "sales summary" and must be tested first. The last two branches use equals and are
            // reached only by those exact titles.
            if (labelText.contains("z report")) {
                // these are the products
                Api.getInstance().getSaleProducts(new MyPreferences().getBase_Url() + "/api/sale/totals/?date=" + dateString, Products, "products", totalSales, totalTax);
                // The empty-list alert and early return happen only while the combo box is hidden.
                if (Products.isEmpty() && !attributesComboBox.isVisible()) {
                    new CreateAlert().CreateAlert("No Products SummaryProducts Available", "Information", Alert.AlertType.INFORMATION);
                    return;
                }
                new ProductSummaryReceipt().createPdf(dateSummaryString, Products);
            } else if (labelText.contains("revenue summary")) {
                // getSummaryDetails stores its totals in MyPreferences; a total sales value of
                // zero stops before the profit receipt is built.
                Api.getInstance().getSummaryDetails(new MyPreferences().getBase_Url() + "/api/sale/margin/?date=" + dateString);
                if (Double.parseDouble(MyPreferences.getInstance().getTotalSales()) == 0) {
                    new CreateAlert().CreateAlert("No Sales Profit Summary Available", "Information", Alert.AlertType.INFORMATION);
                    return;
                }
                new ProfitSummaryReceipt().createPdf(dateSummaryString, Products);
            } else if (labelText.contains("discount sales summary")) {
                new DiscountReport().createPdf(dateString, selectedAttribute, discountId);
            } else if (labelText.contains("sales summary")) {
                // these are total sales
                Api.getInstance().getSaleProducts(productsUrl + "?date=" + dateString, Products, "sales", totalSales, totalTax);
                // Here the alert and early return apply only while the combo box is visible.
                if (Products.isEmpty() && attributesComboBox.isVisible()) {
                    new CreateAlert().CreateAlert("No Sales SummaryProducts Available", "Information", Alert.AlertType.INFORMATION);
                    return;
                }
                new SummaryReceipt().createPdf(dateSummaryString, Products, selectedAttribute);
            } else if (labelText.equals("daily analysis")) {
                new DailyAnalysisReport().createPdf(dateString, selectedAttribute);
            } else if (labelText.equals("my daily analysis")) {
                new DailyAnalysisReport().createPdf(dateString, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("Error printing summary", ex);
            new CreateAlert().CreateAlert("Error printing summary", "Error", Alert.AlertType.ERROR);
        }
        // Reached after a report is built or an error is shown; the early returns above skip it
        // and leave the dialog open.
        close();
    }

    /**
     * Fires a close request instead of calling Stage.close, so WINDOW_CLOSE_REQUEST handlers on
     * the stage run.
     */
    @FXML
    private void close() {
        ((Stage) summaryDate.getScene().getWindow()).fireEvent(
                new WindowEvent(
                        null,
                        WindowEvent.WINDOW_CLOSE_REQUEST));
    }
}
