/*
 * Keeps the point-of-sale client's settings and session values in the per-user Java Preferences
 * node for this package, so they persist between runs, and holds lists of sale points, payment
 * methods, attributes, waiters and discounts in static fields shared by every instance. Most
 * setters write one preference key and the matching getter reads that key back with a fixed
 * default. The getters read the preference, not the string field that some setters also assign. A
 * user and a waiter are stored under the same keys, so whichever was saved last is what getUser
 * and getWaiter rebuild. The theme methods use the stored theme id to swap JavaFX stylesheets, and
 * has_no_permission tests the stored waiter permissions.
 */
package HELPERS;

import MODELS.Attributes;
import MODELS.Discount;
import MODELS.PaymentMethod;
import MODELS.Point;
import MODELS.SalePoint;
import MODELS.Terminal;
import MODELS.Theme;
import MODELS.User;
import MODELS.Waiter;

import POS.Login;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;

public class MyPreferences {
    /**
     * These are preference key names or key prefixes, not values: BASE_URL and Address are used as
     * keys as they stand, while Terminal, Point and Theme are joined with suffixes such as id,
     * name and index.
     */
    String BASE_URL = "BASE_URL";
    /**
     * Stays null until setCurrentpoint is called; getSale_Point dereferences it.
     */
    public static SalePoint currentSalePoint;
    String Terminal = "Terminal";
    String Sale_Point = "Point";
    String Theme = "Theme";
    String Address = "Address";
    /**
     * Its text, false, is the preference key used by getAddToCaptainOrder and
     * setAddToCaptainOrder.
     */
    String AddToCaptainOrder = "false";
    String permissions = "";
    String waiter_permissions = "";
    String title = "";
    String footer = "";
    String NEXT_URL = null;
    String PREV_URL = null;
    String TotalSales = "0.00";
    String TotalPurchases = "0.00";
    String TotalProfit = "0.00";
    String TotalTax = "0.00";
    String DailyReportUser = "";
    String DailyReportExpectedTotal = "0.00";
    String DailyReportDate = "";
    public static String id;
    public Preferences prefs;
    /**
     * These lists are static, so every instance sees the same contents; setSale_Points and
     * setPayments only append, and resetSalePoints empties the sale point list.
     */
    public static ArrayList<SalePoint> salePoints = new ArrayList<>();
    public static ArrayList<PaymentMethod> payments = new ArrayList<>();
    public static ArrayList<Attributes> attributes = new ArrayList<>();
    public static ArrayList<Waiter> waiters = new ArrayList<>();
    public static ArrayList<Discount> discounts = new ArrayList<>();
    private static MyPreferences instance = null;

    /**
     * The constructor stores itself in instance, so the first call builds and caches an object and
     * later calls reuse it; calling the public constructor directly replaces the cached object.
     */
    public static MyPreferences getInstance() {
        return instance == null ? new MyPreferences() : instance;
    }

    public MyPreferences() {
        // The node is keyed by the HELPERS package, so every instance reads and writes the same
        // stored values.
        prefs = Preferences.userNodeForPackage(MyPreferences.class);
        instance = this;
    }

    public String getTotalTax() {
        // The default "0.00" is returned until setTotalTax has stored a value.
        return prefs.get("tax", "0.00");
    }

    public void setTotalTax(String TotalTax) {
        this.TotalTax = TotalTax;
        prefs.put("tax",this.TotalTax);
    }

    public String getTotalSales() {
        return prefs.get("sales", "0.00");
    }

    public void setTotalSales(String TotalSales) {
        this.TotalSales = TotalSales;
        prefs.put("sales",this.TotalSales);
    }

    public String getTotalPurchases() {
        return prefs.get("purchases", "0.00");
    }

    public void setTotalPurchases(String TotalPurchases) {
        this.TotalPurchases = TotalPurchases;
        prefs.put("purchases",this.TotalPurchases);
    }

    public String getTotalProfit() {
        return prefs.get("profit", "0.00");
    }

    public void setTotalProfit(String TotalProfit) {
        this.TotalProfit = TotalProfit;
        prefs.put("profit", this.TotalProfit);
    }

    public Integer getTimout() {
        // The default is 120 when no timeout has been stored.
        return prefs.getInt("timeout",120);
    }

