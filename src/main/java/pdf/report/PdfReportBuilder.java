/*
 * Builds PDF reports for a repair record with iText and opens them in an external viewer. generate
 * picks one of two builders by type: a two-column description/results table, or a six-column
 * priced parts table with per-detail subtotals and a grand total. Each builder registers a
 * page-event helper that draws a logo header, and sometimes a footer, straight onto every page as
 * it ends; the document's large top margin leaves room for that header. Output goes to
 * directory/reports under fileName, or "report.pdf" when fileName is null, and openReport later
 * reads that same path, so type, directory and fileName must stay unchanged between the two calls.
 */
package pdf.report;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.AssetRecord;
import app.asset.AssetStatus;
import app.asset.AttachmentDao;
import app.asset.CommonHelper;
import app.asset.ItemKinds;
import app.asset.JobRecord;
import app.asset.PartRecord;
import app.asset.Placement;
import app.asset.RepairDetail;
import app.asset.RepairRecord;
import app.asset.RequestPart;
import app.asset.ToolRepository;
import app.asset.Translator;
import app.asset.TrsnStore;
import app.asset.UserRecord;
import app.asset.WorkerRepository;
import app.db.option.SimpleCallback;

import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.BadElementException;
import com.lowagie.text.pdf.ColumnText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds settings shared by generate and openReport: directory and fileName set the output path,
 * type selects the builder, and logoData or logo supplies the header image, with logoData used
 * whenever it is non-null.
 */
public class PdfReportBuilder {
    private static final String REPORT_TAG = "PDFReport";
    /**
     * Computed once when the class loads, so the application context must already exist by then;
     * FileProvider.getUriForFile throws IllegalArgumentException unless this authority matches a
     * provider declared for the app.
     */
    private static final String AUTHORITY = PDroidApp.getAppContext().getPackageName() + ".provider";

    /**
     * Reports are written to and read from its "reports" subfolder, so changing it between
     * generate and openReport points at a different file.
     */
    public String directory = PDroidApp.dataDirectory;
    /**
     * Must be set before generate, because a switch on a null enum throws NullPointerException;
     * only REPAIR_DETAIL and SITE_INSPECTION produce a file.
     */
    public ReportType type = null;
    public Drawable logo = null;
    public Activity activity;
    /**
     * When non-null, these bytes go straight to the header helper and logo is ignored.
     */
    public byte[] logoData;
    /**
     * Null means the default name "report.pdf", both when writing and in openReport.
     */
    private String fileName;

    public enum ReportType {
        REPAIR,
        REPAIR_DETAIL,
        ASSET,
        ASSET_LIST,
        SITE_INSPECTION
    }

    /**
     * Page event for the site inspection report: on each page end it draws a boxed header table at
     * the top and a disclaimer plus page-number footer at the bottom, relying on the document's
     * 225pt top and 80pt bottom margins to keep the body table clear of both.
     */
    public static class SiHeaderFooter extends PdfPageEventHelper {

        private RepairRecord report;

        private Drawable logo;
        private byte[] logoBytes;

        /**
         * Converts the drawable to PNG bytes once here, so every page reuses the same bytes
         * instead of re-encoding the bitmap for each page.
         */
        public SiHeaderFooter( RepairRecord report, Drawable logo ) {
            this.report = report;
            this.logo = logo;
            this.logoBytes = getLogoBytes();
        }

        /**
         * Bytes are stored as given; if Image.getInstance cannot read them, onEndPage logs the
         * IOException and that page gets no header or footer.
         */
        public SiHeaderFooter( RepairRecord report, byte[] logo ) {
            this.report = report;
            this.logoBytes = logo;
        }

