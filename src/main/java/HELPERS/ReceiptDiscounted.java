/*
 * Builds a narrow, very tall PDF receipt or bill for an order, then sends it to the default
 * printer. Full-price items and discounted items appear in separate sections. createPdf splits the
 * order's products into two instance lists, optionally produces a captain receipt first, and
 * writes a PDF whose body comes from createTable2. createTable2 reads those lists and the order
 * field, so it is only valid after createPdf has filled them; it also fills discountsList with the
 * discounts that match discounted items. Printing goes through ICEpdf, and print failures are
 * logged rather than thrown to the caller.
 */
package HELPERS;

import API.Api;

import MODELS.Discount;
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
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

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

/**
 * Holds per-order state in instance fields that createPdf resets at the start of every call, so
 * one instance can print orders one after another.
 */
public class ReceiptDiscounted {

    /**
     * Fixed output name, so each call overwrites the previous receipt file in whichever folder
     * createPdf picks.
     */
    static final String RECEIPT = "receipt.pdf";
    /**
     * Four columns: the item description spans two, then price and amount take one each; cells
     * spanning the full width use this count.
     */
    static final int COLS = 4;
    /**
     * Point sizes: SIZE for body text and labels, SIZE_HEADER for the business title in the
     * address cell.
     */
    static final int SIZE = 24;
    static final int SIZE_HEADER = 36;
    private Order order;
    /**
     * Set before each items section: true only when that section has more than one entry, in which
     * case every row except the last gets a light gray bottom rule.
     */
    private boolean showItemBorderBottom = false;
    /**
     * Products billed at full price for the quantity not covered by a discount.
     */
    private ObservableList<Product> products = FXCollections.observableArrayList();
    /**
     * Products with a discounted quantity, each held at most once; their rows are printed under
     * the matching discount section.
     */
    private ObservableList<Product> discountedProducts = FXCollections.observableArrayList();
    /**
     * Discounts from the preferences list whose names match a discounted item, case-insensitively
     * and without repeats; filled by createTable2 and cleared by createPdf.
     */
    public ArrayList<Discount> discountsList = new ArrayList<>();

    /**
     * isBill only switches the heading from Receipt to Bill; the rest of the layout is the same.
     */
    public void createPdf(Order trans, boolean isBill) throws IOException, DocumentException {
        this.order = trans;
        products.clear();
        discountedProducts.clear();
        discountsList.clear();

        // Splits each product by its discount counts. Example: quantity 5 with 2 discounted puts
        // the item in both lists (3 remain); quantity 2 with 2 discounted puts it only in
        // discountedProducts. The contains checks make each inner loop add the item once whatever
        // the count, and a negative remainder adds nothing because the loop body never runs.
        order.getProducts().stream().forEach((item) -> {
            if (item.isDiscountSet()) {
                if (item.getDiscountedQuantity() > 0) {
                    for (int i = 0; i < item.getDiscountedQuantity(); i++) {
                        if (!discountedProducts.contains(item)) {//save only once
                            discountedProducts.add(item);
                        }
                    }
                }

                int remainingQuantities = item.getQuantity() - item.getDiscountedQuantity();

                if (remainingQuantities != 0) {
                    for (int i = 0; i < remainingQuantities; i++) {
                        if (!products.contains(item)) {//save only once
                            products.add(item);
                        }
                    }

                }

            } else {
                // Products with no discount are added without a contains check, once per entry in
                // the order's product list.
                products.add(item);
            }
        });

        //create report
        String filename = RECEIPT;
        // Fallback location in the working directory, used when the receipt folder under the
        // user's home does not exist after mkdirs.
        String location = System.getProperty("user.dir") + File.separator + filename;
        String home = System.getProperty("user.home");
        String path = home + File.separator + "R-POS" + File.separator + "Receipt";
        // Boolean.parseBoolean treats only a case-insensitive "true" as true, so null or any other
        // value skips the captain receipt. When it runs, it is produced before this receipt and is
        // passed false for its second argument regardless of isBill.
        if (Boolean.parseBoolean(MyPreferences.getInstance().getAddToCaptainOrder())) {
            // also produce the captain receipt
            new CaptainReceipt().createPdf(trans, false);
        }

        new File(path).mkdirs();

        // mkdirs returns false when the folder already exists, so existence is checked instead of
        // its result.
        if (new File(path).exists()) {
            location = path + File.separator + filename;
        }
        Document document = new Document();
        // 590 by 2500 points: a narrow, very tall single page with near-zero margins.
        Rectangle one = new Rectangle(590, 2500);
        document.setMargins(0.1f, 0.1f, 0.1f, 0.1f);
        document.setPageSize(one);
        // The writer must be attached before open, and close flushes the PDF to disk, so the file
        // is complete before print reads it back.
        PdfWriter.getInstance(document, new FileOutputStream(location));
        document.open();
        PdfPTable table = createTable2(isBill);
        document.add(table);
        document.close();
        print(location);
    }