    public void setTimeout(int timeInSecends) {
        prefs.putInt("timeout", timeInSecends);
    }

    public void setReceipts(String num){

        // The text is parsed before anything is written, so non-numeric input throws
        // NumberFormatException and leaves the stored count unchanged.
        prefs.putInt("RECEIPTS", Integer.parseInt(num));
    }

    public int getReceipts(){

        // The default is one receipt when none has been stored.
        return prefs.getInt("RECEIPTS", 1);

    }

    public void setCharacters(String Characters){
        int character = Integer.parseInt(Characters);
        // Values below 4 are raised by 3 before being stored, e.g. "2" is stored as 5 and "4"
        // stays 4.
        if (character < 4)
            character += 3;
        prefs.putInt("CHARACTERS", character);
    }

    public int getCharacters(){

        // The default of 44 characters applies until setCharacters runs.
        return prefs.getInt("CHARACTERS", 44);
    }

    public void logout() {
        new Login().relaunch();
    }

    public void resetSalePoints() {
        salePoints.clear();
    }

    public String formart_2dp(double price) {
        // The pattern always gives two decimals, e.g. 3.456 gives "3.46" and 0.5 gives "0.50".
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(price);
    }

    public void setUser(User user) {
        prefs.put("name", user.getName());
        prefs.put("code", user.getCode());
        // The password is removed rather than stored, so getUser later fills it with the empty
        // default.
        prefs.remove("password");
        prefs.put("username", user.getUsername());
        prefs.put("position", user.getPosition());
        prefs.put("token", user.getToken());
        prefs.put("userid", user.getUser_id());
        prefs.put("email", user.getEmail());
        // The flags are stored as text and read back with Boolean.parseBoolean, which yields false
        // for anything but "true".
        prefs.put("is_new_code", user.getIs_new_code().toString());
        prefs.put("is_started_shift", user.getIs_started_shift().toString());
    }

    public User getUser() {
        // Every missing key falls back to an empty string.
        User user = new User(prefs.get("userid", ""), prefs.get("name", ""), prefs.get("code", ""), prefs.get("email", ""), prefs.get("password", ""), prefs.get("position", ""), prefs.get("token", ""));
        user.setUsername(prefs.get("username", ""));
        user.setIs_new_code(Boolean.parseBoolean(prefs.get("is_new_code", "false")));
        user.setIs_started_shift(Boolean.parseBoolean(prefs.get("is_started_shift", "false")));
        return user;
    }

    public String getPermissions(){
        // The default "None" is not blank.
        return prefs.get("permissions","None");
    }

    public void setPermissions(String permissions){
        this.permissions = permissions;
        prefs.put("permissions",this.permissions);
    }

    /**
     * This writes the same name, code, userid and other keys that setUser writes, replacing the
     * user's values. It also overwrites the permissions key used by setPermissions. It leaves
     * token untouched, so getUser afterwards pairs the waiter's details with the earlier token.
     */
    public void setWaiter(Waiter waiter) {
        prefs.put("name", waiter.getName());
        prefs.put("code", waiter.getCode());
        prefs.put("username", waiter.getUsername());
        prefs.put("position", waiter.getPosition());
        prefs.put("permissions", waiter.getPermissions());
        prefs.put("userid", waiter.getUser_id());
        prefs.put("email", waiter.getEmail());
        prefs.put("is_new_code", waiter.getIs_new_code().toString());
        prefs.put("is_started_shift", waiter.getIs_started_shift().toString());
    }

    public Waiter getWaiter() {
        // Unlike getUser, a missing user id defaults to "1" here.
        Waiter waiter = new Waiter(prefs.get("userid", "1"), prefs.get("name", ""), prefs.get("code", ""), prefs.get("email", ""), prefs.get("position", ""), prefs.get("permissions", ""));
        waiter.setUsername(prefs.get("username", ""));
        waiter.setIs_new_code(Boolean.parseBoolean(prefs.get("is_new_code", "false")));
        waiter.setIs_started_shift(Boolean.parseBoolean(prefs.get("is_started_shift", "false")));
        return waiter;
    }

    public String getWaiter_permissions(){
        return prefs.get("waiter_permissions","None");
    }

