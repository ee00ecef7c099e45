/*
 * Builds a discount summary as a tall single-page PDF and sends it to the default printer.
 * createPdf passes the shared products list to the Api call. It stops with an information alert
 * when the list is empty. Otherwise it writes the file under the user's home folder, or the
 * working directory as a fallback, and prints it. createTable2 builds a four-column table from
 * small cell-builder helpers: shop header, titles, date and user block, one row per product, then
 * total and footer. selectedDiscountName is set in createPdf before the table is built, so
 * createTable2 depends on that call order.
 */
package HELPERS;

import API.Api;

import MODELS.Product;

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

public class DiscountReport {

    /**
     * The same file name is used at either location, so each run overwrites the previous report
     * there.
     */
    static final String RECEIPT = "report.pdf";
    /**
     * Full-width rows use colspan COLS; each item row splits as 2 + 1 + 1 = 4 columns.
     */
    static final int COLS = 4;
    /**
     * Base size for body cells; the footer cell uses SIZE - 5 = 19.
     */
    static final int SIZE = 24;
    /**
     * The shop title uses 36 and the address line below it uses SIZE_HEADER - 6 = 30.
     */
    static final int SIZE_HEADER = 36;
    private boolean showItemBorderBottom = false;

    /**
     * Filled by the Api call in createPdf and then read row by row in createTable2.
     */
    private ObservableList<Product> products = FXCollections.observableArrayList();
    private String selectedDiscountName = "";
    private String dateSelected = "";

    public DiscountReport() {
    }

    public void createPdf(final String dateString, String selectedDiscount, String discountId) throws IOException,
            DocumentException {
        this.dateSelected = dateString;
        // selectedDiscount must be non-null, because toUpperCase is called on it directly.
        this.selectedDiscountName = selectedDiscount.toUpperCase();

        // The list is handed to the Api call, and the emptiness check below reads it afterwards.
        Api.getInstance().getDiscountReport(products, dateString, discountId);

        // With no rows, the method returns before any file is created or printed.
        if (products.isEmpty()) {
            new CreateAlert().CreateAlert("No Discounts Summary details", "Information", Alert.AlertType.INFORMATION);
            return;
        }

        String filename = RECEIPT;
        // Default target is the working directory, used when the home folder below cannot be made.
        String location = System.getProperty("user.dir") + File.separator + filename;

        String home = System.getProperty("user.home");
        String path = home + File.separator + "R-POS" + File.separator + "DiscountReports";
        // mkdirs creates any missing parent folders; location switches only if the folder then
        // exists.
        new File(path).mkdirs();
        if (new File(path).exists()) {
            location = path + File.separator + filename;
        } 

        Document document = new Document();

        // Page is 590 points wide and 2500 tall, giving a long narrow page.
        Rectangle one = new Rectangle(590, 2500);
        float margin = 0.1f;
        document.setMargins(margin, margin, margin, margin);
        document.setPageSize(one);

        // The writer must be attached before open. close() finishes the file on disk before print
        // reads it back.
        PdfWriter.getInstance(document, new FileOutputStream(location));
        document.open();

        PdfPTable table = createTable2();
        document.add(table);
        document.close();

        // Printing reads the finished file from disk, so it must come after document.close().
        print(location);
    }

