/*
 * Builds a Z report as one tall PDF page of sold items, totals and payment options, then sends it
 * to the default printer. createPdf stores the date and product list in fields, picks the output
 * path, and has createTable2 assemble one COLS-wide table from the cell helpers. The fields must
 * be set before createTable2 runs, because headerCell and the item loop read them. Once the
 * document is closed, the file goes to print, which wraps printICEPdf so that a printing failure
 * is logged rather than thrown. Shop title, address, footer, totals, payments and copy count come
 * from MyPreferences.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

public class ProductSummaryReceipt {

    /**
     * The same file name is reused on every run, so each report overwrites the previous one in the
     * chosen folder.
     */
    static final String RECEIPT = "summary.pdf";
    /**
     * Width of the main grid; the column spans in each row must add up to 4, e.g. item name 2 +
     * qty 1 + amount 1.
     */
    static final int COLS = 4;
    static final int SIZE = 24;
    static final int SIZE_HEADER = 36;
    /**
     * Set by createPdf and read later while the table is built, so they hold the values from the
     * most recent call.
     */
    private String summaryDate, attributeTitle;
    private ObservableList<SummaryProduct> Products;

    static Logging log = new Logging();

    /**
     * Writes the PDF and then prints it; it throws only for file or document errors, because print
     * logs printing errors itself. products must not be null, since the item loop iterates over
     * it.
     */
    public void createPdf(String summaryDate, ObservableList<SummaryProduct> products) throws IOException, DocumentException {

        this.summaryDate = summaryDate;
        this.Products = products;

        attributeTitle = "Item Description";

        String filename = RECEIPT;
        // Fallback location in the working directory, used only if the report folder does not
        // exist after mkdirs.
        String location = System.getProperty("user.dir") + File.separator + filename;
        String home = System.getProperty("user.home");
        String dir = "Z-Report";
        String path = home + File.separator + "R-POS" + File.separator + dir;
        // mkdirs returns false when the folder already exists, so existence is checked separately
        // instead of relying on its result.
        new File(path).mkdirs();
        if (new File(path).exists()) {
            location = path + File.separator + filename;
        }

        //Step 1
        Document document = new Document();
        // At 590 by 2500 points the page is very tall, so a long item list can stay on one page
        // instead of splitting.
        Rectangle pageSize = new Rectangle(590, 2500);
        document.setMargins(0.1f, 0.1f, 0.1f, 0.1f);
        document.setPageSize(pageSize);

        //Step 2
        PdfWriter.getInstance(document, new FileOutputStream(location));
        //Step 3
        document.open();

        //Step 4      
        PdfPTable table = createTable2();
        // iText accepts content only between open() and close().
        document.add(table);

        //Step 5: Close the document
        document.close();

        // Printing runs after close(), so the file on disk is complete when it is read back.
        print(location);
    }

    /**
     * Rows are built top to bottom: title and address, report name, date and time, column
     * headings, one row per product, a rule, totals and payments, another rule, the stored footer
     * and a fixed credit line. A cell spanning COLS fills a whole row.
     */
    private PdfPTable createTable2() throws DocumentException {

        PdfPTable table = new PdfPTable(COLS);
        table.setWidthPercentage(92);
        table.setPaddingTop(15f);

        table.addCell(address());
        PdfPCell cell = titleCell("Z Report");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(3f);
        cell.setColspan(COLS);
        table.addCell(cell);

        cell = headerCell();
        cell.setPaddingBottom(3f);
        table.addCell(cell);

        // The underline has one '=' per title character, e.g. "Item Description" (16 characters)
        // gets 16 '='.
        cell = titleCell(attributeTitle + "\n" + String.join("", Collections.nCopies(attributeTitle.length(), "=")));
        // Spans 2 of the 4 columns so the heading lines up with the item name cells below.
        cell.setColspan(COLS - 2);
        table.addCell(cell);
        cell = titleCell("Qty" + "\n" + "===");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        table.addCell(titleCell("Amount" + "\n" + "======="));

        // Each product adds three cells spanning 2+1+1 columns, so every item fills exactly one
        // row; an empty list simply leaves no item rows.
        Products.stream().forEach(item -> {     
            table.addCell(normalCell_Name(item.getName()));
            table.addCell(normalCell_C(item.getQuantity() + ""));
            // getTotalFlat already yields a string, which is printed as is, right-aligned.
            table.addCell(normalCell_R(item.getTotalFlat()));

        });

        cell = normalCell("________________________________________");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);

        // summary() returns a nested table inside a single full-width cell, so its two columns are
        // independent of the four-column grid.
        table.addCell(summary());
        cell = normalCell("________________________________________");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);
        
        cell = normalCell(MyPreferences.getInstance().getFooter());
        cell.setPaddingTop(10f);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(COLS);
        table.addCell(cell);       
        
        cell = normalFooterCell("Classic POS by Acme Systems - 0700000000");
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPaddingTop(10f);
        cell.setColspan(COLS);
        table.addCell(cell);       

        return table;
    }

    private PdfPCell normalFooterCell(String text) {
        // Italic and 5 points smaller than body text, so the credit line stands apart.
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE - 5, Font.ITALIC, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    private PdfPCell normalCell_Name(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE, BaseColor.BLACK);
        Phrase phrase = new Phrase(text, titleFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        // Same two-column span as the heading, which keeps names aligned under it.
        cell.setColspan(COLS - 2);
        return cell;
    }
    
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

    private PdfPCell normalCellBold(String text) {
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD , SIZE - 4, BaseColor.BLACK);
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
        // Right padding keeps right-aligned amounts off the table edge.
        cell.setPaddingRight(5f);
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
     * Title and address are each cut at their last '#', which drops that character and everything
     * after it; e.g. "Main Street#2" prints as "Main Street", and text without '#' is kept whole.
     * The title is drawn larger, on its own line above the address.
     */
    private PdfPCell address() {
        String add = new MyPreferences().getAddress();
        String ttl = new MyPreferences().getTitle();
        String address = add.contains("#") ? add.substring(0, add.lastIndexOf("#")) : add;
        String tittle = ttl.contains("#") ? ttl.substring(0, ttl.lastIndexOf("#")) : ttl;

        //font
        Font font = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE + 6, BaseColor.BLACK);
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
     * Nested two-column table: the date comes from the caller, while the time is taken at the
     * moment the table is built.
     */
    private PdfPCell headerCell() throws DocumentException {

        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);

        table.addCell(normalCell("Report Date:"));
        table.addCell(normalCell(summaryDate));

        table.addCell(normalCell("Report Time:"));
        // 12-hour clock with an AM/PM marker, e.g. 14:05 gives "02:05 PM".
        String timeStamp = new SimpleDateFormat("hh:mm aa").format(Calendar.getInstance().getTime());
        table.addCell(normalCell(timeStamp));

        PdfPCell cell = new PdfPCell(table);
        cell.setColspan(COLS);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Lays out right-aligned label/value pairs; the payment section appears only when
     * MyPreferences holds at least one payment.
     */
    private PdfPCell summary() {

        PdfPTable table = new PdfPTable(2);

        table.setWidthPercentage(100);

        table.addCell(normalCell_R("Total Sales:"));
        table.addCell(normalCell_R(MyPreferences.getInstance().getTotalSales()));
              
        if( MyPreferences.getPayments().size()>0) {
            // An empty left cell pushes the bold heading into the value column.
            table.addCell(normalCell_R(""));
            PdfPCell cell = normalCellBold("PAYMENT OPTIONS");
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);
            // Each payment adds a "name:" cell and a value cell, giving one row per payment.
            MyPreferences.getPayments().stream().forEach(item -> {
                table.addCell(normalCell_R(item.getName()+":"));
                table.addCell(normalCell_R(item.getValue()));
            });
        } 

        PdfPCell cell = new PdfPCell(table);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(COLS);

        return cell;
    }

    /**
     * Catches every exception, so printing problems never reach createPdf's caller.
     */
    private void print(String fileName) {
        try {
            printICEPdf(fileName);
        } catch (Exception ex) {
            log.error( "error printing", ex);
        }
    }   
    
    /**
     * Loads the saved PDF with ICEpdf and prints it on the system default print service.
     */
    public static void printICEPdf(String id_folio) {
        try {
            String file = id_folio;
            //create a new pdf document
            org.icepdf.core.pobjects.Document pdf = new org.icepdf.core.pobjects.Document() {
            };
            //set the file location
            pdf.setFile(file);
            //create a controller for the pdf file
            SwingController sc = new SwingController();
            DocumentViewController vc = new DocumentViewControllerImpl(sc);
            vc.setDocument(pdf);
            //print helper
            PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f, MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);
            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
            // Prints page 0 only, with the copy count from getReceipts() and
            // shrink-to-printable-area enabled.
            printHelper.setupPrintService(defaultService, 0, 0, new MyPreferences().getReceipts(), true);
            printHelper.print();
            // The view controller and document are released after printing.
            vc.dispose();
            pdf.dispose();
        } catch (PrintException ex) {
            log.error( "error printing receipt in printICEPdf", ex);
        } catch (PDFException ex) {
            log.error( "error printing receipt in printICEPdf", ex);
        } catch (PDFSecurityException ex) {
            log.error( "error printing receipt in printICEPdf", ex);
        } catch (IOException ex) {
            log.error( "error printing receipt in printICEPdf", ex);
        }
    }

}