        @Override
        public void onEndPage( PdfWriter wtr, Document doc ) {
            // The "art" box is set by generateSiteInspection to Rectangle(36, 54, 559, 788); only
            // its left and bottom edges are used here, to anchor the footer.
            Rectangle rect = wtr.getBoxSize( "art" );
            Font fontb = new Font( Font.HELVETICA, 12f, 1);
            Translator translator = new Translator();
            String fsAuthStr;
            Placement fsAuth = PDroidApp.getSessionManager().findByScreenAndField( "All", "CanEditWO" );
            if ( fsAuth.getCategory().equalsIgnoreCase( "" ) ) fsAuthStr = "";
            else fsAuthStr = fsAuth.getCategory() + ":";
            // Column widths 82+182+82+182 add up to the 528pt total width; a locked total width is
            // needed for writeSelectedRows to place the table at absolute coordinates.
            PdfPTable headTable = new PdfPTable( 4 );
            try {
                headTable.setWidths(new int[]{82, 182, 82, 182});
                headTable.setTotalWidth(528f);
                headTable.setLockedWidth(true);
                Image headImg;
                headImg = Image.getInstance( logoBytes );

                headImg.setBorder( 0 );

                // The true argument scales the logo to fit the cell, so a wide image shrinks to
                // the 528pt span of the four merged columns.
                PdfPCell hCell1 = new PdfPCell( headImg, true );
                // In iText alignment codes, 1 centres horizontally and 5 centres vertically; 0 is
                // left, 2 right and 4 top.
                hCell1.setHorizontalAlignment( 1  );
                hCell1.setVerticalAlignment( 5 );
                hCell1.setColspan( 4 );
                hCell1.setBorder( 0 );

                headTable.addCell( hCell1 );

                // Every label follows this pattern: the translated text, or the built-in English
                // wording when the translation comes back empty.
                PdfPCell hCell2 = new PdfPCell( new Phrase( translator.translate( "00279" ).equalsIgnoreCase( "" )?"Product Recommendation Report":translator.translate("00279"), fontb ) );
                hCell2.setHorizontalAlignment( 1 );
                hCell2.setVerticalAlignment( 5 );
                hCell2.setColspan( 4 );
                hCell2.setPadding( 8f );
                hCell2.setBorder( 0 );

                headTable.addCell( hCell2 );

                AssetRecord asset = report.getAssetRecord();
                JobRecord job = new JobRecord(asset.getJob());
                UserRecord user = new UserRecord(report.getEmployee());

                // Border arguments are iText side masks (1 top, 2 bottom, 4 left, 8 right), so
                // this first row with 5, 1, 1, 9 draws the box's top edge plus its upper-left and
                // upper-right corners.
                headTable.addCell(createField((translator.translate("00059").equalsIgnoreCase("")?"Customer":translator.translate("00059")) + (translator.translate("00126").equalsIgnoreCase("")?" Name:":" "+translator.translate("00126") + ":"), 0, 5, 5, true));
                headTable.addCell(createField(job.getJobName(), 0, 5, 1, false));

                // The label is right-aligned (2) so it sits against the value to its right.
                headTable.addCell(createField((translator.translate("00208").equalsIgnoreCase("")?"Inspection":translator.translate("00208")) + (translator.translate("00173").equalsIgnoreCase("")?" Report:":" "+translator.translate("00173") + ":"), 2, 5, 1, true));
                headTable.addCell(createField(report.getWorkOrder(), 0, 5, 9, false));

                // This row uses only the outer side borders 4 and 8, so the box continues down
                // without inner lines.
                headTable.addCell(createField((translator.translate("00057").equalsIgnoreCase("")?"Location":translator.translate("00057")) + (translator.translate("00126").equalsIgnoreCase("")?" Name:":" "+translator.translate("00126") + ":"), 0, 5, 4, true));
                headTable.addCell(createField(asset.getUserAccount().getName(), 0, 5, 0, false));

                headTable.addCell(createField((translator.translate("00255").equalsIgnoreCase("")?"Review":translator.translate("00255")) + (translator.translate("00142").equalsIgnoreCase("")?" Date:":" "+translator.translate("00142") + ":"), 2, 5, 0, true));
                headTable.addCell(createField(report.getSdate(), 0, 5, 8, false));

                // Nested table of 82+182 = 264pt, matching the first two outer columns; with
                // colspan 2 it fills the left half of the next row beside the address cells.
                PdfPTable fieldTable = new PdfPTable( 2 );
                fieldTable.setWidths( new int[] { 82, 182 } );
                fieldTable.setTotalWidth( 264f );
                fieldTable.setLockedWidth(true);

                fieldTable.addCell(createField((translator.translate("00183").equalsIgnoreCase("")?"Inspector:":translator.translate("00183") +":"), 0, 5, 0, true));
                fieldTable.addCell(createField(user.getUserName(), 0, 5, 0, false));

                fieldTable.addCell(createField((translator.translate("00229").equalsIgnoreCase("")?"Contact:":translator.translate("00229") +":"), 0, 5, 0, true));
                fieldTable.addCell(createField(asset.getUserAccount().getContact(), 0, 5, 0, false));

                // The stamp is the app's date pattern plus 24-hour time; with a pattern of
                // "MM/dd/yyyy" it would read like "03/14/2024 09:05:00".
                DateFormat dateFormat = new SimpleDateFormat(CommonHelper.getDateFormatPattern() + " HH:mm:ss");
                java.util.Date date = new java.util.Date();

                fieldTable.addCell(createField((translator.translate("00209").equalsIgnoreCase("")?"Printed On:":translator.translate("00209") + ":"), 0, 5, 0, true));
                fieldTable.addCell(createField(dateFormat.format(date), 0, 5, 2, false));

                PdfPCell fCell = new PdfPCell( fieldTable );
                fCell.setColspan( 2 );
                // Border 6 is bottom plus left, closing the lower-left corner of the box.
                fCell.setBorder( 6 );
                headTable.addCell( fCell );

                // Label and value are top-aligned (4) because the address spans three lines; the
                // value's border 10 is bottom plus right, closing the lower-right corner.
                headTable.addCell(createField((translator.translate("00127").equalsIgnoreCase("")?"Address:":translator.translate("00127") + ":"), 2, 4, 2, true));
                // Three lines: street address, then "city, state", then postal code.
                headTable.addCell(createField(asset.getUserAccount().getAddress() + '\n' + asset.getUserAccount().getCity() + ", " + asset.getUserAccount().getState() + '\n' + asset.getUserAccount().getPostal(), 0, 4, 10, false));

                // Rows 0 to -1 means all rows; (34, 803) is the table's top-left corner, so the
                // header grows downward into the space kept free by the 225pt top margin.
                headTable.writeSelectedRows(0, -1, 34, 803, wtr.getDirectContent());

                // One full-width column holds the disclaimer block and, below it, the page-number
                // line.
                PdfPTable footTable = new PdfPTable( 1 );
                footTable.setTotalWidth( 528f );

                // Only the block title goes through the translator; the disclaimer body is fixed
                // English text, and border 15 (1+2+4+8) draws all four sides.
                footTable.addCell(createBlock((translator.translate("00256").equalsIgnoreCase("")?"Disclaimer":translator.translate("00256")), "This is a budgetary quote and not an offer to sell.  Please contact your authorized Brightfield Gear distributor for pricing and ordering.  Prices stated herein are not binding and are subject to change without notice.\n\n", 0, 4, 15, false));
                // With footerBlock true the empty title is dropped and only "Page n" is shown,
                // centred (1) in 8pt, without a border.
                footTable.addCell(createBlock("", String.format((translator.translate("00207").equalsIgnoreCase("")?"Page":translator.translate("00207")) + " %d", wtr.getPageNumber() ), 1, 4, 0, true));

                // The y value is the footer's top edge, so it starts 25pt above the art box bottom
                // and extends downward into the bottom margin.
                footTable.writeSelectedRows(0, -1, rect.getLeft(), rect.getBottom() + 25, wtr.getDirectContent());
            } catch (DocumentException ex) {
            } catch (MalformedURLException ex) {
                // The page keeps its body content; only this page's header and footer are lost.
                Log.e("PDFCreator", "MalformedURL (SIHeaderFooter):" + ex.getMessage());
            } catch (IOException ex) {
                Log.e("PDFCreator", "IOException (SIHeaderFooter):" + ex.getMessage());
            }
        }

        /**
         * Decodes the logo drawable to a bitmap and re-encodes it as PNG. A null logo makes
         * getBitmap throw NullPointerException, which is caught to fall back to the bundled report
         * logo; a non-null logo is expected to be a BitmapDrawable.
         */
        private byte[] getLogoBytes() {
            Bitmap bitmap;
            try {
                bitmap = ((BitmapDrawable) logo).getBitmap();
            } catch (NullPointerException nullPointerException) {
                bitmap = ((BitmapDrawable) ContextCompat.getDrawable(
                        PDroidApp.getAppContext(), R.drawable.pervidireportlogo
                )).
                        getBitmap();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress( Bitmap.CompressFormat.PNG , 100, baos);
            byte[] imageInByte = baos.toByteArray();
            return imageInByte;
        }

        /**
         * Builds a 9pt Helvetica text cell, bold (style 1) when bold is set, with 2pt padding;
         * align, verticalAlign and border go straight to the cell, so callers pass iText codes and
         * side masks.
         */
        private PdfPCell createField( String content, int align, int verticalAlign, int border, boolean bold ) {
            Font font;
            if ( bold ) font = new Font( Font.HELVETICA, 9f, 1);
            else font = new Font( Font.HELVETICA, 9f);

            PdfPCell cell = new PdfPCell( new Phrase( content, font ) );
            cell.setPadding( 2f );
            cell.setHorizontalAlignment( align );
            cell.setVerticalAlignment( verticalAlign );
            cell.setBorder( border );
            return cell;
        }

        /**
         * Despite its name, bottomPadding is passed to setVerticalAlignment. footerBlock chooses
         * between a single 8pt phrase and a titled paragraph with a bold 8pt title over 7pt
         * content.
         */
        private PdfPCell createBlock( String title, String content, int align, int bottomPadding, int border, boolean footerBlock ) {
            Font titleFont = new Font( Font.HELVETICA, 8, 1);
            Font contentFont = new Font( Font.HELVETICA, 7);
            Font font1 = new Font(Font.HELVETICA, 8);

            PdfPCell cell;

            if ( footerBlock ) cell = new PdfPCell( new Phrase( content, font1 ) );
            else {
                Paragraph para = new Paragraph();
                // A 20pt leading puts clear space between the title line and the content lines.
                para.setLeading( 20f );

                para.add( new Phrase( title, titleFont ) );
                para.add( new Phrase( "\n" ) );
                para.add( new Phrase( content, contentFont ) );

                cell = new PdfPCell( para );
            }
            cell.setPadding( 5 );
            cell.setHorizontalAlignment( align );
            cell.setVerticalAlignment( bottomPadding );
            cell.setBorder( border );
            return cell;
        }
    }

