/*
 * Builds a PDF of sales for one date, grouped under a single attribute heading, and sends it to
 * the default printer. createPdf stores the date, the product list and a capitalised heading in
 * fields, and createTable2 reads them to lay out one four-column table: shop title and address, a
 * date row, the heading underlined to its own length, then one row per summary product. The file
 * goes under the user's home folder, or the working directory as a fallback, and is passed to
 * printICEPdf only after it is closed; printing errors are logged, not thrown.
 */
package HELPERS;

import MODELS.SummaryProduct;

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
import java.util.Collections;

import javafx.collections.ObservableList;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.PrintHelper;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

public class SummaryReceipt {

    /**
     * Fixed file name, so each run replaces the previous summary in the folder.
     */
    static final String RECEIPT = "summary.pdf";
    static final int COLS = 4;
    static final int SIZE = 24;
    static final int SIZE_HEADER = 36;
    private String summaryDate;
    private String attributeTitle;
    /**
     * Read once by createTable2 and streamed in list order; it must be non-null.
     */
    private ObservableList<SummaryProduct> Products;
    /**
     * Shared static logger, used by both the instance print path and the static printICEPdf.
     */
    static Logging log = new Logging();

    /**
     * attributeTitle must be non-null and non-empty because its first letter is upper-cased:
     * "drinks" becomes "Drinks", and "" makes substring(0, 1) throw.
     */
    public void createPdf(String summaryDate, ObservableList<SummaryProduct> products, String attributeTitle)
            throws IOException, DocumentException {
        this.summaryDate = summaryDate;
        this.Products = products;
        this.attributeTitle = attributeTitle.substring(0, 1).toUpperCase() + attributeTitle.substring(1);

        // get path where receipt to be placed
        String filename = RECEIPT;
        // Kept only if the home folder cannot be created.
        String location = System.getProperty("user.dir") + File.separator + filename;
        String home = System.getProperty("user.home");

        String path = home + File.separator + "R-POS" + File.separator + "Summary";

        // create a receipt directory
        new File(path).mkdirs();
        // check if receipt directory exists
        if (new File(path).exists()) {
            // mkdirs returns false also when the folder already exists, so existence is checked
            // instead.
            location = path + File.separator + filename;
        }

        // step 1
        Document document = new Document();
        // One 590 by 2500 point page keeps the summary on a single tall page.
        Rectangle one = new Rectangle(590, 2500);
        document.setMargins(0.1f, 0.1f, 0.1f, 0.1f);
        document.setPageSize(one);

        // step 2
        PdfWriter.getInstance(document, new FileOutputStream(location));

        // step 3
        document.open();

        PdfPTable table = createTable2();
        document.add(table);

        // step 5
        document.close();

        // Printing happens after close so the file is complete; failures are logged.
        print(location);
    }

    /**
     * Each row's colspans must add up to COLS, because iText moves to a new row after four
     * columns.
     */
    private PdfPTable createTable2() throws DocumentException {
        PdfPTable table = new PdfPTable(COLS);
        table.addCell(address());

        PdfPCell cell1 = titleCell("Sales By Attribute Summary");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setPadding(3);
        cell1.setColspan(COLS);
        table.addCell(cell1);

        cell1 = headerCell();
        cell1.setPaddingBottom(3);
        table.addCell(cell1);

        // The underline repeats "=" once per character of the heading: "Drinks" gets "======".
        cell1 = titleCell(attributeTitle + "\n" + String.join("", Collections.nCopies(attributeTitle.length(), "=")));
        cell1.setColspan(2);
        table.addCell(cell1);

        cell1 = titleCell("Qty\n===");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell1);

        cell1 = titleCell("Amount\n=======");
        table.addCell(cell1);

        // Each product fills one full row: the name spans two columns, then quantity and amount.
        // An empty list leaves only the headings and footer.
        Products.stream().forEach((item) -> {
            PdfPCell nameCell = normalCell_Name(item.getName());
            table.addCell(nameCell);

            // Concatenating with "" turns the quantity into text, whatever its type.
            PdfPCell qtyCell = normalCell_C(item.getQuantity() + "");
            table.addCell(qtyCell);

            // The amount is shown exactly as getTotalFlat returns it, with no number formatting
            // here.
            PdfPCell amtCell = normalCell(item.getTotalFlat());
            table.addCell(amtCell);
        });

        cell1 = summary();
        table.addCell(cell1);
        // The newlines put the rule and the credit line on separate lines inside one full-width
        // cell.
        cell1 = normalCell("\n___________________________________\n \n Ideal POS by Sample Vendor - 0700000000");
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setColspan(COLS);
        table.addCell(cell1);

        return table;
    }

    /**
     * Carries its own colspan of 2, so each product row needs just two more cells.
     */
    private PdfPCell normalCell_Name(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(2);
        return cell;
    }

    /**
     * Centred, so quantities sit under the centred "Qty" heading.
     */
    private PdfPCell normalCell_C(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        return cell;
    }

    private PdfPCell normalCell(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    private PdfPCell normalCell_R(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingRight(5);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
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
     * Everything after the last "#" is dropped: "Main St#2" becomes "Main St", and text without
     * "#" is kept whole.
     */
    private PdfPCell address() {
        String add = new MyPreferences().getAddress();
        String ttl = new MyPreferences().getTitle();
        String address = add.contains("#") ? add.substring(0, add.lastIndexOf("#")) : add;
        String tittle = ttl.contains("#") ? ttl.substring(0, ttl.lastIndexOf("#")) : ttl;

        Font font = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER - 6, BaseColor.BLACK);
        Font ttfont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE_HEADER, BaseColor.BLACK);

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
     * A nested two-column table holds the date label and the date passed to createPdf, spanning
     * all four outer columns.
     */
    private PdfPCell headerCell() throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.addCell(normalCell("Date:"));
        table.addCell(normalCell(summaryDate));

        PdfPCell cell2 = new PdfPCell(table);
        cell2.setColspan(COLS);
        cell2.setBorder(Rectangle.NO_BORDER);
        return cell2;
    }

    private PdfPCell summary() {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        PdfPCell cell6 = new PdfPCell(table);
        cell6.setBorder(Rectangle.NO_BORDER);
        cell6.setColspan(COLS);
        return cell6;
    }

    /**
     * Catches every Exception, including runtime failures from printICEPdf, so createPdf never
     * fails at the printing step.
     */
    private void print(String fileName) {
        try {
            printICEPdf(fileName);
        } catch (Exception ex) {
            log.error("error printing receipt", ex);
        }
    }

    /**
     * Loads the PDF into ICEpdf, attaches it to a Swing view so PrintHelper can render it, prints
     * on the default print service, then disposes the view before the document.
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

            // Legal media size and draft quality are requested for the print job.
            PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f, MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);

            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();

            printHelper.setupPrintService(defaultService, 0, 0, new MyPreferences().getReceipts(), true);
            printHelper.print();
            vc.dispose();
            pdf.dispose();

        } catch (PrintException ex) {
            log.error("error printing receipt in printICEPdf", ex);
        } catch (PDFException ex) {
            log.error("error printing receipt in printICEPdf", ex);
        } catch (PDFSecurityException ex) {
            log.error("error printing receipt in printICEPdf", ex);
        } catch (IOException ex) {
            log.error("error printing receipt in printICEPdf", ex);
        }

    }
}
