/*
 * Lists M-Pesa payments in a table and hands the chosen payment's amount back to the payment
 * screen. The first load runs Api.fetchMpesaPayments on a daemon thread, and search reloads data
 * with payments matching the encoded search text. Pressing Enter or closing with a row selected
 * writes the formatted amount into the static payment.amt_lbl. It then fires a synthetic END key
 * release at that label so its key handlers react. Closing also stores the payment in pay and,
 * when trans is set, records the payment's id on that order.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.Logging;
import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Order;
import MODELS.mpesa_vcard;

import POS.payment;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;

import java.awt.Toolkit;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;

import org.apache.log4j.Priority;

public class Mpesa_VcardController implements Initializable{
    @FXML JFXButton close;
    @FXML JFXButton searchbtn;
    @FXML Label type;
    @FXML Label status;
    @FXML TableView payment_tb;
    @FXML TextField search_bar;
    @FXML JFXProgressBar progressBar;
    /**
     * The table's backing list. populate replaces its whole contents, and search passes it to Api
     * to fill.
     */
    ObservableList<mpesa_vcard> data = FXCollections.observableArrayList();
    public mpesa_vcard pay;
     public Order trans;
     public boolean openedFromModal;
    Logging log=new Logging();
    public void initialize(URL url, ResourceBundle rb) {
        payment_tb.setItems(data);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                populate();
            }
        });
    }
    @FXML
    private void populate() {
        // Fetches into a fresh list and swaps it into data on the FX thread, so the table is only
        // changed on that thread. A failed fetch leaves the old rows in place.
        Runnable task = new Runnable() {
            public void run() {
                try {
                    Platform.runLater(() -> status.setText(""));
                    ObservableList<mpesa_vcard> found = FXCollections.observableArrayList();
                    new Api().fetchMpesaPayments(found);
                    Platform.runLater(() -> data.setAll(found));
                    
                } catch (Exception ex) {
                    Logger.getLogger(Mpesa_VcardController.class.getName()).log(Level.SEVERE, null, ex);
                    POSLOGGER.getInstance().log(Mpesa_VcardController.class, ex.getMessage(), Priority.ERROR, ex);
                } finally {
                    // Runs in the finally block, so the progress bar is hidden whether the fetch
                    // succeeded or not.
                    Platform.runLater(() -> {
                        progressBar.setVisible(false);
                        status.setText("");
                    });
                    }
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }
    @FXML private void select(KeyEvent e){
        // Keys other than Enter are ignored.
        if (!e.getCode().equals (KeyCode.ENTER))  return;
        Toolkit.getDefaultToolkit().beep();
        if (payment_tb.getSelectionModel().getSelectedIndex() >=0){           
           String paid= new MyPreferences().formart_2dp(data.get(payment_tb.getSelectionModel().getSelectedIndex()).getTotal());
          payment.amt_lbl.setText(paid); 
         // A synthetic KEY_RELEASED event for END is fired at amt_lbl, so any key-release handler
         // on that label runs as if End had been pressed.
         KeyEvent ke =new KeyEvent(KeyEvent.KEY_RELEASED, KeyCode.END.toString(), KeyCode.END.toString(),KeyCode.END,false,false,false,false);
         KeyEvent.fireEvent(payment.amt_lbl, ke);
          // close sets the label again and also records the selected payment.
          close();
         }else{
          // With no row selected, a red message is shown and the window stays open.
          status.setText("No record selected");
          status.setTextFill(Paint.valueOf("red"));
        }   
        
    }
    @FXML private void close(){
        
        // Without a selection, close only shuts the stage and leaves pay and trans untouched.
        if(payment_tb.getSelectionModel().getSelectedIndex() >=0){ 
        String paid= new MyPreferences().formart_2dp(data.get(payment_tb.getSelectionModel().getSelectedIndex()).getTotal());
          payment.amt_lbl.setText(paid);
          
          //when a mpesa payment has been selection (single payment for transaction only)
          mpesa_vcard selectedPayment = data.get(payment_tb.getSelectionModel().getSelectedIndex());
          pay = selectedPayment;
          // Double.toString of the total, for example 1500 gives "1500.0".
          String selectedPaymentTotal = Double.toString(selectedPayment.getTotal());
          if(trans!=null){
              // The MPESA payment option is set only when the window was not opened from a modal.
              // The id is added only if it is missing, so repeated selections do not duplicate it.
              if(!(openedFromModal))
              trans.setPaymentOptions("MPESA",selectedPaymentTotal); 
              if(!(trans.mpesaIds.contains(selectedPayment.getId())))
              trans.mpesaIds.add(selectedPayment.getId());         
          }     
         KeyEvent ke =new KeyEvent(KeyEvent.KEY_RELEASED, KeyCode.END.toString(), KeyCode.END.toString(),KeyCode.END,false,false,false,false);
         KeyEvent.fireEvent(payment.amt_lbl, ke);
        }
         close_stage();
    }
    @FXML private void close_stage(){
       ((Stage)close.getScene().getWindow()).close();//close stage   
    }
   
   /**
    * Encodes the search text as UTF-8, for example "07 12" becomes "07+12". A failure is logged
    * and an empty string is returned.
    */
   private String search_queries() {
        try {
            String search_needle = search_bar.getText();
            return URLEncoder.encode(search_needle, "UTF-8");

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);;
        }

        return "";
    }

    @FXML
    private void search() {
        try {

            String needle = search_queries();
            // Runs on the calling thread, unlike populate, and hands data to Api to fill with the
            // matches.
            Api.getInstance().searchMpesaPayments(data, needle);
        } catch (Exception ex) {
           
            log.error(ex.getMessage(), ex);;
        }
    }
    
}