    /**
     * Page event for the repair detail report: on each page end it draws a boxed header with tag,
     * work order, dates, inspector fields, location and description, then prints the page number
     * and "Printed On" stamp just below the art box. The document's 255pt top margin leaves room
     * for this taller header.
     */
    public static class RdHeaderFooter extends PdfPageEventHelper {

        private RepairRecord report;

        private Drawable logo;
        private byte[] logoBytes;

        /**
         * As in SiHeaderFooter, the drawable is turned into PNG bytes once, here, for reuse on
         * every page.
         */
        public RdHeaderFooter( RepairRecord report, Drawable logo ) {
            this.report = report;
            this.logo = logo;
            this.logoBytes = getLogoBytes();
        }

        public RdHeaderFooter( RepairRecord report, byte[] logo ) {
            this.report = report;
            this.logoBytes = logo;
        }

        @Override
        public void onEndPage( PdfWriter wtr, Document doc ) {
            Rectangle rect = wtr.getBoxSize( "art" );
            Font fontb = new Font( Font.HELVETICA, 12f, 1);
            Translator translator = new Translator();
            String fsAuthStr;
            Placement fsAuth = PDroidApp.getSessionManager().findByScreenAndField( "All", "CanEditWO" );
            // With an empty category the label falls back to "Inspection:".
            if ( fsAuth.getCategory().equalsIgnoreCase( "" ) ) fsAuthStr = "Inspection:";
            else fsAuthStr = fsAuth.getCategory() + ":";
            PdfPTable headTable = new PdfPTable( 4 );
            try {
                headTable.setWidths(new int[]{82, 182, 82, 182});
                headTable.setTotalWidth(528f);
                headTable.setLockedWidth(true);
                Image headImg;
                headImg = Image.getInstance( logoBytes );

                headImg.setBorder( 0 );

                PdfPCell hCell1 = new PdfPCell( headImg, true );
                hCell1.setHorizontalAlignment( 1  );
                hCell1.setVerticalAlignment( 5 );
                hCell1.setColspan( 4 );
                hCell1.setBorder( 0 );

                headTable.addCell( hCell1 );

                PdfPCell hCell2 = new PdfPCell( new Phrase( translator.translate("00208").equalsIgnoreCase("")?"Activity Report":translator.translate("00208"),fontb ) );
                hCell2.setHorizontalAlignment( 1 );
                hCell2.setVerticalAlignment( 5 );
                hCell2.setColspan( 4 );
                hCell2.setPadding( 8f );
                hCell2.setBorder( 0 );

                headTable.addCell( hCell2 );

                AssetRecord asset = report.getAssetRecord();

                // First box row with top borders 5, 1, 1, 9, as in the site inspection header.
                headTable.addCell(createField((translator.translate("00093").equalsIgnoreCase("")?"Tag:":translator.translate("00093")+":"), 0, 5, 5, true));
                headTable.addCell(createField(asset.getAssetTag(), 0, 5, 1, false));

                headTable.addCell(createField(fsAuthStr, 2, 5, 1, true));
                headTable.addCell(createField(report.getWorkOrder(), 0, 5, 9, false));

                // A completion date of 01/01/1900 or none means the work is not completed yet
                if ( report.getCdate().trim().equalsIgnoreCase( "01/01/1900" ) || report.getCdate().trim().equalsIgnoreCase( "" ) ) {
                    // Here the description row is the last row of the box, so borders 6, 2, 2, 10
                    // draw its bottom edge and lower corners.
                    headTable.addCell(createField((translator.translate("00182").equalsIgnoreCase("")? "Asset Description:" : translator.translate("00182")+":"), 0, 5, 6, true));
                    headTable.addCell(createField(asset.getDescr(), 0, 5, 2, false));

                    headTable.addCell(createField((translator.translate("00103").equalsIgnoreCase("")? "Scheduled:" : translator.translate("00103")+":"), 2, 5, 2, true));
                    headTable.addCell(createField(report.getSdate(), 0, 5, 10, false));
                } else {
                    // Completed work: the description row keeps only the outer sides (4 and 8),
                    // and the next row, a blank pair on the left and the completed date on the
                    // right, carries the bottom borders that close the box.
                    headTable.addCell(createField((!translator.translate("00182").equalsIgnoreCase("") ? translator.translate("00182") + ":" : "Asset Description:"), 0, 5, 4, true));
                    headTable.addCell(createField(asset.getDescr(), 0, 5, 0, false));

                    headTable.addCell(createField((translator.translate("00103").equalsIgnoreCase("")? "Scheduled:" : translator.translate("00103")+":"), 2, 5, 0, true));
                    headTable.addCell(createField(report.getSdate(), 0, 5, 8, false));

                    headTable.addCell(createField(" ", 0, 5, 6, true));
                    headTable.addCell(createField(" ", 0, 5, 2, false));

                    headTable.addCell(createField((translator.translate("00076").equalsIgnoreCase("")? "Completed:" : translator.translate("00076")+":"), 2, 5, 2, true));
                    headTable.addCell(createField(report.getCdate(), 0, 5, 10, false));
                }

                // Nested 264pt table filling the left half below the box, with no border of its
                // own.
                PdfPTable fieldTable = new PdfPTable( 2 );
                fieldTable.setWidths( new int[] { 82, 182 } );
                fieldTable.setTotalWidth( 264f );
                fieldTable.setLockedWidth(true);

                UserRecord user = new UserRecord(report.getEmployee());

                fieldTable.addCell(createField((translator.translate("00183").equalsIgnoreCase("")? "Inspector:" : translator.translate("00183")+":"), 0, 5, 0, true));
                fieldTable.addCell(createField(user.getUserName(), 0, 5, 0, false));

                fieldTable.addCell(createField((translator.translate("00154").equalsIgnoreCase("")? "Product Type:" : translator.translate("00154")+":"), 0, 5, 0, true));
                // The product type shown is the sub tool of the asset's tool.
                ToolRepository tool = new ToolRepository( asset.getTool() );
                fieldTable.addCell( createField( tool.getSubTool(), 0, 5, 0, false ) );

                fieldTable.addCell(createField((translator.translate("00070").equalsIgnoreCase("")? "Asset Status:" : translator.translate("00070")+":"), 0, 5, 0, true));
                // The status text is resolved from the asset's audit value.
                AssetStatus aStat = new AssetStatus( asset.getAudit() );
                fieldTable.addCell( createField( aStat.getStatus(), 0, 5, 0, false ) );

                // The fourth row goes, in order, to the worker name when workers are enabled, else
                // to the comments when the settings allow and comments are non-blank, else to a
                // blank pair; the nested table always has four rows.
                TrsnStore trsn = PDroidApp.getSettings();
                if ( WorkerRepository.isWorkerEnabled() ) {

                    WorkerRepository worker = new WorkerRepository( asset.getWorkerId() );
                    fieldTable.addCell( createField( (translator.translate("00085").equalsIgnoreCase("")? "Worker:" : translator.translate("00085")+":"), 0, 5, 0, true ) );
                    fieldTable.addCell( createField( worker.getCalcName(), 0, 5, 0, false ) );

                } else if ( trsn.hasDefaultUnitOrNoExtra() ) {

                    if ( !asset.getComments().trim().equalsIgnoreCase( "" ) ) {
                        fieldTable.addCell( createField( (translator.translate("00139").equalsIgnoreCase("")? "Comments:" : translator.translate("00139")+":"), 0, 5, 0, true ) );
                        fieldTable.addCell( createField( asset.getComments(), 0, 5, 0, false ) );

                    } else {
                        // Single-space cells keep the row at full text height even when empty.
                        fieldTable.addCell( createField( " ", 0, 5, 0, true ) );
                        fieldTable.addCell( createField( " ", 0, 5, 0, false ) );
                    }
                } else {
                    fieldTable.addCell( createField( " ", 0, 5, 0, true ) );
                    fieldTable.addCell( createField( " ", 0, 5, 0, false ) );
                }

                PdfPCell fCell = new PdfPCell( fieldTable );
                fCell.setColspan( 2 );
                fCell.setBorder( 0 );
                headTable.addCell( fCell );

                // The location value spans three lines (account name, floor, session name), so
                // both cells are top-aligned (4) and drawn without borders.
                headTable.addCell(createField((translator.translate("00057").equalsIgnoreCase("")?"Location:":translator.translate("00057") + ":"), 2, 4, 0, true));
                headTable.addCell(createField(asset.getUserAccount().getName() + '\n' + asset.getFloorRecord().getFloor() + '\n' + asset.getSession().getName(), 0, 4, 0, false));

                // Full-width bold line, the category label followed by the report description,
                // spanning all four columns with the default cell border.
                Phrase p = new Phrase( fsAuthStr + " " + report.getDescr(), fontb );

                PdfPCell cell = new PdfPCell(p);

                cell.setHorizontalAlignment(0);
                cell.setVerticalAlignment(5);
                cell.setColspan(4);
                cell.setPaddingTop(5);
                cell.setPaddingBottom(5);
                headTable.addCell(cell);

                // Drawn from (34, 803) downward, like the site inspection header.
                headTable.writeSelectedRows(0, -1, 34, 803, wtr.getDirectContent());

            } catch (DocumentException ex) {
            } catch (MalformedURLException ex) {
                Log.e("PDFCreator", "MalformedURL (RDHeaderFooter):" + ex.getMessage());
            } catch ( IOException ex ) {
                Log.e("PDFCreator", "IOException (RDHeaderFooter):" + ex.getMessage());
            }

            // These lines come after the try block, so the page number and printed stamp still
            // appear when building the header fails.
            DateFormat dateFormat = new SimpleDateFormat(CommonHelper.getDateFormatPattern() + " HH:mm:ss");
            java.util.Date date = new java.util.Date();

            // Alignment 2 right-aligns the page number at the art box's right edge, 22pt below its
            // bottom (54 - 22 = 32pt above the page's bottom edge), with rotation 0.
            ColumnText.showTextAligned(wtr.getDirectContent(), 2, new Phrase(String.format((translator.translate("00207").equalsIgnoreCase("")?"Page":translator.translate("00207")) + " %d", wtr.getPageNumber()), new Font(Font.HELVETICA, 9)), rect.getRight(), rect.getBottom() - 22, 0);
            // Left-aligned at the art box's left edge on the same baseline as the page number.
            ColumnText.showTextAligned(wtr.getDirectContent(), 0, new Phrase((translator.translate("00209").equalsIgnoreCase("")?"Printed On: ":translator.translate("00209") + ": ") + dateFormat.format(date), new Font(Font.HELVETICA, 9)), rect.getLeft(), rect.getBottom() - 22, 0);
        }

