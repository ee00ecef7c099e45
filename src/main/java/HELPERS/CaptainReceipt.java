/*
 * Builds a tall single-page PDF listing an order's items and sends it to the default printer.
 * createPdf stores the order in a field, picks the output path and adds one four-column table
 * built by createTable2. createTable2 uses the cell helpers for fonts and borders, and
 * MyPreferences for the shop title, address, footer, counter name and copy count. Once the
 * document is closed, print passes the file path to printICEPdf, which loads and prints it with
 * ICEpdf. Printing errors are only logged, so createPdf throws only on file or layout errors.
 */
package HELPERS;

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
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class CaptainReceipt {

    /**
     * The same file name is used in both possible folders, so each receipt overwrites the previous
     * one.
     */
    static final String RECEIPT = "CaptainReceipt.pdf";
    /**
     * Every row must fill four columns: the description spans two, and price and amount take one
     * each.
     */
    static final int COLS = 4;
    static final int SIZE = 24;
    static final int SIZE_HEADER = 36;
    /**
     * Set by createPdf before the table is built, because createTable2 and headerCell read it.
     */
    private Order order;
    /**
     * Recomputed on every table build from the current product count.
     */
    private boolean showItemBorderBottom = false;

    /**
     * Throws IOException if the output file cannot be opened and DocumentException on layout
     * errors; a failed print is logged instead of thrown.
     */
    public void createPdf(Order trans, boolean isBill) throws IOException, DocumentException {
        order = trans;
        String filename = RECEIPT;
        // Fallback path in the working directory, kept only if the receipt folder under the user's
        // home is missing after mkdirs.
        String location = System.getProperty("user.dir") + File.separator + filename;
        String home = System.getProperty("user.home");
        String path = home + File.separator + "R-POS" + File.separator + "Receipt";
        // The result of mkdirs is ignored; the exists check below covers both a newly created
        // folder and one that already existed.
        new File(path).mkdirs();
        if (new File(path).exists()) {
            location = path + File.separator + filename;
        }

        Document document = new Document();
        // A fixed page of 590 by 2500 points; the tenth-of-a-point margins leave almost the full
        // width to the table.
        Rectangle one = new Rectangle(590, 2500);
        document.setMargins(.1f, .1f, .1f, .1f);
        document.setPageSize(one);
        PdfWriter.getInstance(document, new FileOutputStream(location));
        document.open();

        PdfPTable table = createTable2(isBill);
        document.add(table);
        document.close();
        // Printing waits until close so the PDF is fully written to disk.
        print(location);

    }

    /**
     * Rows in order: shop title and address, the Bill or CAPTAIN ORDER title, the order details
     * block, column headings, one row per product, a rule, the preference footer and a fixed
     * credit line.
     */
    private PdfPTable createTable2(boolean isBill) throws DocumentException {
        PdfPTable table = new PdfPTable(COLS);
        table.setWidthPercentage(92);
        table.setPaddingTop(15);
        table.addCell(address("CAPTAIN ORDER"));
        PdfPCell cell = titleCell("CAPTAIN ORDER");
        if (isBill) {
            cell = titleCell("Bill");
        }
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(3);
        cell.setColspan(COLS);
        table.addCell(cell);

        cell = headerCell();
        cell.setPaddingBottom(3);
        table.addCell(cell);

        cell = titleCell("Description\n================");
        cell.setColspan(2);
        table.addCell(cell);
        cell = titleCell("Price\n========");
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = titleCell("Amount\n========");
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        // With one product or none, no separator lines are drawn between item rows.
        showItemBorderBottom = order.getProducts().size() > 1;
        order.getProducts().stream().forEach((item) -> {
            // For example, quantity 2, cold, name Tea gives "2 (cold) Tea", which is cut with an
            // ellipsis to the configured character count; abbreviate rejects widths below 4.
            String itemName = StringUtils.abbreviate(item.getQuantity() + (item.isCold() ? " (cold) " : " ") + item.getName(), new MyPreferences().getCharacters());
            PdfPCell itemCell = normalCell(itemName);
            itemCell.setColspan(2);
            itemCell.setNoWrap(false);
            // The last product is found by reference, so every row except the last gets a gray
            // bottom line; if the last instance also appears earlier in the list, that row gets no
            // line either.
            if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
                itemCell.setBorderWidthBottom(1);
                itemCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            itemCell.setPaddingBottom(10);
            itemCell.setPaddingTop(10);
            table.addCell(itemCell);

            // Formatted with grouping and two decimals in the default locale, e.g. 1234.5 becomes
            // 1,234.50.
            PdfPCell priceCell = normalCell(String.format("%,.2f", Double.valueOf(item.getPrice())));
            priceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
                priceCell.setBorderWidthBottom(1);
                priceCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            priceCell.setPaddingBottom(10);
            priceCell.setPaddingTop(10);
            table.addCell(priceCell);
            // The amount column shows the item's getTotalFlat value, not price times quantity
            // computed here.
            PdfPCell amtCell = normalCell(String.format("%,.2f", Double.valueOf(item.getTotalFlat())));
            amtCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
                amtCell.setBorderWidthBottom(1);
                amtCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            amtCell.setPaddingBottom(10);
            amtCell.setPaddingTop(10);
            table.addCell(amtCell);
        });

        //line
        cell = normalCell("________________________________________");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);
        // The footer text comes from the preferences singleton and is centered across all four
        // columns.
        cell = normalCell(MyPreferences.getInstance().getFooter());
        cell.setPaddingTop(10);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);

        // The leading newline adds an empty line above the credit text.
        cell = normalFooterCell("\n " + "Sample Till by Example Software Co - 0700000000");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPaddingTop(10);
        cell.setColspan(COLS);
        table.addCell(cell);

        return table;
    }

    /**
     * Regular 24-point black Helvetica with no border; callers set alignment, padding and span.
     */
    private PdfPCell normalCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA,
                (float) SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Same as normalCell but bold; used for the title and the column headings.
     */
    private PdfPCell titleCell(String receiptTitle) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(receiptTitle, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);

        return cell;
    }

    /**
     * Builds the top cell from preferences: the title at 36 points above the address at 30 points,
     * both cut before their last '#', so "Main St#2" becomes "Main St".
     */
    private PdfPCell address(String addresss) {
        String add = new MyPreferences().getAddress();
        String ttl = new MyPreferences().getTitle();
        // keep only the text before the last '#'
        String address = add.contains("#") ? add.substring(0, add.lastIndexOf("#")) : add;
        String tittle = ttl.contains("#") ? ttl.substring(0, ttl.lastIndexOf("#")) : ttl;
        Font font = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) SIZE + 6, BaseColor.BLACK);
        Font ttfont = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                (float) SIZE_HEADER, BaseColor.BLACK);
        Chunk header = new Chunk(tittle + "\n", ttfont);
        Chunk addr = new Chunk(address, font);
        Phrase phrase = new Phrase(header);
        phrase.add(addr);
        PdfPCell aCell = new PdfPCell(phrase);
        aCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        aCell.setColspan(COLS);
        aCell.setBorder(Rectangle.NO_BORDER);

        return aCell;
    }

    /**
     * Nests a two-column label/value table inside one cell that spans all outer columns; needs the
     * order field to be set.
     */
    private PdfPCell headerCell() throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.addCell(normalCell("Order#:"));
        table.addCell(normalCell(order.getId()));
        table.addCell(normalCell("Date:"));
        table.addCell(normalCell(order.getTime()));
        table.addCell(normalCell("Counter:"));
        // The counter name comes from the preferences singleton rather than from the order.
        table.addCell(normalCell(MyPreferences.getInstance().getPoint().getName()));
        table.addCell(normalCell("Served By:"));
        table.addCell(normalCell(order.getWaiter()));

        PdfPCell wrapper = new PdfPCell(table);
        wrapper.setColspan(COLS);
        wrapper.setBorder(Rectangle.NO_BORDER);

        return wrapper;

    }

    /**
     * Italic Helvetica at 19 points, used only for the credit line.
     */
    private PdfPCell normalFooterCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA,
                (float) SIZE - 5, Font.ITALIC, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Catches every exception and logs it to both java.util.logging and POSLOGGER, so a printer
     * failure never reaches createPdf's caller.
     */
    private void print(String fileName) {
        try {
            printICEPdf(fileName);
        } catch (Exception ex) {
            Logger.getLogger(CaptainReceipt.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(CaptainReceipt.class, ex.getMessage(), Priority.ERROR, ex);
        }
    }

    /**
     * Static, so any PDF path can be printed. Loads the file into ICEpdf, builds the view
     * controller that PrintHelper needs, and prints at legal size in draft quality on the default
     * print service, using the copy count from preferences.
     */
    public static void printICEPdf(String id_folio) {
        try {
            // the input file to print 
            String file = id_folio;
            // initiate document and set print properties 
            org.icepdf.core.pobjects.Document pdf = new org.icepdf.core.pobjects.Document() {};
            pdf.setFile(file);
            SwingController sc = new SwingController();
            DocumentViewController vc = new DocumentViewControllerImpl(sc);
            vc.setDocument(pdf);
            PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f, MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);
            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
            // Page range 0 to 0 prints only the first page, which holds the whole receipt table.
            printHelper.setupPrintService(defaultService, 0, 0, new MyPreferences().getReceipts(), true);
            printHelper.print();
            vc.dispose();
            pdf.dispose();
        } catch (PrintException ex) {
            POSLOGGER.getInstance().log(CaptainReceipt.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFException ex) {
            POSLOGGER.getInstance().log(CaptainReceipt.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFSecurityException ex) {
            POSLOGGER.getInstance().log(CaptainReceipt.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (IOException ex) {
            POSLOGGER.getInstance().log(CaptainReceipt.class, ex.getMessage(), Priority.ERROR, ex);
        }

    }

}
