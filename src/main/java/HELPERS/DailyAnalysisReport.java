/*
 * Builds one tall PDF report of a day's orders for a chosen user and sends it to the default
 * printer. createPdf passes three instance lists to Api to be filled, then writes a header table.
 * For each non-empty group (complete, incomplete, cancelled) it adds a title row, one table per
 * order built by createTable2 and a group grand total from orderSummary, followed by an
 * expected-sales line. The group and expected totals are read from MyPreferences rather than
 * summed from the lists. Once the document is closed, print hands the file to ICEpdf, which prints
 * it on the default print service.
 */
package HELPERS;

import API.Api;

import MODELS.Order;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Priority;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.PrintHelper;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

public class DailyAnalysisReport {

    /**
     * File name for the report. It is used both for the fallback location in the working directory
     * and inside the report folder, so each run overwrites the previous report.
     */
    static final String RECEIPT = "report.pdf";
    /**
     * Every order table is a four-column grid: the item label spans two columns, then price, then
     * amount. The summary helpers use COLS - 1 for their inner tables.
     */
    static final int COLS = 4;
    /**
     * Body font size in points for most cells.
     */
    static final int SIZE = 24;
    /**
     * Base size for derived fonts: the address uses SIZE_HEADER - 6 = 30 pt and the divider row
     * uses SIZE_HEADER - 16 = 20 pt.
     */
    static final int SIZE_HEADER = 36;
    private boolean showItemBorderBottom = false;
    /**
     * The three lists are filled by the Api call in createPdf. Whether each one is empty decides
     * which report sections appear.
     */
    private ObservableList<Order> completeOrders = FXCollections.observableArrayList();
    private ObservableList<Order> incompleteOrders = FXCollections.observableArrayList();
    private ObservableList<Order> cancelledOrders = FXCollections.observableArrayList();

    public DailyAnalysisReport() {

    }