        /**
         * Same conversion and null-logo fallback as SiHeaderFooter.getLogoBytes.
         */
        private byte[] getLogoBytes() {
            Bitmap bitmap;
            try {
                bitmap = ((BitmapDrawable) logo).getBitmap();
            } catch (NullPointerException nullPointerException) {
                bitmap = ((BitmapDrawable) ContextCompat.getDrawable(
                        PDroidApp.getAppContext(), R.drawable.pervidireportlogo
                )).
                        getBitmap();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress( Bitmap.CompressFormat.PNG , 100, baos);
            byte[] imageInByte = baos.toByteArray();
            return imageInByte;
        }

        /**
         * Same 9pt cell builder as in SiHeaderFooter, with the same iText alignment codes and
         * border masks.
         */
        private PdfPCell createField( String content, int align, int verticalAlign, int border, boolean bold ) {
            Font font;
            if ( bold ) font = new Font( Font.HELVETICA, 9f, 1);
            else font = new Font( Font.HELVETICA, 9f);

            PdfPCell cell = new PdfPCell( new Phrase( content, font ) );
            cell.setPadding( 2f );
            cell.setHorizontalAlignment( align );
            cell.setVerticalAlignment( verticalAlign );
            cell.setBorder( border );
            return cell;
        }
    }

    /**
     * Leaves type null, so type must be assigned before generate is called.
     */
    public PdfReportBuilder() {
    }

    /**
     * Drawable-based constructors leave fileName null, so output goes to "report.pdf".
     */
    public PdfReportBuilder( ReportType rtype, Drawable flogo ) {
        this.type = rtype;
        this.logo = flogo;
    }

    public PdfReportBuilder( ReportType rtype, Drawable flogo, Activity activity ) {
        this.type = rtype;
        this.logo = flogo;
        this.activity = activity;
    }