    private PdfPTable createTable2() throws DocumentException {

        PdfPTable table = new PdfPTable(COLS);
        // The table fills 92% of the space between the page margins.
        table.setWidthPercentage(92);
        table.setPaddingTop(15);

        PdfPCell cell;

        cell = address("DISCOUNT REPORT");
        table.addCell(cell);

        cell = titleCell("DISCOUNT REPORT");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(3.0f);
        cell.setColspan(COLS);
        table.addCell(cell);

        cell = titleCell("[ " + selectedDiscountName + " ]");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(3.0f);
        cell.setColspan(COLS);
        table.addCell(cell);

        cell = titleCell(new MyPreferences().getReportDiscountDescription());
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(3.0f);
        cell.setColspan(COLS);
        table.addCell(cell);

        // Nested date and user block, spanning all columns through headerCell.
        cell = headerCell();
        cell.setPaddingBottom(3.0f);
        table.addCell(cell);

        // Spans two columns so the header row adds up to COLS and lines up with the item rows.
        cell = titleCell("Description\n================");
        cell.setColspan(2);
        table.addCell(cell);

        cell = titleCell("Price\n========");
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        cell = titleCell("Amount\n========");
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        // A divider line between rows is only drawn when there are at least two products.
        showItemBorderBottom = (products.size() > 1);

        products.stream().forEach((item) -> {
            // Example: quantity 3, cold, name "Soda" gives "3 (cold) Soda". The text is then
            // shortened with "..." to the configured character count. StringUtils.abbreviate
            // throws if that count is below 4.
            String itemName = StringUtils.abbreviate(item.getDiscountedQuantity() + (item.isCold() ? " (cold) " : " ") + item.getName(), new MyPreferences().getCharacters());

            PdfPCell itemCell = normalCell(itemName);
            itemCell.setColspan(2);
            itemCell.setNoWrap(false);

            // Reference comparison with the last list element leaves the final row without a gray
            // bottom border.
            if (showItemBorderBottom && products.get(products.size() - 1) != item) {
                itemCell.setBorderWidthBottom(1.0f);
                itemCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            itemCell.setPaddingBottom(10.0f);
            itemCell.setPaddingTop(10.0f);
            table.addCell(itemCell);

            // Grouped with two decimals, e.g. 1234.5 becomes "1,234.50".
            PdfPCell priceCell = normalCell(String.format("%,.2f", Double.valueOf(item.getPrice())));
            priceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && products.get(products.size() - 1) != item) {
                priceCell.setBorderWidthBottom(1.0f);
                priceCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            priceCell.setPaddingBottom(10.0f);
            priceCell.setPaddingTop(10.0f);
            table.addCell(priceCell);

            // %,.2f needs a floating-point or BigDecimal value, otherwise String.format throws.
            PdfPCell amtCell = normalCell(String.format("%,.2f", item.getDiscountTotal()));
            amtCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && products.get(products.size() - 1) != item) {
                amtCell.setBorderWidthBottom(1.0f);
                amtCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            amtCell.setPaddingBottom(10.0f);
            amtCell.setPaddingTop(10.0f);
            table.addCell(amtCell);

        });

        cell = normalCell("________________________________________");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);

        // The total row comes from summary, with space above it.
        cell = summary();
        cell.setPaddingTop(10.0f);
        table.addCell(cell);

        cell = normalCell("________________________________________");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);

