/*
 * Starts or ends a cashier shift, sending a note and a cash amount to the server. A successful
 * start marks both the stored user and waiter as having started a shift and opens the home tabs;
 * ending the shift or closing the window logs the session out.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.MyPreferences;

import MODELS.User;
import MODELS.Waiter;

import POS.HomeTabs;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextArea;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class ShiftController implements Initializable {

    @FXML
    public ImageView backimg;
    @FXML
    JFXButton closeBtn;
    
    @FXML
    JFXButton startShiftBtn;
    
    @FXML
    JFXButton endShiftBtn;
    @FXML
    JFXTextArea noteTxtArea;

    @FXML
    TextField amountTxt;


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // A KEY_TYPED filter consumes rejected keys before the text field inserts them.
        amountTxt.addEventFilter(KeyEvent.KEY_TYPED, this::NumberOnly);
    }

    @FXML
    private void startShift() {
        String note = noteTxtArea.getText();
        String balance = amountTxt.getText();
        
        // On success the user and waiter are read, updated and written back to preferences so
        // later screens see the started shift.
        Boolean shiftStarting = Api.getInstance().startShift(note, balance);
        if(shiftStarting){
             User newUser = MyPreferences.getInstance().getUser();
        newUser.setIs_started_shift(shiftStarting);
        MyPreferences.getInstance().setUser(newUser);
        
        Waiter newWaiter = MyPreferences.getInstance().getWaiter();
        newWaiter.setIs_started_shift(shiftStarting);
        MyPreferences.getInstance().setWaiter(newWaiter);
           // The home tabs open and this window closes on a later pulse.
           Platform.runLater(() -> {
           new HomeTabs().launch();
           ((Stage)closeBtn.getScene().getWindow()).close();  
            }); 
        }
        else{
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Unable to start the Shift");
            alert.setHeaderText("You must login again to continue");
            alert.showAndWait();

        }
       
    }
    
       @FXML
    private void endShift(){
        String note = noteTxtArea.getText();
        String balance = amountTxt.getText();

        Boolean shiftStarted = Api.getInstance().endShift(note,balance);
        // A false result from endShift logs out and closes the window; a true result shows the
        // error alert.
        if(!shiftStarted){
            new MyPreferences().logout();
            ((Stage)closeBtn.getScene().getWindow()).close();  
        }
        else{
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Unable to end the Shift");
                alert.setHeaderText("Contact the Admin");
            alert.showAndWait();
        }
     
    }
    

    @FXML
    private void close() {
        // Closing this window without starting a shift logs the session out.
        new MyPreferences().logout();
        ((Stage) closeBtn.getScene().getWindow()).close();
    }

    @FXML
    private void NumberOnly(KeyEvent e) {
        String cha = e.getCharacter();

        // Unlike the settle screen's filter, more than one dot is accepted here; rejected keys
        // beep.
        if (!cha.matches("[0-9.]")) {
            Toolkit.getDefaultToolkit().beep();
            e.consume();
        }
 
    }

}