    /**
     * byte[] logo variants also take fileName, which names the output file under
     * directory/reports.
     */
    public PdfReportBuilder( ReportType rtype, byte[] flogo, String fileName ) {
        this.type = rtype;
        this.logoData = flogo;
        this.fileName = fileName;
    }

    public PdfReportBuilder( ReportType rtype, byte[] flogo, Activity activity, String fileName ) {
        this.type = rtype;
        this.logoData = flogo;
        this.activity = activity;
        this.fileName = fileName;
    }

    /**
     * accessPath replaces the default data directory, so reports go to accessPath/reports.
     */
    public PdfReportBuilder( String accessPath, ReportType rtype, Drawable flogo ) {
        this.directory = accessPath;
        this.type = rtype;
        this.logo = flogo;
    }

    /**
     * Returns the product of two numeric strings, or 0.0 when either is blank or does not parse;
     * for example "3" and "12.50" give 37.5, while "" and "12.50" or "abc" and "2" give 0.0.
     * Callers must not pass null, since both values are trimmed.
     */
    private double multiplyValues( String firstValueString, String secondValueString ) {
        double returnValue = 0.00;

        if ( !firstValueString.trim().equalsIgnoreCase( "" ) && !secondValueString.trim().equalsIgnoreCase( "" ) ) {
            try {
                returnValue = Double.parseDouble( firstValueString ) * Double.parseDouble( secondValueString );
            } catch ( NumberFormatException ex ) {
                // non-numeric input counts as zero
            }
        }

        return returnValue;
    }

    /**
     * Dispatches on type and passes the record id unchanged; REPAIR, ASSET and ASSET_LIST fall
     * through to false without writing a file.
     */
    public boolean generate( String workOrderRecord ) {
        switch ( type ) {
            case REPAIR_DETAIL:
                return generateRepairDetail( workOrderRecord );
            case SITE_INSPECTION:
                return generateSiteInspection( workOrderRecord );
        }

        return false;
    }

    /**
     * Builds a two-column description/results table with one row per RepairDetail and an optional
     * record image, then writes it to directory/reports. Returns false after a DocumentException
     * or IOException; otherwise true, including when the record has no details and only the
     * heading row is written.
     */
    public boolean generateRepairDetail( String record ) {
        Translator translator = new Translator();

        Document doc = new Document();

        PdfPTable table = new PdfPTable( 2 );
        table.setWidthPercentage( 90f );

        String title;
        if ( translator.translate( "00101" ).equalsIgnoreCase( "" ) ) title = "DESCRIPTION";
        else title = translator.translate( "00101" );
        table.addCell( createTitleCell( title, 1, 5 ) );

        String result;
        if ( translator.translate( "00114" ).equalsIgnoreCase( "" ) ) result = "RESULTS";
        else result = translator.translate( "00114" );

        table.addCell( createTitleCell( result, 1, 5 ) );

        // Marks the first row as a header so iText repeats it on every page.
        table.setHeaderRows( 1 );

        RepairRecord rec = new RepairRecord( record );
        RepairDetail[] details = rec.getDetails();
        if ( details != null ) {
            Boolean usePdaId;
            String profileId = "";
            // When isVersionAtLeast740 holds, attachment lookups are keyed by each detail's PDA
            // id; otherwise profileId stays "" for every detail.
            if ( TrsnStore.getInstance().isVersionAtLeast740() ) usePdaId = true;
            else usePdaId = false;
            for ( int i = 0; i < details.length; i++ ) {
                if ( usePdaId ) profileId = details[i].getPdaId();

                // A non-empty path is embedded as a diagram image by createNameCell; an empty one
                // adds nothing.
                String diag = AttachmentDao.getFileName( details[i].getDetailId(), profileId, "D" );
                table.addCell( createCell( details[i].getDescription(), 0, 4 ) );
                String pType = details[i].getResult();
                String cost = details[i].getPart();
                String qty = details[i].getQty();
                // The part is looked up by the trimmed part text; for a part that is not
                // stockable, qty is blanked so createNameCell leaves out the quantity line.
                PartRecord part = new PartRecord( PartRecord.findPartId( cost.trim() ) );
                if ( !part.isStockable() ) qty = "";

                // If the result counts as a part or service and the part text is "Filter", the
                // cell reads the result followed by " - Filter"; part text beginning with
                // "inspect", in any case, is never appended.
                if ( ( ItemKinds.isPart( details[i].getResult() ) || ItemKinds.isService( details[i].getResult() ) ) && !cost.trim().toLowerCase().startsWith( "inspect" ) ) pType = pType + " - " + cost;

                table.addCell( createNameCell( pType, details[i].getPart2(), details[i].getPart3(), qty, diag, 1, 4 ) );
            }

            // The record-level image is looked up with an empty profile id and is added only when
            // a path comes back.
            String imgName = AttachmentDao.getFileName( rec.getId(), "", "K" );

            if ( !imgName.trim().equalsIgnoreCase( "" ) ) {
                try {
                    Image image = Image.getInstance( imgName );

                    // Scales to half the image's natural size; compression level 9 is the
                    // strongest deflate setting.
                    image.scaleToFit( image.getWidth() / 2, image.getHeight() / 2);
                    image.setCompressionLevel( 9 );

                    PdfPCell inspControl = new PdfPCell( image, false );
                    inspControl.setColspan( 2 );
                    inspControl.setBorder( 0 );

                    // Right-aligned (2) across both columns, without a border, under the last
                    // detail row.
                    inspControl.setHorizontalAlignment( 2 );
                    inspControl.setPadding( 3 );
                    table.addCell(inspControl);
                } catch (BadElementException ex) {
                    Log.e("PDFCreator", "BadElement (createRDPDF):" + ex.getMessage());
                } catch (MalformedURLException ex) {
                    Log.e("PDFCreator", "MalformedURL (createRDPDF):" + ex.getMessage());
                } catch (IOException ex) {
                    Log.e("PDFCreator", "IOException (createRDPDF):" + ex.getMessage());
                }
            }
        }

        try {
            // When the reports folder already exists, every plain file in it is deleted first, not
            // just one with the same name, so only the new report remains; subfolders are kept.
            File myDir = new File( directory, "reports" );
            if ( !myDir.exists() ) {
                myDir.mkdirs();
            } else {
                for ( File file : myDir.listFiles() ) {
                    if ( !file.isDirectory() ) {
                        file.delete();
                    }
                }
            }

            String path = "report.pdf";
            if (fileName != null) {
                path = fileName;
            }
            File file = new File( myDir, path );
            Log.i( "PDFFileLocation", file.getAbsolutePath() );
            FileOutputStream fOut = new FileOutputStream( file );

            // Margins are left 10, right 10, top 255, bottom 50; the 255pt top keeps the body
            // table below the header that RdHeaderFooter draws from y = 803.
            doc.setMargins(10, 10, 255, 50);

            RdHeaderFooter rdHF;
            // logoData takes priority over the logo drawable when both are set.
            rdHF = logoData != null ? new RdHeaderFooter( rec, logoData ) : new RdHeaderFooter( rec, logo );
            PdfWriter wtr = PdfWriter.getInstance( doc, fOut );

            // The page event reads this art box for its footer text, so it must be set before the
            // first page ends.
            wtr.setBoxSize( "art", new Rectangle( 36, 54, 559, 788 ) );
            doc.open();
            // Registered after open but before any content, so onEndPage fires for every page, the
            // first included.
            wtr.setPageEvent(rdHF);
            doc.add(table);
        } catch ( DocumentException ex ) {
            Log.e( "PDFCreator", "DocumentException:" + ex );
            return false;
        } catch ( IOException ex ) {
            Log.e( "PDFCreator", "ioException:" + ex );
            return false;
        } finally {
            // Closing ends the last page, which fires its onEndPage, and finishes the file; it
            // also runs on the failure paths.
            doc.close();
        }

        return true;
    }