    /**
     * Lays out the whole receipt top to bottom as one four-column table: business header, title,
     * order details, column labels, full-price items, discount sections, totals and footer.
     * Depends on order, products and discountedProducts having been set by createPdf.
     */
    private PdfPTable createTable2(boolean isBill) throws DocumentException {
        PdfPCell cell1;
        // a table with four columns
        PdfPTable table = new PdfPTable(COLS);
        table.setWidthPercentage(92);
        table.setPaddingTop(15);
        // we add the address cell spanning all columns
        table.addCell(address("ADDRESS Captain"));
        cell1 = titleCell("Receipt");
        if (isBill) {
            cell1 = titleCell("Bill");
        }
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setPadding(3);

        cell1.setColspan(COLS);
        table.addCell(cell1);

        // we add a table within a table
        cell1 = headerCell();
        cell1.setPaddingBottom(3f);
        table.addCell(cell1);
        // labels
        cell1 = titleCell("Description\n================");
        cell1.setColspan(2);
        table.addCell(cell1);
        cell1 = titleCell("Price\n========");
        cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell1);
        cell1 = titleCell("Amount\n========");
        cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell1);
        // we add the items

        showItemBorderBottom = products.size() > 1;

        products.stream().forEach((
                item) -> {

            // A positive getQuantityDividentRemainder selects the plain name; otherwise the name
            // with cold status is shown.
            String nameWithColdStates = item.getQuantityDividentRemainder() > 0
                    ? item.getName()
                    : item.getProduct_name_with_cold_status();

            // Prefixes the full-price quantity and trims the text to the configured character
            // count. abbreviate appends "..." past that width, e.g. "3 Chicken Burger" at 10
            // becomes "3 Chick...". A width below 4 makes abbreviate throw
            // IllegalArgumentException.
            String itemName = StringUtils
                    .abbreviate(item.getQuantityLessDiscount() + " " + nameWithColdStates,
                            new MyPreferences().getCharacters());

            PdfPCell itemCell1 = normalCell(itemName);
            itemCell1.setColspan(2);
            itemCell1.setNoWrap(false);
            // The last row is found by reference comparison against the final list element, and
            // only that row is left without the rule.
            if (showItemBorderBottom && products.get(products.size() - 1)
                    != item) {

                itemCell1.setBorderWidthBottom(1f);
                itemCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            itemCell1.setPaddingBottom(10);
            itemCell1.setPaddingTop(10);
            table.addCell(itemCell1);
            // %,.2f uses the default locale's grouping, e.g. 1234.5 prints as 1,234.50 in an
            // English locale.
            itemCell1 = normalCell(String.format("%,.2f", Double.valueOf(item.getPrice())));
            itemCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && products.get(products.size() - 1)
                    != item) {
                itemCell1.setBorderWidthBottom(1f);
                itemCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            itemCell1.setPaddingBottom(10);
            itemCell1.setPaddingTop(10);
            table.addCell(itemCell1);
            // The amount column shows getTotalLessDiscount, the line total for the full-price
            // part.
            itemCell1 = normalCell(String.format("%,.2f", item.getTotalLessDiscount()));
            itemCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (showItemBorderBottom && products.get(products.size() - 1)
                    != item) {
                itemCell1.setBorderWidthBottom(1f);
                itemCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
            }
            itemCell1.setPaddingBottom(10);
            itemCell1.setPaddingTop(10);
            table.addCell(itemCell1);

        });

        // The flag is reused for the discount rows and counts discounted products, not the rows
        // printed under any one discount.
        showItemBorderBottom = discountedProducts.size() > 1;
        // The section heading is shown only when at least one product has a discounted quantity.
        if (discountedProducts.size() > 0) {
            cell1 = titleCell("[ Discounts ]");
            cell1.setColspan(COLS);
            table.addCell(cell1);
        }

        // Api.fetchDiscounts is called only when the cached discount list is empty, before that
        // list is read below.
        if (MyPreferences.getInstance().discounts.isEmpty()) {
            new Api().fetchDiscounts();
        }
        // Keeps the preference list's order, so discount sections print in that order. Every
        // discounted item needs a selected discount with a name, or the lowercase comparison
        // throws NullPointerException.
        MyPreferences.getInstance().discounts.stream().forEach((discount) -> {
            discountedProducts.stream().forEach((item) -> {
                if (discount.getName().toLowerCase().equals(item.getSelectedDiscount().getName().toLowerCase())) {
                    if (!discountsList.contains(discount)) {
                        discountsList.add(discount);
                    }
                }
            });
        });

        // we add the items for discounts
        discountsList
                .stream()
                .forEach((
                        discount) -> {

                    // we add discount title
                    if (discountedProducts.size() > 0) {
                        // Title row for each matched discount, spanning all four columns.
                        PdfPCell discountTitleCell = titleCell(discount.getName() + " - " + discount.getDescription()
                                + "\n======================================");

                        discountTitleCell.setColspan(COLS);
                        table.addCell(discountTitleCell);

                    }
                    // we add discounted items
                    discountedProducts.stream().forEach((item) -> {

                        // An item is listed under each discount whose name matches its selected
                        // discount, ignoring case. Its row shows the discounted quantity, the
                        // discount price and the discount total.
                        if (item.getSelectedDiscount().getName().toLowerCase()
                                .equals(discount.getName().toLowerCase())) {

                            String itemName = StringUtils
                                    .abbreviate(item.getDiscountedQuantity() + " " + item.getProduct_name_with_cold_status(),
                                            new MyPreferences().getCharacters());
                            PdfPCell itemCell1 = normalCell(itemName);
                            itemCell1.setColspan(2);
                            itemCell1.setNoWrap(false);
                            if (showItemBorderBottom && discountedProducts.get(discountedProducts.size() - 1)
                                    != item) {
                                itemCell1.setBorderWidthBottom(1f);
                                itemCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
                            }
                            itemCell1.setPaddingBottom(10);
                            itemCell1.setPaddingTop(10);
                            table.addCell(itemCell1);
                            itemCell1 = normalCell(String.format("%,.2f", item.getDiscountPrice()));
                            itemCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                            if (showItemBorderBottom && discountedProducts.get(discountedProducts.size() - 1)
                                    != item) {
                                itemCell1.setBorderWidthBottom(1f);
                                itemCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
                            }
                            itemCell1.setPaddingBottom(10);
                            itemCell1.setPaddingTop(10);
                            table.addCell(itemCell1);
                            itemCell1 = normalCell(String.format("%,.2f", item.getDiscountTotal()));
                            itemCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                            if (showItemBorderBottom && discountedProducts.get(discountedProducts.size() - 1)
                                    != item) {
                                itemCell1.setBorderWidthBottom(1f);
                                itemCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
                            }
                            itemCell1.setPaddingBottom(10);
                            itemCell1.setPaddingTop(10);
                            table.addCell(itemCell1);
                        }
                    });
                });

        // Underscore rule separating the item sections from the totals.
        cell1 = normalCell("________________________________________");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setColspan(COLS);
        table.addCell(cell1);
        // we add the summary
        cell1 = summary();
        cell1.setPaddingTop(10);
        table.addCell(cell1);
        cell1 = normalCell("________________________________________");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setColspan(COLS);
        table.addCell(cell1);
        // Footer text comes from preferences and is centered across the full width.
        cell1 = normalCell(MyPreferences.getInstance().getFooter());
        cell1.setPaddingTop(10);
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setColspan(COLS);
        table.addCell(cell1);
        // Fixed credit line in the smaller italic footer font.
        cell1 = normalFooterCell("\n Classic POS by Sample Systems Co - 0700000000");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setPaddingTop(10);
        cell1.setColspan(COLS);
        table.addCell(cell1);
        return table;
    }

    /**
     * Creates a centered Normal cell
     *
     * @param text text to be rendered inside a cell
     * @return PdfPCell
     */
    private PdfPCell normalCell_C(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        return cell;
    }

    /**
     * Creates a Normal cell
     *
     * @param text text to be rendered inside a cell
     * @return PdfPCell
     */
    private PdfPCell normalCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);

        return cell;
    }

    /**
     * Right-aligned with a 5-point right pad; every cell in the totals block uses it.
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
     * 19-point italic, smaller than the body text, with no border.
     */
    private PdfPCell normalFooterCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 19, Font.ITALIC, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);

        return cell;
    }

    /**
     * Bold body-size cell with no border; callers set span and alignment.
     */
    private PdfPCell titleCell(String receiptTitle) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(receiptTitle, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Keeps the text before the last '#' in both preferences, e.g. "Main Road#2" becomes "Main
     * Road"; values without '#' are used whole. The title is set at SIZE_HEADER on its own line
     * above the address at 30 points, centered across all columns.
     */
    private PdfPCell address(String address1) {

        String add = new MyPreferences().getAddress();
        String ttl = new MyPreferences().getTitle();

        String address = add.contains("#") ? add.substring(0, add.lastIndexOf("#")) : add;
        String tittle = ttl.contains("#") ? ttl.substring(0, ttl.lastIndexOf("#")) : ttl;

        Font font = FontFactory
                .getFont(FontFactory.HELVETICA_BOLD, 30, BaseColor.BLACK);
        Font ttfont = FontFactory
                .getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER, BaseColor.BLACK);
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
     * Label/value rows for order id, time, counter name, an optional location and the waiter, read
     * from the order field set by createPdf.
     */
    private PdfPCell headerCell() throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.addCell(normalCell("Order#:"));
        table.addCell(normalCell(order.getId()));
        table.addCell(normalCell("Date:"));
        table.addCell(normalCell(order
                .getTime()));
        table.addCell(normalCell("Counter:"));
        table.addCell(normalCell(MyPreferences.getInstance().getPoint().getName()));

        // Adds a location row when the order has a table whose id is not "takeaway", or has any
        // room. The table wins over the room for both label and name, so a "takeaway" table
        // together with a room still prints "Table: " and the table's name.
        if ((order.getTableObject() != null //not takeaway
                && !order.getTableObject().getId()
                .equals("takeaway"))
                || (order.getRoomObject() != null)) {

            String orderPointLabel = order.getTableObject() != null
                    ? "Table: " : (order.getRoomObject() != null
                            ? "Room: " : "TakeAway: ");

            String orderPoint = order.getTableObject() != null
                    ? order.getTableObject().getName() : (order.getRoomObject() != null
                            ? order.getRoomObject().getName() : "TakeAway");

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
     * Two-column nested table with right-aligned labels and values, formatted to two decimals with
     * grouping.
     */
    private PdfPCell summary() {
        PdfPTable table = new PdfPTable(2);

        table.addCell(normalCell_R("Grand Total:"));
        table.addCell(normalCell_R(String.format("%,.2f", Double.valueOf(order
                .getTotal()))));

        table.addCell(normalCell_R("Cash Tendered:"));
        table.addCell(normalCell_R(String.format("%,.2f", Double.valueOf(order
                .getPaid()))));
        table.addCell(normalCell_R("Change cash:"));
        table.addCell(normalCell_R(String.format("%,.2f", Double.valueOf(order
                .getChange()))));

        PdfPCell cell6 = new PdfPCell(table);
        cell6.setBorder(Rectangle.NO_BORDER);
        cell6.setColspan(COLS);
        return cell6;
    }

    /**
     * Catches every exception from printICEPdf, including runtime ones it does not catch itself.
     * They are logged to both java.util.logging and POSLOGGER instead of reaching createPdf's
     * caller.
     */
    private void print(String fileName) {
        try {
            printICEPdf(fileName);

        } catch (Exception ex) {
            Logger.getLogger(ReceiptDiscounted.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(ReceiptDiscounted.class, ex
                    .getMessage(), Priority.ERROR, ex);
        }
    }

    /**
     * Loads the PDF at the given path into an ICEpdf view, then prints it on the system's default
     * print service.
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

            // Legal paper at draft quality, with no extra rotation.
            PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f, MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);
            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
            // Prints from page 0 to page 0, the single page, with the copy count from the receipts
            // preference, shrinking to the printable area. lookupDefaultPrintService returns null
            // when no default printer is set.
            printHelper.setupPrintService(defaultService, 0, 0, new MyPreferences().getReceipts(), true);

            printHelper.print();
            // Releases the viewer and the document once printing returns.
            vc.dispose();
            pdf.dispose();
        } catch (PrintException ex) {
            // Checked printing, PDF and file errors are logged here and not rethrown, so the
            // caller sees no failure.
            POSLOGGER.getInstance().log(ReceiptDiscounted.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFException ex) {
            POSLOGGER.getInstance().log(ReceiptDiscounted.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (PDFSecurityException ex) {
            POSLOGGER.getInstance().log(ReceiptDiscounted.class, ex.getMessage(), Priority.ERROR, ex);
        } catch (IOException ex) {
            POSLOGGER.getInstance().log(ReceiptDiscounted.class, ex.getMessage(), Priority.ERROR, ex);
        }

    }

}
