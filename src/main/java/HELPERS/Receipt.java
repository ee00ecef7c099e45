/*
 * Builds a receipt or bill for one order as a single-page PDF and sends it straight to the default
 * printer. createPdf stores the order in a field, picks an output path, and asks createTable2 for
 * one four-column table, which it adds to the page. createTable2 fills the table from the header,
 * item, summary and footer helpers, each of which reads that stored order, so createPdf must run
 * before any of them. Once the document is closed, print hands the file to ICEpdf, and printing
 * errors are logged rather than thrown.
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

public class Receipt {

	final static String RECEIPT = "receipt.pdf";
	/**
	 * Width of the main grid: each item row uses two columns for the description and one each for
	 * price and amount, and full-width rows span all COLS.
	 */
	final static int COLS = 4;
	final static int SIZE = 24;
	/**
	 * Point size for the shop title; the address below it uses SIZE + 6 (30) and item text uses
	 * SIZE.
	 */
	final static int SIZE_HEADER = 36;

	/**
	 * Set by createPdf and read by every cell helper, so the helpers must only run after it has
	 * been assigned.
	 */
	private Order order;
	// show border at the bottom of each line
	private boolean showItemBorderBottom = false;

	public void createPdf(Order trans, boolean isBill) throws IOException, DocumentException {

		order = trans;
		String filename = RECEIPT;
		// Falls back to the working directory; it is replaced below only if the folder under the
		// user's home exists after mkdirs.
		String location = System.getProperty("user.dir") + File.separator + filename;
		String home = System.getProperty("user.home");
		String path = home + File.separator + "R-POS" + File.separator + "Receipt";

		// When this preference parses as true, a CaptainReceipt is built for the same order first,
		// with its flag always false.
		if (Boolean.parseBoolean(MyPreferences.getInstance().getAddToCaptainOrder())) {
			new CaptainReceipt().createPdf(trans, false);
		}
		new File(path).mkdirs();
		if (new File(path).exists()) {
			location = path + File.separator + filename;
		}

		Document document = new Document();
		// The page size is fixed in PDF points, so the item list must fit on this one tall page.
		Rectangle pageSize = new Rectangle(590, 2500);
		document.setMargins(0.1f, 0.1f, 0.1f, 0.1f);
		document.setPageSize(pageSize);

		// The writer must be attached before open; it overwrites any earlier receipt at the same
		// location.
		PdfWriter.getInstance(document, new FileOutputStream(location));
		document.open();
		PdfPTable table;

		table = createTable2(isBill);
		document.add(table);

		// Closing flushes the file to disk, which must happen before print reads it back.
		document.close();
		print(location);

	}

	private PdfPTable createTable2(boolean isBill) throws DocumentException {
		PdfPTable table = new PdfPTable(COLS);
		table.setWidthPercentage(92f);
		table.setPaddingTop(15f);

		table.addCell(address("ADDRESS Captain"));

		PdfPCell cell = titleCell("Receipt");

		// Only the title text changes between a bill and a receipt; the rest of the layout is the
		// same.
		if (isBill) {
			cell = titleCell("Bill");
		}

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPadding(3);

		cell.setColspan(COLS);
		table.addCell(cell);

		cell = headerCell();
		cell.setPaddingBottom(3f);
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

		// Separator lines are drawn only when there is more than one product, and never under the
		// last one, so a single-item order gets no divider.
		showItemBorderBottom = order.getProducts().size() > 1;
		order.getProducts().stream().forEach((item)
				-> {
			// Quantity, an optional cold marker and the name are cut to the preferred width by
			// StringUtils.abbreviate; with a width of 10, "2 (cold) Lemonade" becomes "2
			// (cold...". A width below 4 makes abbreviate throw.
			String itemName = StringUtils.abbreviate(item.getQuantity() + (item.isCold() ? " (cold) " : " ") + item.getName(), new MyPreferences().getCharacters());
			PdfPCell itemCell1 = normalCell(itemName);
			itemCell1.setColspan(2);
			itemCell1.setNoWrap(false);

			// The last item is found by reference, so a row gets a light grey bottom border unless
			// it is that exact object; with three items, only the first two rows get one.
			if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
				itemCell1.setBorderWidthBottom(1.0f);
				itemCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
			}
			itemCell1.setPaddingBottom(10f);
			itemCell1.setPaddingTop(10f);
			table.addCell(itemCell1);

			// Formats with grouping and two decimals in the default locale, e.g. 1234.5 gives
			// "1,234.50".
			PdfPCell priceCell1 = normalCell(String.format("%,.2f", item.getPrice()));
			priceCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);

			if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
				priceCell1.setBorderWidthBottom(1.0f);
				priceCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
			}
			priceCell1.setPaddingBottom(10f);
			priceCell1.setPaddingTop(10f);
			table.addCell(priceCell1);

			PdfPCell amtCell1 = normalCell(String.format("%,.2f", item.getTotalFlat()));
			amtCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);

			if (showItemBorderBottom && order.getProducts().get(order.getProducts().size() - 1) != item) {
				amtCell1.setBorderWidthBottom(1.0f);
				amtCell1.setBorderColorBottom(BaseColor.LIGHT_GRAY);
			}
			amtCell1.setPaddingBottom(10f);
			amtCell1.setPaddingTop(10f);
			table.addCell(amtCell1);
		});