    public void setWaiter_permissions(String waiter_permissions){
        this.waiter_permissions = waiter_permissions;
        prefs.put("waiter_permissions",this.waiter_permissions);
    }

    public String getBase_Url() {
        // Falls back to a local address on port 8000 when no base URL has been saved.
        return prefs.get(BASE_URL, "http://127.0.0.1:8000");
    }

    public void setBase_Url(String url) {
        prefs.put(BASE_URL, url);
    }

    public void setSale_Points(SalePoint sp) {
        salePoints.add(sp);
    }

    public void setCurrentpoint(Object point) {
        // The argument is cast, so anything that is not a SalePoint throws ClassCastException.
        currentSalePoint = (SalePoint) point;
    }

    public int getSale_Point() {
        // Requires setCurrentpoint to have run first, and the sale point id must be numeric text
        // or Integer.parseInt throws.
        return Integer.parseInt(currentSalePoint.getId());
    }

    public SalePoint getCurrentSalePoint() {
        return currentSalePoint;
    }

    public ArrayList<SalePoint> getSalePoints() {
        return salePoints;
    }

    public static ArrayList<PaymentMethod> getPayments() {
        return payments;
    }

    public static void setPayments(PaymentMethod payment) {
        payments.add(payment);
    }

    public void setAddress(String add) {
        prefs.put(Address, add);
    }

    public String getAddress() {
        return prefs.get(Address, "Address");
    }

    public String getAddToCaptainOrder() {
        // The setter stores "true" or "false"; before that, the literal text AddToCaptainOrder is
        // returned.
        return prefs.get(AddToCaptainOrder, "AddToCaptainOrder");
    }

    public void setAddToCaptainOrder(Boolean AddToCapOrder) {
        prefs.put(AddToCaptainOrder, AddToCapOrder.toString());
    }

    public void setTerminal(Terminal term, int index) {
        // Keys become Terminalid, Terminalnumber, Terminalname and Terminalindex; the index is
        // stored as text.
        prefs.put(Terminal + "id", term.getId());
        prefs.put(Terminal + "number", term.getNumber());
        prefs.put(Terminal + "name", term.getName());
        prefs.put(Terminal + "index", String.valueOf(index));
    }

    public Terminal getTerminal() {
        // Defaults give terminal id "1", number "1" and index "0" when nothing has been saved.
        return new Terminal(prefs.get(Terminal + "id", "1"), prefs.get(Terminal + "name", ""), prefs.get(Terminal + "number", "1"), prefs.get(Terminal + "index", "0"));
    }

    public Point getPoint() {
        return new Point(prefs.get(Sale_Point + "id", "1"), prefs.get(Sale_Point + "name", ""), prefs.get(Sale_Point + "point", ""), prefs.get(Sale_Point + "index", "0"));
    }

    public void setPoint(Point point, int index) {
        prefs.put(Sale_Point + "id", point.getId());
        prefs.put(Sale_Point + "name", point.getName());
        prefs.put(Sale_Point + "point", point.getPoint());
        prefs.put(Sale_Point + "index", String.valueOf(index));
    }

    public Theme getTheme() {
        // When no theme was saved, id "1" and the bundled theme image path are used.
        return new Theme(prefs.get(Theme + "id", "1"), prefs.get(Theme + "name", ""), prefs.get(Theme + "image", "POS/IMAGES/themes/1.PNG"), prefs.get(Theme + "index", "0"));
    }

    public void setTheme(Theme theme, int index) {
        prefs.put(Theme + "id", theme.getId());
        prefs.put(Theme + "name", theme.getName());
        prefs.put(Theme + "image", theme.getImageString());
        prefs.put(Theme + "index", String.valueOf(index));
    }
    public void setOpenTable(String title){
        prefs.put("OPEN_TABLE",title);
    }

    public String getOpenTable() {
        // Defaults to the text "True" when no value has been stored.
        return prefs.get("OPEN_TABLE", "True");
    }

    public void setTitle(String title){
        prefs.put("TITLE",title);
    }

    public String getTitle() {
        return prefs.get("TITLE", "Not set");
    }

    public String getFooter() {
        return prefs.get("FOOTER", "Thanks for dining for us.");
    }

    public void setFooter(String footer){
        prefs.put("FOOTER",footer);
    }