    /**
     * Builds a six-column priced parts table: for each detail that has replacement parts, one row
     * per part, with the last row of each group carrying the detail subtotal, followed by a
     * right-aligned grand total below the table. Success and failure return as in
     * generateRepairDetail.
     */
    public boolean generateSiteInspection( String record ) {
        Translator translator = new Translator();

        Document doc = new Document();

        PdfPTable table = new PdfPTable( 6 );
        table.setWidthPercentage( 90f );
        try {
            // Relative widths summing to 828, so for example the part column gets 250/828 of the
            // table, about 30%.
            table.setWidths( new int[] { 128, 102, 250, 80, 108, 160 } );
        } catch ( DocumentException ex ) {
            ex.printStackTrace();
        }

        String title;
        if ( translator.translate( "00057" ).equalsIgnoreCase( "" ) ) title = "Location";
        else title = translator.translate( "00057" );
        table.addCell( createTitleCell( title, 1, 5 ) );

        String skuCellTitle;
        if ( translator.translate( "00212" ).equalsIgnoreCase( "" ) ) skuCellTitle = "SKU";
        else skuCellTitle = translator.translate( "00212" );
        table.addCell( createTitleCell( skuCellTitle, 1, 5 ) );

        String partCellTitle;
        if ( translator.translate( "00210" ).equalsIgnoreCase( "" ) ) partCellTitle = "Part";
        else partCellTitle = translator.translate( "00210" );
        table.addCell( createTitleCell( partCellTitle, 1, 5 ) );

        String qtyCellTitle;
        if ( translator.translate( "00205" ).equalsIgnoreCase( "" ) ) qtyCellTitle = "Qty";
        else qtyCellTitle = translator.translate( "00205" );
        table.addCell( createTitleCell( qtyCellTitle, 1, 5 ) );

        String msrpCellTitle;
        if ( translator.translate( "00242" ).equalsIgnoreCase( "" ) ) msrpCellTitle = "MSRP";
        else msrpCellTitle = translator.translate( "00242" );
        table.addCell( createTitleCell( msrpCellTitle, 1, 5 ) );

        String totalCellTitle;
        if ( translator.translate( "00128" ).equalsIgnoreCase( "" ) ) totalCellTitle = "Total";
        else totalCellTitle = translator.translate( "00128" );
        table.addCell( createTitleCell( totalCellTitle, 1, 5 ) );

        table.setHeaderRows( 1 );

        RepairRecord rec = new RepairRecord( record );
        RepairDetail[] details = rec.getDetails();
        double grandTotal = 0.00;
        if ( details != null ) {
            for ( int i = 0; i < details.length; i++ ) {
                String[] replacementParts = RequestPart.findIdsByDetails( details[i].getDetailId() );
                double detailTotal = 0.00;
                // A detail with no replacement parts adds no rows and nothing to the totals.
                if ( replacementParts == null ) continue;
                for ( int j = 0; j < replacementParts.length; j++ ) {
                    // The description appears only in the first row of its group; later rows get
                    // an empty first cell so the column stays aligned.
                    if ( j == 0 ) table.addCell( createCell( details[i].getDescription(), 0, 4 ) );
                    else table.addCell( createCell( "", 0, 4 ) );
                    RequestPart part = new RequestPart( replacementParts[j] );
                    PartRecord partItem = new PartRecord( part.getPartId() );

                    table.addCell( createCell( partItem.getSku(), 1, 4 ) );
                    table.addCell( createLabelCell( partItem.getPart(), part.getText(), 0, 4 ) );
                    // Despite its name, partCost holds the quantity; a blank quantity is shown as
                    // "0", and multiplyValues also treats the blank raw value as zero.
                    String partCost = part.getQty();
                    if ( partCost.trim().equalsIgnoreCase( "" ) ) partCost = "0";
                    table.addCell( createCell( partCost, 1, 4 ) );
                    // The unit cost is shown formatted in the locale's currency.
                    table.addCell( createCell( formatCurrency( partItem.getCost() ), 2, 4 ) );

                    // For example, quantity "2" at cost "10" gives 20.0 for this line.
                    double partTotal = multiplyValues( part.getQty(), partItem.getCost() );
                    detailTotal = detailTotal + partTotal;
                    // The grand total grows only on a group's last row, so each detail is counted
                    // once; with parts 2 × 10 and 1 × 5, the first row shows 20.00, the second
                    // shows 5.00 underlined with the detail total 25.00 beneath it, and the grand
                    // total rises by 25.
                    if ( j + 1 == replacementParts.length ) {

                        table.addCell( createSubtotalRow( formatCurrency( Double.toString( partTotal ) ), formatCurrency( Double.toString( detailTotal ) ), 2, 4 ) );
                        grandTotal += detailTotal;
                    } else table.addCell( createAmountCell( formatCurrency( Double.toString( partTotal ) ), 2, 4 ) );
                }
            }
        }

        try {
            File myDir = new File( directory, "reports" );
            if ( !myDir.exists() ) {
                myDir.mkdirs();
            }

            String path = "report.pdf";
            if (fileName != null) {
                path = fileName;
            }
            File file = new File( myDir, path );
            // Only the target file is removed here; other reports in the folder are kept.
            if ( file.exists() ) file.delete();
            FileOutputStream fOut = new FileOutputStream( file );

            // The top 225 clears SiHeaderFooter's header, and the bottom 80 leaves room for its
            // disclaimer footer.
            doc.setMargins(10, 10, 225, 80);

            SiHeaderFooter siHF;

            siHF = logoData != null ? new SiHeaderFooter( rec, logoData ) : new SiHeaderFooter( rec, logo );

            PdfWriter wtr = PdfWriter.getInstance( doc, fOut );
            wtr.setBoxSize( "art", new Rectangle( 36, 54, 559, 788 ) );

            doc.open();
            wtr.setPageEvent( siHF );

            doc.add(table);

            Font grandTotalFont = new Font( Font.HELVETICA, 13f, 1);

            // Double.toString turns for example 25.0 into "25.0", which formatCurrency renders as
            // "$25.00" under a US locale.
            Paragraph term = new Paragraph( formatCurrency( Double.toString( grandTotal ) ), grandTotalFont );
            // Right-aligned (2) and indented 40pt from the right margin.
            term.setAlignment( 2 );
            term.setIndentationRight( 40 );
            doc.add( term );
        } catch ( DocumentException ex ) {
            Log.e( "PDFCreator", "DocumentException:" + ex.getMessage() );
            return false;
        } catch ( IOException ex ) {
            Log.e( "PDFCreator", "ioException:" + ex.getMessage() );
            return false;
        } finally {
            doc.close();
        }

        return true;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Despite its name, bottomPadding goes to setVerticalAlignment; the cell uses 9pt regular
     * Helvetica, 9pt padding and the default full border.
     */
    private PdfPCell createCell( String content, int align, int bottomPadding ) {
        Font font1fb = new Font( Font.HELVETICA, 9f);
        Phrase text1 = new Phrase( content, font1fb );

        PdfPCell cell = new PdfPCell( text1 );
        cell.setPadding( 9f );
        cell.setHorizontalAlignment( align );
        cell.setVerticalAlignment( bottomPadding );

        return cell;
    }

    // Bold cell spanning six columns
    private PdfPCell createHeaderCell( String content, int align, int verticalAlign, int border ) {
        Font fontHeader = new Font( Font.HELVETICA, 13f, 1);
        PdfPCell cell = new PdfPCell( new Phrase( content, fontHeader ) );
        cell.setPadding( 9f );
        cell.setColspan( 6 );
        cell.setHorizontalAlignment( align );
        cell.setVerticalAlignment( verticalAlign );
        cell.setBorder( border );

        return cell;
    }

    /**
     * Bold 10pt text in a cell fixed at 20pt, so every column heading has the same height.
     */
    private PdfPCell createTitleCell( String content, int align, int bottomPadding ) {
        Font fontTitle = new Font( Font.HELVETICA, 10f, 1);
        Phrase p = new Phrase( content, fontTitle );

        PdfPCell cell = new PdfPCell( p );

        cell.setFixedHeight( 20f );
        cell.setHorizontalAlignment( align );
        cell.setVerticalAlignment( bottomPadding );

        return cell;
    }

    /**
     * Stacks pType, qty, manufacturer, modelNumber and the configuration diagram in that order,
     * each non-blank part preceded by a " " spacer phrase and each blank one skipped; every String
     * argument must be non-null because each is trimmed.
     */
    private PdfPCell createNameCell( String pType, String manufacturer, String modelNumber, String qty, String configuration, int align, int bottomPadding ) {
        Font font1fb = new Font( Font.HELVETICA, 9f);
        PdfPCell cell = new PdfPCell();

        Phrase nameCell = new Phrase( pType, font1fb );
        cell.addElement( nameCell );

        if ( !qty.trim().equalsIgnoreCase( "" ) ) {
            Phrase qtyCell = new Phrase( " ", font1fb );
            cell.addElement( qtyCell );

            cell.addElement( new Phrase( qty, font1fb ) );
        }

        if ( !manufacturer.trim().equalsIgnoreCase( "" ) ) {
            Phrase n1Cell = new Phrase( " ", font1fb );
            cell.addElement( n1Cell );

            cell.addElement( new Phrase( manufacturer, font1fb ) );
        }

        if ( !modelNumber.trim().equalsIgnoreCase( "" ) ) {
            Phrase n2Cell = new Phrase( " ", font1fb );
            cell.addElement( n2Cell );

            cell.addElement( new Phrase( modelNumber, font1fb ) );
        }

        if ( !configuration.trim().equalsIgnoreCase( "" ) ) {
            try {
                Phrase n2Cell = new Phrase( " ", font1fb );
                cell.addElement( n2Cell );

                // configuration is an image file path; the image is scaled to fit within 150 ×
                // 100pt, keeping its aspect ratio.
                Image diagram = Image.getInstance( configuration );
                diagram.scaleToFit( 150, 100 );
                diagram.setCompressionLevel( 9 );

                Phrase qCell = new Phrase( " ", font1fb );
                cell.addElement( qCell );

                cell.addElement( diagram );
            } catch (BadElementException ex) {
                // The image is skipped, but the text parts already added stay in the cell.
                Log.e("PDFCreator", "BadElement (createTableCell):" + ex.getMessage());
            } catch (MalformedURLException ex) {
                Log.e("PDFCreator", "MalformedURL (createTableCell):" + ex.getMessage());
            } catch (IOException ex) {
                Log.e("PDFCreator", "IOException (createTableCell):" + ex.getMessage());
            }
        }

        cell.setPadding( 9f );
        cell.setHorizontalAlignment( align );
        cell.setVerticalAlignment( bottomPadding );
        return cell;
    }

    /**
     * An inner two-column table with a 60:5 width ratio puts the amounts beside a narrow
     * square-image column. The first cell holds itemAmt underlined (style 4), two blank lines,
     * then the detail total.
     */
    private PdfPCell createSubtotalRow( String itemAmt, String total, int align, int bottomPadding ) {
        Font font = new Font( Font.HELVETICA, 9f);
        Font totalFontfb = new Font( Font.HELVETICA, 9f, 4);

        PdfPTable innerTable = new PdfPTable( 2 );
        try {
            innerTable.setWidths(new int[]{60, 5});
        } catch (DocumentException ex) {
            ex.printStackTrace();
        }

        Paragraph cellContent1 = new Paragraph();
        cellContent1.add(new Phrase( itemAmt, totalFontfb ));
        cellContent1.add(new Phrase("\n\n"));
        cellContent1.add(new Phrase(total + " ", font));

        PdfPCell innerCell1 = new PdfPCell( cellContent1 );
        innerCell1.setHorizontalAlignment( align );
        innerCell1.setVerticalAlignment( bottomPadding );
        innerCell1.setBorder( 0 );

        innerTable.addCell( innerCell1 );

        try {
            byte[] boxContent;
            // The square image is read from the drawable and PNG-encoded again for every row.
            boxContent = loadPngBytes(R.drawable.whitesquare);
            Image prtBox = Image.getInstance( boxContent );
            // Scaled to 8 × 8pt and top-aligned (4), so it sits beside the first amount line.
            prtBox.scaleToFit( 8, 8 );

            PdfPCell innerCell2 = new PdfPCell( prtBox, false );

            innerCell2.setPaddingLeft( 3 );
            innerCell2.setHorizontalAlignment( 0 );
            innerCell2.setVerticalAlignment( 4 );
            innerCell2.setBorder( 0 );
            innerTable.addCell( innerCell2 );

        } catch(BadElementException ex) {
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        PdfPCell cell = new PdfPCell( innerTable );

        cell.setPadding( 9f );
        cell.setHorizontalAlignment( align );
        cell.setVerticalAlignment( bottomPadding );

        return cell;
    }

    /**
     * Shows the label, then the content after a spacer only when the content is non-blank; the
     * content must be non-null.
     */
    private PdfPCell createLabelCell( String label, String content, int align, int bottomPadding ) {
        Font font1fb = new Font( Font.HELVETICA, 9f);
        PdfPCell cell = new PdfPCell();
        Phrase subcell = new Phrase( label, font1fb );
        cell.addElement( subcell );

        if ( !content.trim().equalsIgnoreCase( "" ) ) {
            Phrase n2Cell = new Phrase( " ", font1fb );
            cell.addElement( n2Cell );

            cell.addElement( new Phrase( content, font1fb ) );
        }

        cell.setPadding( 9f );
        cell.setHorizontalAlignment( align );
        cell.setVerticalAlignment( bottomPadding );

        return cell;
    }

    /**
     * Same inner 60:5 layout and square image as createSubtotalRow, but with one amount, so plain
     * part rows line up with subtotal rows.
     */
    private PdfPCell createAmountCell( String amount, int align, int bottomPadding ) {
        Font font = new Font( Font.HELVETICA, 9f);

        PdfPTable innerTable = new PdfPTable( 2 );
        try {
            innerTable.setWidths(new int[]{60, 5});
        } catch (DocumentException ex) {
            ex.printStackTrace();
        }

        Paragraph pcontent = new Paragraph();

        pcontent.add( new Phrase( amount, font ) );

        PdfPCell innerCell1 = new PdfPCell( pcontent );
        innerCell1.setHorizontalAlignment( align );
        innerCell1.setVerticalAlignment( bottomPadding );
        innerCell1.setBorder( 0 );

        innerTable.addCell( innerCell1 );

        try {
            byte[] boxContent;
            boxContent = loadPngBytes(R.drawable.whitesquare);

            Image prtBox = Image.getInstance( boxContent );
            prtBox.scaleToFit( 8, 8 );

            PdfPCell innerCell2 = new PdfPCell( prtBox, false );

            innerCell2.setPaddingLeft( 3 );
            innerCell2.setHorizontalAlignment( 0 );
            innerCell2.setVerticalAlignment( 4 );
            innerCell2.setBorder( 0 );
            innerTable.addCell( innerCell2 );

        } catch(BadElementException ex) {
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        PdfPCell cell = new PdfPCell( innerTable );

        cell.setPadding( 9f );
        cell.setHorizontalAlignment( align );
        cell.setVerticalAlignment( bottomPadding );

        return cell;
    }

    /**
     * Resolves dataDirectory/folder/fileName; a null or empty name throws
     * IllegalArgumentException, so openPdf with a null or empty name throws rather than returning
     * false.
     */
    private static File getFile(String fileName, String folder) {
        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("File name cannot be empty.");
        }

        return new File(new File(PDroidApp.dataDirectory, folder), fileName);
    }

    /**
     * Builds a FileProvider content URI with AUTHORITY; the read grant lets the receiving viewer
     * open a file in the app's private storage.
     */
    private static Intent createViewIntent(File file) {
        Uri contentUri = FileProvider.getUriForFile(PDroidApp.getAppContext(), AUTHORITY, file);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * Opens a downloaded PDF: only the last path segment of fileName is used, looked up in
     * dataDirectory/downloads. Returns true whenever that file exists, even when no viewer is
     * found and the dialog is shown instead, and false when it is missing.
     */
    public static boolean openPdf(final Activity activity, String fileName) {
        String path = getFileName(fileName);
        final Intent intent;
        File file = getFile(path, "downloads");
        boolean exists = false;

        if (file != null) {
            if (file.exists()) {
                // Filename exists, so attempt to open it
                exists = true;
                try {
                    intent = createViewIntent(file);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    // Don't have an app to display a PDF
                    AlertDialog.Builder confirm = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                    // getSettingOrDefault supplies the localized text, falling back to the English
                    // default given.
                    confirm.setTitle(CommonHelper.getSettingOrDefault("00456", "Missing PDF reader"));
                    confirm.setMessage(CommonHelper.getSettingOrDefault("00455", "Download one from Play store?"));
                    confirm.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // This market URI opens the app store listing of a PDF reader app.
                            i.setData(Uri.parse("market://details?id=com.adobe.reader"));
                            activity.startActivity(i);
                        }
                    });
                    // A null listener means the negative button only dismisses the dialog.
                    confirm.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), null);
                    confirm.show();
                }
            }
        }
        return exists;
    }