    /**
     * Fetches the orders for dateString and selectedUser, writes the PDF and prints it. The file
     * is written before printing starts. DocumentException and IOException from file creation or
     * layout reach the caller, but failures inside print are only logged.
     */
    public void createPdf(String dateString, String selectedUser) throws IOException, DocumentException {

        Api.getInstance().getDailyAnalysisReport(completeOrders, incompleteOrders, cancelledOrders, dateString, selectedUser);

        // When all three groups are empty the user only sees an information alert. No file is
        // written and nothing is printed.
        if (completeOrders.isEmpty() && incompleteOrders.isEmpty() && cancelledOrders.isEmpty()) {
            new CreateAlert().CreateAlert("No Daily Analysis details", "Information", Alert.AlertType.INFORMATION);
        } else {
            String filename = RECEIPT;
            // Default location is the working directory. It is replaced by the report folder under
            // the user's home directory only if that folder exists after mkdirs.
            String location = System.getProperty("user.dir") + File.separator + filename;
            String home = System.getProperty("user.home");
            String path = home + File.separator + "R-POS" + File.separator + "DailyAnalysisReports";
            new File(path).mkdirs();
            // exists() is checked instead of the mkdirs result, because mkdirs returns false when
            // the folder is already there.
            if (new File(path).exists()) {
                location = path + File.separator + filename;
            }

            Document document = new Document();
            // The page is 590 points wide and 2500 tall so the report reads like one long receipt
            // roll. Content that overflows continues on further pages of the same size.
            Rectangle one = new Rectangle(590, 2500);
            document.setMargins(0.1f, 0.1f, 0.1f, 0.1f);
            document.setPageSize(one);

            // The writer must be attached before open(). The FileOutputStream replaces any earlier
            // file at this location.
            PdfWriter.getInstance(document, new FileOutputStream(location));

            document.open();
            // Header table: the centred address row, then the report title, then the report date,
            // each spanning all four columns.
            PdfPTable addressOrdersTable = new PdfPTable(COLS);
            addressOrdersTable.setWidthPercentage(92);
            addressOrdersTable.setPaddingTop(15);

            addressOrdersTable.addCell(address());

            PdfPCell addressCell = titleCell("DAILY ANALYSIS REPORT");
            addressCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            addressCell.setPadding(3);
            addressCell.setColspan(COLS);
            addressOrdersTable.addCell(addressCell);

            // The date printed here comes from preferences, not from the dateString argument.
            PdfPCell titleCell = titleCell(MyPreferences.getInstance().getDailyReportDate());
            titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            titleCell.setPadding(3);
            titleCell.setColspan(COLS);
            addressOrdersTable.addCell(titleCell);
            
            document.add(addressOrdersTable);

            // Each group section appears only when its list has orders. The other two sections
            // follow the same title, orders and grand-total pattern.
            if (completeOrders.size() > 0) {
                PdfPTable compeleteOrdersTable = new PdfPTable(COLS);
                compeleteOrdersTable.setWidthPercentage(92);
                compeleteOrdersTable.setPaddingTop(15);

                PdfPCell cell = titleCell("COMPLETE ORDERS");
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPadding(3);
                cell.setColspan(COLS);
                cell.setPaddingTop(20);
                compeleteOrdersTable.addCell(cell);
                document.add(compeleteOrdersTable);

                // Each order becomes its own table. A DocumentException on one order is printed
                // and that order is skipped, while the rest are still added.
                completeOrders.stream().forEach((item) -> {
                    try {
                        PdfPTable table = createTable2(item);
                        document.add(table);
                    } catch (DocumentException ex) {
                        ex.printStackTrace();
                    }
                });

                PdfPTable summaryTable = new PdfPTable(COLS);
                summaryTable.setWidthPercentage(92);
                summaryTable.setPaddingTop(15);
                // The key string picks which stored total orderSummary shows.
                PdfPCell orderSummaryCell = orderSummary("completeOrders");
                orderSummaryCell.setBorderWidthBottom(2);
                orderSummaryCell.setBorderColorBottom(BaseColor.BLACK);
                orderSummaryCell.setPaddingBottom(2);
                summaryTable.addCell(orderSummaryCell);
                document.add(summaryTable);
            }
            if (incompleteOrders.size() > 0) {
                PdfPTable incompeleteOrdersTable = new PdfPTable(COLS);
                incompeleteOrdersTable.setWidthPercentage(92);
                incompeleteOrdersTable.setPaddingTop(15);
                PdfPCell incompleteCell = titleCell("INCOMPLETE ORDERS");
                incompleteCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                incompleteCell.setPadding(3);
                incompleteCell.setColspan(COLS);
                incompleteCell.setPaddingTop(20);
                incompeleteOrdersTable.addCell(incompleteCell);
                document.add(incompeleteOrdersTable);

                incompleteOrders.stream().forEach((item) -> {
                    try {
                        PdfPTable table = createTable2(item);
                        document.add(table);
                    } catch (DocumentException ex) {
                        ex.printStackTrace();
                    }
                });

                PdfPTable summaryTable = new PdfPTable(COLS);
                summaryTable.setWidthPercentage(92);
                summaryTable.setPaddingTop(15);
                PdfPCell orderSummaryCell = orderSummary("incompleteOrders");
                orderSummaryCell.setBorderWidthBottom(2);
                orderSummaryCell.setBorderColorBottom(BaseColor.BLACK);
                orderSummaryCell.setPaddingBottom(2);
                summaryTable.addCell(orderSummaryCell);
                document.add(summaryTable);
            }

            if (cancelledOrders.size() > 0) {
                PdfPTable cancelledOrdersTable = new PdfPTable(COLS);
                cancelledOrdersTable.setWidthPercentage(92);
                cancelledOrdersTable.setPaddingTop(15);
                PdfPCell cancelCell = titleCell("CANCELLED ORDERS");
                cancelCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cancelCell.setPadding(3);
                cancelCell.setColspan(COLS);
                cancelCell.setPaddingTop(20);
                cancelledOrdersTable.addCell(cancelCell);
                document.add(cancelledOrdersTable);

                cancelledOrders.stream().forEach((item) -> {
                    try {
                        PdfPTable table = createTable2(item);
                        document.add(table);
                    } catch (DocumentException ex) {
                        ex.printStackTrace();
                    }
                });

                PdfPTable summaryTable = new PdfPTable(COLS);
                summaryTable.setWidthPercentage(92);
                summaryTable.setPaddingTop(15);
                PdfPCell orderSummaryCell = orderSummary("cancelledOrders");
                orderSummaryCell.setBorderWidthBottom(2);
                orderSummaryCell.setBorderColorBottom(BaseColor.BLACK);
                orderSummaryCell.setPaddingBottom(2);
                summaryTable.addCell(orderSummaryCell);
                document.add(summaryTable);
            }

            // The expected-sales line appears only when complete or incomplete orders exist. A day
            // with only cancelled orders omits it.
            if (completeOrders.size() > 0 || incompleteOrders.size() > 0) {
                PdfPTable summaryTable = new PdfPTable(COLS);
                summaryTable.setWidthPercentage(92);
                summaryTable.setPaddingTop(15);
                PdfPCell orderSummaryCell = expectedSaleSummary();
                orderSummaryCell.setBorderWidthBottom(2);
                orderSummaryCell.setBorderColorBottom(BaseColor.BLACK);
                orderSummaryCell.setPaddingBottom(2);
                orderSummaryCell.setPaddingTop(10);
                summaryTable.addCell(orderSummaryCell);
                document.add(summaryTable);
            }

            // The document must be closed before printing so the file on disk is complete.
            document.close();
            print(location);
        }
    }