        // Shop footer text read from preferences and centered across the full width.
        cell = normalCell(MyPreferences.getInstance().getFooter());
        cell.setPaddingTop(10.0f);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);

        // Fixed credit line in the smaller italic footer font.
        cell = normalFooterCell("\n Classic POS by Acme Retail Solutions - 0700000000");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPaddingTop(10.0f);
        cell.setColspan(COLS);
        table.addCell(cell);

        return table;
    }

    /**
     * Same as normalCell but centered.
     */
    private PdfPCell normalCell_C(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);

        Phrase phrase = new Phrase(text, titleFont);

        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        return cell;
    }

    /**
     * Base body cell with no border and default left alignment; the other cell builders vary only
     * font or alignment.
     */
    private PdfPCell normalCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);

        Phrase phrase = new Phrase(text, titleFont);

        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);

        return cell;
    }

    /**
     * Right-aligned body cell with 5 points of right padding, used for the total row.
     */
    private PdfPCell normalCell_R(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);

        Phrase phrase = new Phrase(text, titleFont);

        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingRight(5.0f);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        return cell;
    }

    /**
     * Italic body cell at SIZE - 5.
     */
    private PdfPCell normalFooterCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE - 5, Font.ITALIC, BaseColor.BLACK);

        Phrase phrase = new Phrase(text, titleFont);

        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * Bold body-size cell with no border, used for titles and column headings.
     */
    private PdfPCell titleCell(String receiptTitle) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE, BaseColor.BLACK);

        Phrase phrase = new Phrase(receiptTitle, titleFont);

        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * Title and address from preferences are cut at the last '#', e.g. "Main St#2" becomes "Main
     * St"; text without '#' is used whole. The title sits on its own line above the address.
     */
    private PdfPCell address(String address1) {
        String add = new MyPreferences().getAddress();
        String ttl = new MyPreferences().getTitle();

        String address = (add.contains("#") ? add.substring(0, add.lastIndexOf("#")) : add);
        String tittle = (ttl.contains("#") ? ttl.substring(0, ttl.lastIndexOf("#")) : ttl);
        Font font = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER - 6, BaseColor.BLACK);
        Font ttfont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER, BaseColor.BLACK);
        Chunk header = new Chunk(tittle + "\n", ttfont);
        Chunk addr = new Chunk(address, font);

        Phrase phrase = new Phrase(header);
        phrase.add(addr);

        PdfPCell aCell = new PdfPCell(phrase);
        aCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        aCell.setColspan(COLS);
        aCell.setBorder(PdfPCell.NO_BORDER);
        return aCell;

    }

    /**
     * Two-column nested table with the report date and the name of the current user from
     * preferences. It is wrapped in a borderless cell spanning COLS.
     */
    private PdfPCell headerCell() throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.addCell(normalCell("Date:"));
        table.addCell(normalCell(MyPreferences.getInstance().getDailyReportDate()));

        table.addCell(normalCell("Report pulled by:"));
        table.addCell(normalCell(new MyPreferences().getWaiter().getName()));

        PdfPCell cell = new PdfPCell(table);
        cell.setColspan(COLS);
        cell.setBorder(PdfPCell.NO_BORDER);

        return cell;
    }

    /**
     * Nested two-column table pairing "Total:" with the total stored in preferences, both
     * right-aligned.
     */
    private PdfPCell summary() {
        PdfPTable table = new PdfPTable(2);

        table.addCell(normalCell_R("Total:"));
        table.addCell(normalCell_R(new MyPreferences().getTotalReportDiscount()));

        PdfPCell cell = new PdfPCell(table);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setColspan(COLS);
        return cell;
    }

    //
    // Printing of report
    //
    private void print(String fileName) {
        // Any exception from printing is logged to both loggers and swallowed, so createPdf still
        // returns normally.
        try {
            printICEPdf(fileName);
        } catch (Exception ex) {
            Logger.getLogger(Receipt.class
                    .getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance(). log(Receipt.class, ex.getMessage(), Priority.ERROR, ex);
        }
    }

    
    /**
     * Loads the saved PDF with ICEpdf, wraps it in a view controller, and prints it on the default
     * print service.
     */
    public static void printICEPdf(String id_folio) {
        try {
            String file = id_folio;
            //  set up document
            org.icepdf.core.pobjects.Document pdf = new org.icepdf.core.pobjects.Document() {
            };
            // Reads the PDF from disk; a missing or unreadable file lands in one of the catch
            // blocks below.
            pdf.setFile(file);

            //  set up swing controller
            SwingController sc = new SwingController();
            //  setup DocumentViewControllerImpl
            DocumentViewController vc = new DocumentViewControllerImpl(sc);
            vc.setDocument(pdf);
            //  setup PrintHelper
            PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f,
                    MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);

            //  print service, start page, end page, copies, shrink to printable area
            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
            // Start and end page both 0 select only the first page; the copy count comes from the
            // receipts preference.
            printHelper.setupPrintService(defaultService, 0, 0, 
                    new MyPreferences().getReceipts(), true);
            printHelper.print();
            // Releases viewer and document resources; an exception skips these calls because they
            // sit inside the try.
            vc.dispose();
            pdf.dispose();

        } catch (PrintException ex) {
            // Each checked exception is only logged, so callers get no sign that printing failed.
            POSLOGGER.getInstance().log(DiscountReport.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFException ex) {
            POSLOGGER.getInstance().log(DiscountReport.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFSecurityException ex) {
            POSLOGGER.getInstance().log(DiscountReport.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (IOException ex) {
            POSLOGGER.getInstance().log(DiscountReport.class, ex.getMessage(), Priority.ERROR, ex);
        }
    }

}