//        summary footer
		cell = normalCell("________________________________________");
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setColspan(COLS);
		table.addCell(cell);

		cell = summary();
		cell.setPaddingTop(10f);
		table.addCell(cell);

		cell = normalCell("________________________________________");
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setColspan(COLS);
		table.addCell(cell);

		// The footer text comes from preferences and is centred across all four columns.
		cell = normalCell(MyPreferences.getInstance().getFooter());
		cell.setPaddingTop(10f);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setColspan(COLS);
		table.addCell(cell);

		cell = normalFooterCell("\n Classic POS by Sample Software Co - 0000000000");
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPaddingTop(10f);
		cell.setColspan(COLS);
		table.addCell(cell);

		return table;
	}

	/**
	 * Same as normalCell, but the text is centred.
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

	/**
	 * Right-aligned with 5 points of right padding, so the summary figures sit in line with each
	 * other.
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

	private PdfPCell normalFooterCell(String text) {
		// Italic and five points smaller than the body text (19 points).
		Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, SIZE - 5, Font.ITALIC, BaseColor.BLACK);
		Phrase phrase = new Phrase(text, titleFont);
		PdfPCell cell = new PdfPCell(phrase);
		cell.setBorder(Rectangle.NO_BORDER);
		return cell;
	}

	private PdfPCell titleCell(String receiptTitle) {
		Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, SIZE, BaseColor.BLACK);
		Phrase phrase = new Phrase(receiptTitle, titleFont);
		PdfPCell cell = new PdfPCell(phrase);
		cell.setBorder(Rectangle.NO_BORDER);
		return cell;
	}

	/**
	 * The title and address both come from preferences, not from the argument. Each is cut before
	 * its last '#', so "12 Main St#B" prints as "12 Main St", and a value without '#' is kept
	 * whole.
	 */
	private PdfPCell address(String address1) {
		String add = new MyPreferences().getAddress();
		String ttl = new MyPreferences().getTitle();
		String address = add.contains("#") ? add.substring(0, add.lastIndexOf("#")) : add;
		String tittle = ttl.contains("#") ? ttl.substring(0, ttl.lastIndexOf("#")) : ttl;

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
	 * A nested two-column table of label and value pairs is wrapped in one borderless cell that
	 * spans the whole outer row.
	 */
	private PdfPCell headerCell() throws DocumentException {
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100f);

		table.addCell(normalCell("Order#:"));
		table.addCell(normalCell(order.getId()));
		table.addCell(normalCell("Date:"));
		table.addCell(normalCell(order.getTime()));
		table.addCell(normalCell("Counter:"));
		table.addCell(normalCell(MyPreferences.getInstance().getPoint().getName()));
		// The location row is added only for a table whose id is not "takeaway", or for a room;
		// when both objects are set, the table wins.
		if ((order.getTableObject() != null && !order.getTableObject().getId().equals("takeaway")) || (order.getRoomObject() != null)) {
			String orderPointLabel = order.getTableObject() != null ? "Table: " : order.getRoomObject() != null ? "Room: " : "TakeAway: ";
			String orderPoint = order.getTableObject() != null ? order.getTableObject().getName() : order.getRoomObject() != null ? order.getRoomObject().getName() : "TakeAway";
			table.addCell(normalCell(orderPointLabel));
			table.addCell(normalCell(orderPoint));
		}
		table.addCell(normalCell("Served By:"));
		table.addCell(normalCell(order.getWaiter()));
		PdfPCell headerWrapper = new PdfPCell(table);
		headerWrapper.setColspan(COLS);
		headerWrapper.setBorder(Rectangle.NO_BORDER);

		return headerWrapper;
	}

	/**
	 * Grand total, cash tendered and change are laid out as right-aligned label and value pairs in
	 * a nested table spanning all columns.
	 */
	private PdfPCell summary() {

		PdfPTable table = new PdfPTable(2);

		table.addCell(normalCell_R("Grand Total:"));
		table.addCell(normalCell_R(String.format("%,.2f", order.getTotal())));

		table.addCell(normalCell_R("Cash Tendered:"));
		table.addCell(normalCell_R(String.format("%,.2f", order.getPaid())));

		table.addCell(normalCell_R("Change cash:"));
		table.addCell(normalCell_R(String.format("%,.2f", order.getChange())));

		PdfPCell summaryWrapper = new PdfPCell(table);
		summaryWrapper.setBorder(Rectangle.NO_BORDER);
		summaryWrapper.setColspan(COLS);

		return summaryWrapper;
	}

	/**
	 * Catches every exception from printing and logs it to both java.util.logging and POSLOGGER,
	 * so a printer failure never reaches the caller of createPdf.
	 */
	private void print(String fileName) {
		try {
			printICEPdf(fileName);

		} catch (Exception ex) {
			Logger.getLogger(Receipt.class.getName()).log(Level.SEVERE, null, ex);
			POSLOGGER.getInstance().log(Receipt.class, ex.getMessage(), Priority.ERROR, ex);
		}
	}

	public static void printICEPdf(String id_folio) {
		try {

			String file = id_folio;
			// An empty anonymous subclass is used only to create the ICEpdf document before it
			// loads the file.
			org.icepdf.core.pobjects.Document pdf = new org.icepdf.core.pobjects.Document(){};
			pdf.setFile(file);

			SwingController sc = new SwingController();
			DocumentViewController vc = new DocumentViewControllerImpl(sc);
			vc.setDocument(pdf);

			// Rotation 0, legal paper size and draft quality; the view container gives the helper
			// a component to print from.
			PrintHelper printHelper = new PrintHelper(vc.getViewContainer(), pdf.getPageTree(), 0f, MediaSizeName.NA_LEGAL, PrintQuality.DRAFT);

			// print silently on the default printer, number of copies from preferences
			PrintService defaultService
					= PrintServiceLookup.lookupDefaultPrintService();
			// Page range 0 to 0 prints only the first page, and the final true shrinks it to fit
			// the paper.
			printHelper.setupPrintService(defaultService, 0, 0, new MyPreferences().getReceipts(), true);
			printHelper.print();
			// The viewer and the document are disposed only after a successful print; on a caught
			// exception they are left as they are.
			vc.dispose();
			pdf.dispose();

		} catch (PrintException ex) {
			// Each checked failure is logged with its message and stack trace and then swallowed.
			POSLOGGER.getInstance().log(Receipt.class, ex.getMessage(), Priority.ERROR, ex);
		} catch (PDFException ex) {
			POSLOGGER.getInstance().log(Receipt.class, ex.getMessage(), Priority.ERROR, ex);
		} catch (PDFSecurityException ex) {
			POSLOGGER.getInstance().log(Receipt.class, ex.getMessage(), Priority.ERROR, ex);
		} catch (IOException ex) {
			POSLOGGER.getInstance().log(Receipt.class, ex.getMessage(), Priority.ERROR, ex);
		}
	}
}