    public String getNEXT_URL(){
        // With a null default, callers get null until a next URL has been stored.
        return prefs.get("NEXT_URL",null);
    }

    public void setNEXT_URL(String NEXT_URL) {
        prefs.put("NEXT_URL",NEXT_URL);
    }

    public String getPREV_URL(){
        return prefs.get("PREV_URL",null);
    }

    public void setPREV_URL(String PREV_URL) {
        prefs.put("PREV_URL",PREV_URL);
    }

    public void changeTheme(Parent root, Scene scene){
        // The stored theme id picks the stylesheet file, e.g. id "2" loads
        // POS/STYLES/themes/colors_2.css from the class path.
        String themeId = MyPreferences.getInstance().getTheme().getId();
        // Any earlier colors_ sheet is removed from both root and scene before the new one is
        // added to the scene only, so one colour sheet stays in effect.
        root.getStylesheets().removeIf(s -> s.contains("themes/colors_"));
        scene.getStylesheets().removeIf(s -> s.contains("themes/colors_"));

        String newStyleSheet = getClass().getClassLoader().getResource("POS/STYLES/themes/colors_"+themeId+".css").toExternalForm();
        scene.getStylesheets().add(newStyleSheet);
    }

    public void changeDrawerTheme(VBox root){
        String themeId = MyPreferences.getInstance().getTheme().getId();
        // Same swap as changeTheme, but the sheet is removed from and added to the given VBox
        // itself.
        root.getStylesheets().removeIf(s -> s.contains("themes/colors_"));

        String newStyleSheet = getClass().getClassLoader().getResource("POS/STYLES/themes/colors_"+themeId+".css").toExternalForm();
        root.getStylesheets().add(newStyleSheet);
    }

    public boolean has_no_permission(String perm) {
        String permissions = MyPreferences.getInstance().getWaiter_permissions();
        // Blank stored permissions mean every permission is denied, so true is returned.
        if (permissions.trim().isEmpty()) {
            return true;
        } else if (permissions.contains(perm)) {
            return false;
        } else {
            return true;
        }
    }

    public String getTotalReportDiscount() {
        return prefs.get("TotalReportDiscount", "0.00");
    }

    public void setTotalReportDiscount(String TotalReportDiscount) {
        prefs.put("TotalReportDiscount", TotalReportDiscount);
    }

    public void setReportDiscountDescription(String ReportDiscountDescription) {
        prefs.put("ReportDiscountDescription", ReportDiscountDescription);
    }

    public String getReportDiscountDescription() {
        return prefs.get("ReportDiscountDescription", "Null");
    }
    public String getCompleteOrdersTotal() {
        return prefs.get("CompleteOrdersTotal", "0.00");
    }

    public void setCompleteOrdersTotal(String CompleteOrdersTotal) {
        prefs.put("CompleteOrdersTotal", CompleteOrdersTotal);
    }

    public String getIncompleteOrdersTotal() {
        return prefs.get("IncompleteOrdersTotal", "0.00");
    }

    public void setIncompleteOrdersTotal(String IncompleteOrdersTotal) {
        prefs.put("IncompleteOrdersTotal", IncompleteOrdersTotal);
    }
    public String getCancelledOrdersTotal() {
        return prefs.get("CancelledOrdersTotal", "0.00");
    }

    public void setCancelledOrdersTotal(String CancelledOrdersTotal) {
        prefs.put("CancelledOrdersTotal", CancelledOrdersTotal);
    }
    //DailyReport
    public String getDailyReportUser() {
        return prefs.get("DailyReportUser", "None");
    }

    public void setDailyReportUser(String DailyReportUser) {
        prefs.put("DailyReportUser", DailyReportUser);
    }
    public String getDailyReportExpectedTotal() {
        return prefs.get("DailyReportExpectedTotal", "0.00");
    }

    public void setDailyReportExpectedTotal(String DailyReportExpectedTotal) {
        prefs.put("DailyReportExpectedTotal", DailyReportExpectedTotal);
    }

    public String getDailyReportDate() {
        // Defaults to "0.00" when no date has been stored.
        return prefs.get("DailyReportDate", "0.00");
    }

    public void setDailyReportDate(String DailyReportDate) {
        prefs.put("DailyReportDate", DailyReportDate);
    }
}