    /**
     * Lays out one order as a four-column table: a header cell spanning the row, one row per
     * product (label over two columns, unit price, line amount), a divider row, and the order
     * total.
     */
    private PdfPTable createTable2(Order order) throws DocumentException {
        PdfPTable table = new PdfPTable(COLS);
        table.setWidthPercentage(92);
        table.setPaddingTop(15);

        PdfPCell cell = headerCell(order);
        cell.setPaddingBottom(3);
        cell.setPaddingTop(10);
        cell.setBorderWidthBottom(2);
        cell.setBorderColorBottom(BaseColor.DARK_GRAY);
        table.addCell(cell);

        showItemBorderBottom = order.getProducts().size() > 1;

        order.getProducts().stream().forEach((item) -> {
            // The label is quantity, an optional cold marker and the name. For example, quantity
            // 2, cold, name Tea gives "2 (cold) Tea". StringUtils.abbreviate cuts it to the
            // configured character count with a trailing "...", and it throws
            // IllegalArgumentException if that count is below 4.
            String itemName = StringUtils
                    .abbreviate(item.getQuantity() + (item.isCold() ? " (cold) " : " ")
                            + item.getName(), new MyPreferences().getCharacters());
            PdfPCell itemCell = normalCell(itemName);
            itemCell.setColspan(2);
            itemCell.setNoWrap(false);
            table.addCell(itemCell);

            // Prices use grouping and two decimals. For example, 1234.5 prints as "1,234.50" in an
            // English default locale.
            PdfPCell priceCell = normalCell(String.format("%,.2f", Double.valueOf(item.getPrice())));
            priceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(priceCell);

            PdfPCell amtCell = normalCell(String.format("%,.2f", Double.valueOf(item.getTotalFlat())));
            amtCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(amtCell);
        });

        // Underline row spanning all columns, right aligned, placed above the order total.
        cell = BorderCell("________________________");
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setColspan(COLS);
        table.addCell(cell);

        cell = summary(order);
        table.addCell(cell);

        return table;
    }

    /**
     * Plain 24 pt Helvetica cell with no border. It is the base style for item, header and label
     * text.
     */
    private PdfPCell normalCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA,
                (float) SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * Bold 28 pt variant used only for the expected-sales label, so it stands out from the 24 pt
     * grand totals.
     */
    private PdfPCell expectednormalCellBold(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) 28, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * Bold 24 pt label cell used in the order and group total rows.
     */
    private PdfPCell normalCellBold(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * 20 pt cell with no top padding, so the underline text sits close to the item rows above it.
     */
    private PdfPCell BorderCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA,
                (float) SIZE_HEADER - 16, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingTop(0);
        return cell;
    }

