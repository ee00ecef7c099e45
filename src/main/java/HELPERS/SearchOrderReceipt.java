/*
 * Builds one tall PDF receipt for a single order, writes it under the user's home folder and sends
 * it straight to the default printer. createPdf stores the order and counter in fields, may first
 * produce a separate captain receipt, then writes one four-column table built by createTable2.
 * That table draws on the small cell builders for the shop title and address, the order header,
 * one row per product, the totals block and the footer. headerCell, summary and the item loop read
 * the order stored by createPdf, so createPdf must run first, and each call replaces the previous
 * order. After the PDF is closed, print passes the file to printICEPdf, which renders it through
 * ICEpdf and logs printing errors instead of throwing them.
 */
package HELPERS;

import MODELS.Order;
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

import javafx.collections.ObservableList;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;

import org.apache.commons.lang3.StringUtils;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.PrintHelper;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

public class SearchOrderReceipt {

    /**
     * Fixed file name, so each run overwrites the previous receipt in the same folder.
     */
    static final String RECEIPT = "summary.pdf";
    /**
     * Every full-width row spans all four columns, and an item row fills them as a two-column
     * description, then price, then amount.
     */
    static final int COLS = 4;
    static final int SIZE = 24;
    /**
     * The shop title uses this size and the address line uses it minus 6, i.e. 36 and 30 points.
     */
    static final int SIZE_HEADER = 36;
    private String summaryDate;
    private String invoiceNumber;
    private String counter;
    private String attributeTitle = "All";
    private ObservableList<Product> Products;
    private Order order;
    /**
     * Recomputed on every table build; it is true only when the order has more than one product,
     * so a one-item receipt gets no separator lines between items.
     */
    private boolean showItemBorderBottom = false;

    /**
     * attributeTitle must be non-null and non-empty, because its first letter is upper-cased:
     * "drinks" becomes "Drinks", while "" makes substring(0, 1) throw before any file is written.
     */
    public void createPdf(Order trans, String counter, String invoiceNumber, String summaryDate, ObservableList<Product> products, String attributeTitle)
            throws IOException, DocumentException {
        this.summaryDate = summaryDate;
        this.Products = products;
        this.attributeTitle = attributeTitle.substring(0, 1).toUpperCase() + attributeTitle.substring(1);
        this.invoiceNumber = invoiceNumber;
        this.counter = counter;
        this.order = trans;
        // get path where receipt to be placed
        String filename = RECEIPT;
        // Working-directory location, kept only if the home folder cannot be created.
        String location = System.getProperty("user.dir") + File.separator + filename;
        String home = System.getProperty("user.home");

        String path = home + File.separator + "R-POS" + File.separator + "SearchOrders";

        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other value,
        // including null, skips the captain receipt, which is otherwise produced before this one.
        if (Boolean.parseBoolean(MyPreferences.getInstance().getAddToCaptainOrder())) {
            CaptainReceipt pp = new CaptainReceipt();
            pp.createPdf(trans, false);
        }
        // create a receipt directory
        new File(path).mkdirs();
        // check if receipt directory exists
        if (new File(path).exists()) {
            // mkdirs returns false both on failure and when the folder already exists, so
            // existence is checked instead of its return value.
            location = path + File.separator + filename;
        }

        // step 1
        Document document = new Document();
        // One very tall page, 590 by 2500 points, so a normal order fits on a single page; the
        // near-zero margins leave the width to the table's own percentage.
        Rectangle one = new Rectangle(590, 2500);
        document.setMargins(0.1f, 0.1f, 0.1f, 0.1f);
        document.setPageSize(one);

        // step 2
        PdfWriter.getInstance(document, new FileOutputStream(location));

        // step 3
        document.open();

        // The whole receipt is one table added in one call; the document must be open before add
        // and closed before printing so the file on disk is complete.
        PdfPTable table = createTable2();
        document.add(table);

        // step 5
        document.close();
        // Printing happens only after close; any failure there is logged and does not reach the
        // caller.
        print(location);
    }