    /**
     * Opens the file this builder writes to (directory/reports/fileName, or "report.pdf"); when
     * the file is missing nothing happens, and callback fires only when no app can view PDFs.
     */
    public void openReport( Activity activity, SimpleCallback callback ) {
        final Intent intent;
        final String fileName_f = fileName;
        String path = "report.pdf";
        if (fileName_f != null) {
            path = fileName_f;
        }
        File file = new File(new File(directory, "reports"), path);

        if (file.exists()) {
            try {
                intent = createViewIntent(file);
                activity.startActivity(intent);
            } catch(ActivityNotFoundException ex) {
                callback.onEvent();
            }
        }
    }

    /**
     * For example "docs/manuals/guide.pdf" gives "guide.pdf", a string without "/" is returned
     * whole, and null or empty gives "".
     */
    private static String getFileName(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        String[] pieces = url.split("/");
        String name = pieces[pieces.length - 1];
        return name;
    }

    /**
     * Uses the activity's locale when set, else the application context's; for example "37.5"
     * becomes "$37.50" under a US locale, and a value that does not parse is formatted as zero.
     * BigDecimal also accepts the exponent form that Double.toString produces for large values,
     * such as "1.0E7".
     */
    private String formatCurrency(String stringValue) {
        NumberFormat nf = NumberFormat.getCurrencyInstance((activity != null ? activity : PDroidApp.getAppContext()).getResources().getConfiguration().locale);
        BigDecimal value;
        try {
            value = new BigDecimal(stringValue);
        } catch (NumberFormatException ex) {
            // non-numeric input counts as zero
            value = BigDecimal.ZERO;
        }

        return nf.format(value);
    }

    /**
     * Loads a drawable resource, which must be a BitmapDrawable, and encodes it as PNG bytes that
     * Image.getInstance can read.
     */
    private byte[] loadPngBytes(int res) {
        Bitmap bitmap;
        bitmap = ((BitmapDrawable)ContextCompat.getDrawable(
                PDroidApp.getAppContext(), res
        ))
                .getBitmap();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
        return stream.toByteArray();
    }
}