    /**
     * Same style as normalCell. It is used for the order time in the header.
     */
    private PdfPCell DateNormalCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA,
                (float) SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * Bold, right-aligned money cell. The 5 pt right padding keeps the figures off the table edge.
     */
    private PdfPCell normalCell_RBold(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingRight(5);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        return cell;
    }

    /**
     * Right-aligned bold 28 pt value cell paired with expectednormalCellBold.
     */
    private PdfPCell expectednormalCell_RBold(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) 28, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingRight(5);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        return cell;
    }

    /**
     * Bold 24 pt cell used for the report title, date and section titles. Callers set alignment,
     * padding and colspan.
     */
    private PdfPCell titleCell(String receiptTitle) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(receiptTitle, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * Heading built from the stored report user, upper-cased and cut before the last '#'. For
     * example, "bar#2" becomes "BAR". A '#' at the very start leaves an empty heading.
     */
    private PdfPCell address() {
        String add = new MyPreferences().getDailyReportUser().toUpperCase();
        String address = add.contains("#")
                ? add.substring(0, add.lastIndexOf("#"))
                : add;

        Font font = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER - 6, BaseColor.BLACK);
        Chunk addr = new Chunk(address, font);

        Phrase phrase = new Phrase(addr);
        PdfPCell aCell = new PdfPCell(phrase);
        aCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        aCell.setColspan(COLS);
        aCell.setBorder(PdfPCell.NO_BORDER);
        return aCell;
    }

    /**
     * Builds a nested three-column table inside one cell spanning all four columns. The first row
     * holds order id, point name and time. The optional place label and name come next, then
     * "Served By:" and the waiter, with cells filling rows of three in that order.
     */
    private PdfPCell headerCell(Order order) throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);

        table.addCell(normalCell(order.getId()));
        table.addCell(normalCell(MyPreferences.getInstance().getPoint().getName()));
        String date = order.getCreated();
        // Drops the first space-separated token and joins the rest. For example, "D 10:30 AM"
        // becomes "10:30 AM". remove(data[0]) deletes the first equal element, which is index 0. A
        // created value with no spaces becomes an empty string.
        String[] data = date.split(" ");
        List<String> dateList = new ArrayList<String>(Arrays.asList(data));
        dateList.remove(data[0]);
        String[] myStrArray = dateList.toArray(new String[0]);
        String time = String.join(" ", myStrArray);
        table.addCell(DateNormalCell(time));

        // The place row is shown for a table whose id is not "takeaway", or for a room. If both a
        // table and a room are set, the table is checked first and wins for both label and name.
        if ((order.getTableObject() != null && !order.getTableObject().getId().equals("takeaway"))
                || order.getRoomObject() != null) {
            String orderPointLabel = ((order.getTableObject() != null)
                    ? "Table: "
                    : ((order.getRoomObject() != null)
                    ? "Room: "
                    : "TakeAway: "));

            String orderPoint = ((order.getTableObject() != null)
                    ? order.getTableObject().getName()
                    : ((order.getRoomObject() != null)
                    ? order.getRoomObject().getName()
                    : "TakeAway"));
            table.addCell(normalCell(orderPointLabel));
            table.addCell(normalCell(orderPoint));
        }
        
        table.addCell(normalCell("Served By:"));
        table.addCell(normalCell(order.getWaiter()));
        
        PdfPCell cell5 = new PdfPCell(table);
        cell5.setColspan(COLS);
        cell5.setBorder(PdfPCell.NO_BORDER);
        return cell5;
    }

    /**
     * Shows the expected total stored in preferences. A non-numeric stored value makes
     * Double.valueOf throw NumberFormatException, which escapes createPdf after the document has
     * been opened.
     */
    private PdfPCell expectedSaleSummary() {
        String GrandTotal = MyPreferences.getInstance().getDailyReportExpectedTotal();
        PdfPTable table = new PdfPTable(COLS);
        PdfPCell itemCell = expectednormalCellBold("Expected Total Sales:");
        itemCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The label spans three columns and the amount takes the fourth.
        itemCell.setColspan(COLS - 1);
        table.addCell(itemCell);
        table.addCell(expectednormalCell_RBold(String.format("%,.2f", Double.valueOf(GrandTotal))));
        PdfPCell cell2 = new PdfPCell(table);
        cell2.setBorder(PdfPCell.NO_BORDER);
        cell2.setColspan(COLS);

        return cell2;
    }

    /**
     * The key is tested as a substring of each group name, in order. "completeOrders" is also
     * inside "incompleteOrders", but the complete branch is checked first. "incompleteOrders" is
     * not inside "completeOrders", so it falls through to the second branch. Any unmatched key
     * keeps "0.0".
     */
    private PdfPCell orderSummary(String orderType) {
        String GrandTotal = "0.0";
        if ("completeOrders".contains(orderType)) {
            GrandTotal = MyPreferences.getInstance().getCompleteOrdersTotal();
        } else if ("incompleteOrders".contains(orderType)) {
            GrandTotal = MyPreferences.getInstance().getIncompleteOrdersTotal();
        } else if ("cancelledOrders".contains(orderType)) {
            GrandTotal = MyPreferences.getInstance().getCancelledOrdersTotal();
        }
        // Three equal columns: an empty spacer, the right-aligned label, then the amount.
        PdfPTable table = new PdfPTable(COLS - 1);
        table.addCell(normalCellBold(""));
        PdfPCell itemCell = normalCellBold("Grand Total:");
        itemCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(itemCell);
        table.addCell(normalCell_RBold(String.format("%,.2f", Double.valueOf(GrandTotal))));
        PdfPCell cell3 = new PdfPCell(table);
        cell3.setBorder(PdfPCell.NO_BORDER);
        cell3.setColspan(COLS);
        return cell3;
    }

    /**
     * Same layout as orderSummary, but the amount is this order's own total.
     */
    private PdfPCell summary(Order order) {
        PdfPTable table = new PdfPTable(COLS - 1);
        table.addCell(normalCellBold(""));
        PdfPCell itemCell = normalCellBold("Total:");
        itemCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(itemCell);
        table.addCell(normalCell_RBold(String.format("%,.2f", Double.valueOf(order.getTotal()))));
        PdfPCell cell3 = new PdfPCell(table);
        cell3.setBorder(PdfPCell.NO_BORDER);
        cell3.setColspan(COLS);
        return cell3;
    }

    /**
     * Any exception from printing is logged twice, to java.util.logging and to POSLOGGER. It is
     * not rethrown, so createPdf finishes normally even when printing fails.
     */
    private void print(String fileName) {
        try {
            printICEPdf(fileName);
        } catch (Exception ex) {
            Logger.getLogger(DailyAnalysisReport.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(DailyAnalysisReport.class, ex.getMessage(), Priority.ERROR, ex);
        }
    }

    /**
     * Loads the PDF into an ICEpdf document and a view controller, then prints it on legal paper
     * in draft quality with no extra rotation.
     */
    public static void printICEPdf(String id_folio) {
        try {
            String file = id_folio;
            org.icepdf.core.pobjects.Document pdf = new org.icepdf.core.pobjects.Document() {
            };
            pdf.setFile(file);

            SwingController sc = new SwingController();
            DocumentViewController vc = new DocumentViewControllerImpl(sc);
            vc.setDocument(pdf);

            PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f, MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);

            // lookupDefaultPrintService can return null when no default printer is configured.
            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
            // Page range 0 to 0 selects the first page (zero-based). The copy count comes from the
            // receipts preference, and true shrinks pages to the printable area.
            printHelper.setupPrintService(defaultService, 0, 0, new MyPreferences().getReceipts(), true);
            printHelper.print();
            // Releases the view and the document after print() returns. On the exception paths
            // these calls are skipped.
            vc.dispose();
            pdf.dispose();

        } catch (PrintException ex) {
            POSLOGGER.getInstance().log(DailyAnalysisReport.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFException ex) {
            POSLOGGER.getInstance().log(DailyAnalysisReport.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFSecurityException ex) {
            POSLOGGER.getInstance().log(DailyAnalysisReport.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (IOException ex) {
            POSLOGGER.getInstance().log(DailyAnalysisReport.class, ex.getMessage(), Priority.ERROR, ex);
        }
    }
}