    /**
     * iText fills cells left to right and starts a new row after four columns, so the colspans of
     * each row must add up to COLS or later cells shift into the wrong column.
     */
    private PdfPTable createTable2() throws DocumentException {
        PdfPTable table = new PdfPTable(COLS);

        // 92 percent leaves a small blank strip on both sides of the page.
        table.setWidthPercentage(92);
        table.setPaddingTop(15);
        table.addCell(address());

        PdfPCell cell1 = titleCell("Counter Order");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setPadding(3);
        cell1.setColspan(COLS);
        table.addCell(cell1);

        cell1 = headerCell();
        cell1.setPaddingBottom(3);
        table.addCell(cell1);

        cell1 = titleCell("Description\n================");
        cell1.setColspan(2);
        table.addCell(cell1);

        cell1 = titleCell("Price\n========");
        cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell1);

        cell1 = titleCell("Amount\n========");
        cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell1);

        // Set before the loop because the lambda reads it; a single product leaves it false.
        showItemBorderBottom = order.getProducts().size() > 1;

        order.getProducts().stream().forEach((item) -> {
            // abbreviate cuts long text to the preferred width and ends it with "...": "2 (cold)
            // Mango Juice" at width 12 becomes "2 (cold) ...". The width must be at least 4, or
            // abbreviate throws.
            String itemName = StringUtils.abbreviate(item.getQuantity() + (item.isCold() ? " (cold) " : " ") + item.getName(), new MyPreferences().getCharacters());
            PdfPCell itemCell = normalCell(itemName);
            itemCell.setColspan(2);
            itemCell.setNoWrap(false);
            // The last product is found by reference, so its row gets no line and the underscore
            // rule follows it directly; a product object that also sits at the end of the list
            // loses its line in both places.
            if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
                itemCell.setBorderWidthBottom(1f);
                itemCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            itemCell.setPaddingBottom(10);
            itemCell.setPaddingTop(10);
            table.addCell(itemCell);

            // "%,.2f" gives two decimals with grouping, so 1234.5 prints as "1,234.50"; the
            // separators follow the default locale.
            PdfPCell priceCell = normalCell(String.format("%,.2f", Double.valueOf(item.getPrice())));
            priceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
                priceCell.setBorderWidthBottom(1f);
                priceCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            priceCell.setPaddingBottom(10);
            priceCell.setPaddingTop(10);
            table.addCell(priceCell);

            // The amount column shows getTotalFlat, formatted the same way as the price.
            PdfPCell amtCell = normalCell(String.format("%,.2f", Double.valueOf(item.getTotalFlat())));
            amtCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
                amtCell.setBorderWidthBottom(1f);
                amtCell.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            amtCell.setPaddingBottom(10);
            amtCell.setPaddingTop(10);
            table.addCell(amtCell);
        });

        // Full-width text rule that separates the item rows from the totals.
        cell1 = normalCell("________________________________________");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setColspan(COLS);
        table.addCell(cell1);

        cell1 = summary();
        cell1.setPaddingTop(10);
        table.addCell(cell1);

        cell1 = normalCell("________________________________________");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setColspan(COLS);
        table.addCell(cell1);

        // Shop footer text from preferences, centred across all columns.
        cell1 = normalCell(MyPreferences.getInstance().getFooter());
        cell1.setPaddingTop(10);
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setColspan(COLS);
        table.addCell(cell1);

        // Fixed credit line in the smaller italic footer font.
        cell1 = normalFooterCell("\n Classic POS by Sample Vendor - 0700000000");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setPaddingTop(10);
        cell1.setColspan(COLS);
        table.addCell(cell1);

        return table;
    }

    private PdfPCell normalCell_C(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        return cell;
    }

    /**
     * 24-point Helvetica with no border and default left alignment; the base for item, header and
     * rule cells.
     */
    private PdfPCell normalCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Right-aligned with 5 points of right padding, so the totals labels and values line up
     * against the right edge.
     */
    private PdfPCell normalCell_R(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingRight(5);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        return cell;
    }

    /**
     * 19-point italic, smaller than the body text.
     */
    private PdfPCell normalFooterCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 19, Font.ITALIC, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    private PdfPCell titleCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Everything after the last "#" is dropped: "Main St#2" becomes "Main St", "A#B#C" becomes
     * "A#B", and text without "#" is kept whole.
     */
    private PdfPCell address() {
        String add = new MyPreferences().getAddress();
        String ttl = new MyPreferences().getTitle();
        String address = add.contains("#") ? add.substring(0, add.lastIndexOf("#")) : add;
        String tittle = ttl.contains("#") ? ttl.substring(0, ttl.lastIndexOf("#")) : ttl;

        Font font = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER - 6, BaseColor.BLACK);
        Font ttfont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER, BaseColor.BLACK);

        // The title chunk ends with a newline, so the address starts on the next line inside the
        // same cell.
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
     * Label/value pairs go into a nested two-column table, wrapped in a borderless cell that spans
     * the outer four columns.
     */
    private PdfPCell headerCell() throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.addCell(normalCell("Order#:"));
        table.addCell(normalCell(order.getId()));

        table.addCell(normalCell("Date:"));
        table.addCell(normalCell(order.getTime()));

        table.addCell(normalCell("Counter:"));
        // When no counter is passed, the name of the point stored in preferences is shown.
        table.addCell(normalCell(counter != null ? counter : MyPreferences.getInstance().getPoint().getName()));

        // The location row appears only for a table whose id is not "takeaway", or for any room.
        if ((order.getTableObject() != null && !order.getTableObject().getId().equals("takeaway")) || order.getRoomObject() != null) {
            // Whenever a table object exists it wins over a room, so its label and name are used.
            String orderPointLabel = order.getTableObject() != null ? "Table: " : order.getRoomObject() != null ? "Room: " : "TakeAway: ";
            String orderPoint = order.getTableObject() != null ? order.getTableObject().getName() : order.getRoomObject() != null ? order.getRoomObject().getName() : "TakeAway";

            table.addCell(normalCell(orderPointLabel));
            table.addCell(normalCell(orderPoint));
        }

        table.addCell(normalCell("Served By:"));
        table.addCell(normalCell(order.getWaiter()));

        PdfPCell cell8 = new PdfPCell(table);
        cell8.setColspan(COLS);
        cell8.setBorder(Rectangle.NO_BORDER);
        return cell8;
    }

    /**
     * Three right-aligned label/value rows: grand total, cash tendered and change, each formatted
     * like the item prices.
     */
    private PdfPCell summary() {
        PdfPTable table = new PdfPTable(2);
        table.addCell(normalCell_R("Grand Total:"));
        table.addCell(normalCell_R(String.format("%,.2f", Double.valueOf(order.getTotal()))));
        table.addCell(normalCell_R("Cash Tendered:"));
        table.addCell(normalCell_R(String.format("%,.2f", Double.valueOf(order.getPaid()))));
        table.addCell(normalCell_R("Change cash:"));
        table.addCell(normalCell_R(String.format("%,.2f", Double.valueOf(order.getChange()))));
        PdfPCell cell6 = new PdfPCell(table);
        cell6.setBorder(Rectangle.NO_BORDER);
        cell6.setColspan(COLS);
        return cell6;
    }

    /**
     * Catches every Exception, so runtime failures inside printICEPdf are also logged and never
     * reach createPdf's caller.
     */
    private void print(String fileName) {
        try {
            printICEPdf(fileName);
        } catch (Exception ex) {
            Logger.getLogger(SearchOrderReceipt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the PDF at the given path into ICEpdf, attaches it to a Swing view so PrintHelper has
     * a container to render from, prints to the default print service and then releases the view
     * and document.
     */
    public static void printICEPdf(String id_folio) {

        try {

            String file = id_folio;

            org.icepdf.core.pobjects.Document pdf = new org.icepdf.core.pobjects.Document() {
            };

            // Loading can throw PDFException, PDFSecurityException or IOException, all logged by
            // the catch blocks below.
            pdf.setFile(file);

            SwingController sc = new SwingController();
            DocumentViewController vc = new DocumentViewControllerImpl(sc);
            vc.setDocument(pdf);

            // Legal media size and draft quality are requested for the print job.
            PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f, MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);

            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();

            printHelper.setupPrintService(defaultService, 0, 0, new MyPreferences().getReceipts(), true);
            printHelper.print();
            // Views are disposed before the document they show.
            vc.dispose();
            pdf.dispose();

        } catch (PrintException ex) {
            Logger.getLogger(SearchOrderReceipt.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PDFException ex) {
            Logger.getLogger(SearchOrderReceipt.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PDFSecurityException ex) {
            Logger.getLogger(SearchOrderReceipt.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SearchOrderReceipt.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
