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

import graphics.color.j3;
import graphics.color.o3;
import graphics.color.u3;
import graphics.color.z4;
import d.b.a.j0;
import d.b.a.j_2;
import d.b.a.k0;
import d.b.a.k_2;
import d.b.a.l0;
import d.b.a.o;
import d.b.a.u;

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

public class PdfReportBuilder {
    private static final String REPORT_TAG = "PDFReport";
    private static final String AUTHORITY = PDroidApp.getAppContext().getPackageName() + ".provider";

    public String directory = PDroidApp.storagePath;
    public ReportType type = null;
    public Drawable logo = null;
    public Activity activity;
    public byte[] logoData;
    private String fileName;

    public enum ReportType {
        REPAIR,
        REPAIR_DETAIL,
        ASSET,
        ASSET_LIST,
        SITE_INSPECTION
    }

    public static class SiHeaderFooter extends u3 {

        private RepairRecord report;

        private Drawable logo;
        private byte[] logoBytes;

        public SiHeaderFooter( RepairRecord report, Drawable logo ) {
            this.report = report;
            this.logo = logo;
        }

        public SiHeaderFooter( RepairRecord report, byte[] logo ) {
            this.report = report;
            this.logoBytes = logo;
        }

        @Override
        public void e( z4 wtr, j_2 doc ) {
            l0 rect = wtr.J0( "art" );
            o fontb = new o( o.b_2.HELVETICA, 12f, 1);
            Translator translator = new Translator();
            String fsAuthStr;
            Placement fsAuth = PDroidApp.getSettings().find( "All", "CanEditWO" );
            if ( fsAuth.getValue().equalsIgnoreCase( "" ) ) fsAuthStr = "";
            else fsAuthStr = fsAuth.getValue() + ":";
            o3 headTable = new o3( 4 );
            try {
                headTable.z0(new int[]{82, 182, 82, 182});
                headTable.u0(528f);
                headTable.l0(true);
                u headImg;
                headImg = u.R0( logoBytes );

                headImg.R( 0 );

                j3 hCell1 = new j3( headImg, true );
                hCell1.e1( 1  );
                hCell1.y1( 5 );
                hCell1.Z0( 4 );
                hCell1.R( 0 );

                headTable.d( hCell1 );

                j3 hCell2 = new j3( new k0( translator.translate( "00279" ).equalsIgnoreCase( "" )?"Product Recommendation Report":translator.translate("00279"), fontb ) );
                hCell2.e1( 1 );
                hCell2.y1( 5 );
                hCell2.Z0( 4 );
                hCell2.k1( 8f );
                hCell2.R( 0 );

                headTable.d( hCell2 );

                AssetRecord asset = report.getAsset();
                JobRecord job = new JobRecord(asset.getJobId());
                UserRecord user = new UserRecord(report.getUserId());

                headTable.d(createField((translator.translate("00059").equalsIgnoreCase("")?"Customer":translator.translate("00059")) + (translator.translate("00126").equalsIgnoreCase("")?" Name:":" "+translator.translate("00126") + ":"), 0, 5, 5, true));
                headTable.d(createField(job.getName(), 0, 5, 1, false));

                headTable.d(createField((translator.translate("00208").equalsIgnoreCase("")?"Inspection":translator.translate("00208")) + (translator.translate("00173").equalsIgnoreCase("")?" Report:":" "+translator.translate("00173") + ":"), 2, 5, 1, true));
                headTable.d(createField(report.getNumber(), 0, 5, 9, false));

                headTable.d(createField((translator.translate("00057").equalsIgnoreCase("")?"Location":translator.translate("00057")) + (translator.translate("00126").equalsIgnoreCase("")?" Name:":" "+translator.translate("00126") + ":"), 0, 5, 4, true));
                headTable.d(createField(asset.getSite().getName(), 0, 5, 0, false));

                headTable.d(createField((translator.translate("00255").equalsIgnoreCase("")?"Review":translator.translate("00255")) + (translator.translate("00142").equalsIgnoreCase("")?" Date:":" "+translator.translate("00142") + ":"), 2, 5, 0, true));
                headTable.d(createField(report.getScheduledDate(), 0, 5, 8, false));

                o3 fieldTable = new o3( 2 );
                fieldTable.z0( new int[] { 82, 182 } );
                fieldTable.u0( 264f );
                fieldTable.l0(true);

                fieldTable.d(createField((translator.translate("00183").equalsIgnoreCase("")?"Inspector:":translator.translate("00183") +":"), 0, 5, 0, true));
                fieldTable.d(createField(user.getName(), 0, 5, 0, false));

                fieldTable.d(createField((translator.translate("00229").equalsIgnoreCase("")?"Contact:":translator.translate("00229") +":"), 0, 5, 0, true));
                fieldTable.d(createField(asset.getSite().getContact(), 0, 5, 0, false));

                DateFormat dateFormat = new SimpleDateFormat(PDroidApp.getDateFormat() + " HH:mm:ss");
                java.util.Date date = new java.util.Date();

                fieldTable.d(createField((translator.translate("00209").equalsIgnoreCase("")?"Printed On:":translator.translate("00209") + ":"), 0, 5, 0, true));
                fieldTable.d(createField(dateFormat.format(date), 0, 5, 2, false));

                j3 fCell = new j3( fieldTable );
                fCell.Z0( 2 );
                fCell.R( 6 );
                headTable.d( fCell );

                headTable.d(createField((translator.translate("00127").equalsIgnoreCase("")?"Address:":translator.translate("00127") + ":"), 2, 4, 2, true));
                headTable.d(createField(asset.getSite().getAddress() + '\n' + asset.getSite().getCity() + ", " + asset.getSite().getState() + '\n' + asset.getSite().getPostalCode(), 0, 4, 10, false));

                headTable.F0(0, -1, (float) 34, (float) 803, wtr.R0());

                o3 footTable = new o3( 1 );
                footTable.u0( 528f );

                footTable.d(createBlock((translator.translate("00256").equalsIgnoreCase("")?"Disclaimer":translator.translate("00256")), "This is a budgetary quote and not an offer to sell.  Please contact your authorized Brightfield Gear distributor for pricing and ordering.  Prices stated herein are not binding and are subject to change without notice.\n\n", 0, 4, 15, false));
                footTable.d(createBlock("", String.format((translator.translate("00207").equalsIgnoreCase("")?"Page":translator.translate("00207")) + " %d", wtr.i1() ), 1, 4, 0, true));

                footTable.F0(0, -1, rect.B(), rect.x() + 25, wtr.R0());
            } catch (k_2 ex) {
            } catch (MalformedURLException ex) {
                Log.e("PDFCreator", "MalformedURL (SIHeaderFooter):" + ex.getMessage());
            } catch (IOException ex) {
                Log.e("PDFCreator", "IOException (SIHeaderFooter):" + ex.getMessage());
            }
        }

        private byte[] getLogoBytes() {
            Bitmap bitmap;
            try {
                bitmap = ((BitmapDrawable) logo).getBitmap();
            } catch (NullPointerException nullPointerException) {
                bitmap = ((BitmapDrawable) b.j.d.c_2.h(
                        PDroidApp.getAppContext(), R.drawable.pervidireportlogo
                )).
                        getBitmap();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress( Bitmap.CompressFormat.PNG , 100, baos);
            byte[] imageInByte = baos.toByteArray();
            return imageInByte;
        }

        private j3 createField( String content, int align, int verticalAlign, int border, boolean bold ) {
            o font;
            if ( bold ) font = new o( o.b_2.HELVETICA, 9f, 1);
            else font = new o( o.b_2.HELVETICA, 9f);

            j3 cell = new j3( new k0( content, font ) );
            cell.k1( 2f );
            cell.e1( align );
            cell.y1( verticalAlign );
            cell.R( border );
            return cell;
        }

        private j3 createBlock( String title, String content, int align, int bottomPadding, int border, boolean footerBlock ) {
            o titleFont = new o( o.b_2.HELVETICA, 8, 1);
            o contentFont = new o( o.b_2.HELVETICA, 7);
            o font1 = new o(o.b_2.HELVETICA, 8);

            j3 cell;

            if ( footerBlock ) cell = new j3( new k0( content, font1 ) );
            else {
                j0 para = new j0();
                para.M( 20f );

                para.add( new k0( title, titleFont ) );
                para.add( new k0( "\n" ) );
                para.add( new k0( content, contentFont ) );

                cell = new j3( para );
            }
            cell.k1( 5 );
            cell.e1( align );
            cell.y1( bottomPadding );
            cell.R( border );
            return cell;
        }
    }

    public static class RdHeaderFooter extends u3 {

        private RepairRecord report;

        private Drawable logo;
        private byte[] logoBytes;

        public RdHeaderFooter( RepairRecord report, Drawable logo ) {
            this.report = report;
            this.logo = logo;
        }

        public RdHeaderFooter( RepairRecord report, byte[] logo ) {
            this.report = report;
            this.logoBytes = logo;
        }

        @Override
        public void e( z4 wtr, j_2 doc ) {
            l0 rect = wtr.J0( "art" );
            o fontb = new o( o.b_2.HELVETICA, 12f, 1);
            Translator translator = new Translator();
            String fsAuthStr;
            Placement fsAuth = PDroidApp.getSettings().find( "All", "CanEditWO" );
            if ( fsAuth.getValue().equalsIgnoreCase( "" ) ) fsAuthStr = "Inspection:";
            else fsAuthStr = fsAuth.getValue() + ":";
            o3 headTable = new o3( 4 );
            try {
                headTable.z0(new int[]{82, 182, 82, 182});
                headTable.u0(528f);
                headTable.l0(true);
                u headImg;
                headImg = u.R0( logoBytes );

                headImg.R( 0 );

                j3 hCell1 = new j3( headImg, true );
                hCell1.e1( 1  );
                hCell1.y1( 5 );
                hCell1.Z0( 4 );
                hCell1.R( 0 );

                headTable.d( hCell1 );

                j3 hCell2 = new j3( new k0( translator.translate("00208").equalsIgnoreCase("")?"Activity Report":translator.translate("00208"),fontb ) );
                hCell2.e1( 1 );
                hCell2.y1( 5 );
                hCell2.Z0( 4 );
                hCell2.k1( 8f );
                hCell2.R( 0 );

                headTable.d( hCell2 );

                AssetRecord asset = report.getAsset();

                headTable.d(createField((translator.translate("00093").equalsIgnoreCase("")?"Tag:":translator.translate("00093")+":"), 0, 5, 5, true));
                headTable.d(createField(asset.getTag(), 0, 5, 1, false));

                headTable.d(createField(fsAuthStr, 2, 5, 1, true));
                headTable.d(createField(report.getNumber(), 0, 5, 9, false));

                // A completion date of 01/01/1900 or none means the work is not completed yet
                if ( report.getCompletedDate().trim().equalsIgnoreCase( "01/01/1900" ) || report.getCompletedDate().trim().equalsIgnoreCase( "" ) ) {
                    headTable.d(createField((translator.translate("00182").equalsIgnoreCase("")? "Asset Description:" : translator.translate("00182")+":"), 0, 5, 6, true));
                    headTable.d(createField(asset.getDescription(), 0, 5, 2, false));

                    headTable.d(createField((translator.translate("00103").equalsIgnoreCase("")? "Scheduled:" : translator.translate("00103")+":"), 2, 5, 2, true));
                    headTable.d(createField(report.getScheduledDate(), 0, 5, 10, false));
                } else {
                    headTable.d(createField((!translator.translate("00182").equalsIgnoreCase("") ? translator.translate("00182") + ":" : "Asset Description:"), 0, 5, 4, true));
                    headTable.d(createField(asset.getDescription(), 0, 5, 0, false));

                    headTable.d(createField((translator.translate("00103").equalsIgnoreCase("")? "Scheduled:" : translator.translate("00103")+":"), 2, 5, 0, true));
                    headTable.d(createField(report.getScheduledDate(), 0, 5, 8, false));

                    headTable.d(createField(" ", 0, 5, 6, true));
                    headTable.d(createField(" ", 0, 5, 2, false));

                    headTable.d(createField((translator.translate("00076").equalsIgnoreCase("")? "Completed:" : translator.translate("00076")+":"), 2, 5, 2, true));
                    headTable.d(createField(report.getCompletedDate(), 0, 5, 10, false));
                }

                o3 fieldTable = new o3( 2 );
                fieldTable.z0( new int[] { 82, 182 } );
                fieldTable.u0( 264f );
                fieldTable.l0(true);

                UserRecord user = new UserRecord(report.getUserId());

                fieldTable.d(createField((translator.translate("00183").equalsIgnoreCase("")? "Inspector:" : translator.translate("00183")+":"), 0, 5, 0, true));
                fieldTable.d(createField(user.getName(), 0, 5, 0, false));

                fieldTable.d(createField((translator.translate("00154").equalsIgnoreCase("")? "Product Type:" : translator.translate("00154")+":"), 0, 5, 0, true));
                ToolRepository tool = new ToolRepository( asset.getProductTypeId() );
                fieldTable.d( createField( tool.getName(), 0, 5, 0, false ) );

                fieldTable.d(createField((translator.translate("00070").equalsIgnoreCase("")? "Asset Status:" : translator.translate("00070")+":"), 0, 5, 0, true));
                AssetStatus aStat = new AssetStatus( asset.getStatusId() );
                fieldTable.d( createField( aStat.getName(), 0, 5, 0, false ) );

                TrsnStore trsn = PDroidApp.getStore();
                if ( WorkerRepository.isWorkerEnabled() ) {

                    WorkerRepository worker = new WorkerRepository( asset.getWorkerId() );
                    fieldTable.d( createField( (translator.translate("00085").equalsIgnoreCase("")? "Worker:" : translator.translate("00085")+":"), 0, 5, 0, true ) );
                    fieldTable.d( createField( worker.getName(), 0, 5, 0, false ) );

                } else if ( !trsn.hidesComments() ) {

                    if ( !asset.getComments().trim().equalsIgnoreCase( "" ) ) {
                        fieldTable.d( createField( (translator.translate("00139").equalsIgnoreCase("")? "Comments:" : translator.translate("00139")+":"), 0, 5, 0, true ) );
                        fieldTable.d( createField( asset.getComments(), 0, 5, 0, false ) );

                    } else {
                        fieldTable.d( createField( " ", 0, 5, 0, true ) );
                        fieldTable.d( createField( " ", 0, 5, 0, false ) );
                    }
                } else {
                    fieldTable.d( createField( " ", 0, 5, 0, true ) );
                    fieldTable.d( createField( " ", 0, 5, 0, false ) );
                }

                j3 fCell = new j3( fieldTable );
                fCell.Z0( 2 );
                fCell.R( 0 );
                headTable.d( fCell );

                headTable.d(createField((translator.translate("00057").equalsIgnoreCase("")?"Location:":translator.translate("00057") + ":"), 2, 4, 0, true));
                headTable.d(createField(asset.getSite().getName() + '\n' + asset.getArea().getName() + '\n' + asset.getPosition().getName(), 0, 4, 0, false));

                k0 p = new k0( fsAuthStr + " " + report.getDescription(), fontb );

                j3 cell = new j3(p);

                cell.e1(0);
                cell.y1(5);
                cell.Z0(4);
                cell.o1(5);
                cell.l1(5);
                headTable.d(cell);

                headTable.F0(0, -1, (float) 34, (float) 803, wtr.R0());

            } catch (k_2 ex) {
            } catch (MalformedURLException ex) {
                Log.e("PDFCreator", "MalformedURL (RDHeaderFooter):" + ex.getMessage());
            } catch ( IOException ex ) {
                Log.e("PDFCreator", "IOException (RDHeaderFooter):" + ex.getMessage());
            }

            DateFormat dateFormat = new SimpleDateFormat(PDroidApp.getDateFormat() + " HH:mm:ss");
            java.util.Date date = new java.util.Date();

            d.b.a.a1.a0.g0(wtr.R0(), 2, new k0(String.format((translator.translate("00207").equalsIgnoreCase("")?"Page":translator.translate("00207")) + " %d", wtr.i1()), new o(o.b_2.HELVETICA, 9)), rect.D(), rect.x() - 22, 0);
            d.b.a.a1.a0.g0(wtr.R0(), 0, new k0((translator.translate("00209").equalsIgnoreCase("")?"Printed On: ":translator.translate("00209") + ": ") + dateFormat.format(date), new o(o.b_2.HELVETICA, 9)), rect.B(), rect.x() - 22, 0);
        }

        private byte[] getLogoBytes() {
            Bitmap bitmap;
            try {
                bitmap = ((BitmapDrawable) logo).getBitmap();
            } catch (NullPointerException nullPointerException) {
                bitmap = ((BitmapDrawable) b.j.d.c_2.h(
                        PDroidApp.getAppContext(), R.drawable.pervidireportlogo
                )).
                        getBitmap();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress( Bitmap.CompressFormat.PNG , 100, baos);
            byte[] imageInByte = baos.toByteArray();
            return imageInByte;
        }

        private j3 createField( String content, int align, int verticalAlign, int border, boolean bold ) {
            o font;
            if ( bold ) font = new o( o.b_2.HELVETICA, 9f, 1);
            else font = new o( o.b_2.HELVETICA, 9f);

            j3 cell = new j3( new k0( content, font ) );
            cell.k1( 2f );
            cell.e1( align );
            cell.y1( verticalAlign );
            cell.R( border );
            return cell;
        }
    }

    public PdfReportBuilder() {
    }

    public PdfReportBuilder( ReportType rtype, Drawable flogo ) {
        this.type = rtype;
        this.logo = flogo;
    }

    public PdfReportBuilder( ReportType rtype, Drawable flogo, Activity activity ) {
        this.type = rtype;
        this.logo = flogo;
        this.activity = activity;
    }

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

    public PdfReportBuilder( String accessPath, ReportType rtype, Drawable flogo ) {
        this.directory = accessPath;
        this.type = rtype;
        this.logo = flogo;
    }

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

    public boolean generate( String workOrderRecord ) {
        switch ( type ) {
            case REPAIR_DETAIL:
                return generateRepairDetail( workOrderRecord );
            case SITE_INSPECTION:
                return generateSiteInspection( workOrderRecord );
        }

        return false;
    }

    public boolean generateRepairDetail( String record ) {
        Translator translator = new Translator();

        j_2 doc = new j_2();

        o3 table = new o3( 2 );
        table.w0( 90f );

        String title;
        if ( translator.translate( "00101" ).equalsIgnoreCase( "" ) ) title = "DESCRIPTION";
        else title = translator.translate( "00101" );
        table.d( createTitleCell( title, 1, 5 ) );

        String result;
        if ( translator.translate( "00114" ).equalsIgnoreCase( "" ) ) result = "RESULTS";
        else result = translator.translate( "00114" );

        table.d( createTitleCell( result, 1, 5 ) );

        table.h0( 1 );

        RepairRecord rec = new RepairRecord( record );
        RepairDetail[] details = rec.getDetails();
        if ( details != null ) {
            Boolean usePdaId;
            String profileId = "";
            if ( TrsnStore.getInstance().isPdaIdEnabled() ) usePdaId = true;
            else usePdaId = false;
            for ( int i = 0; i < details.length; i++ ) {
                if ( usePdaId ) profileId = details[i].getPdaId();

                String diag = AttachmentDao.getPath( details[i].getId(), profileId, "D" );
                table.d( createCell( details[i].getLocation(), 0, 4 ) );
                String pType = details[i].getPartType();
                String cost = details[i].getPartCode();
                String qty = details[i].getQuantity();
                PartRecord part = new PartRecord( PartRecord.lookupId( cost.trim() ) );
                if ( !part.hasQuantity() ) qty = "";

                if ( ( ItemKinds.isPart( details[i].getPartType() ) || ItemKinds.isService( details[i].getPartType() ) ) && !cost.trim().toLowerCase().startsWith( "inspect" ) ) pType = pType + " - " + cost;

                table.d( createNameCell( pType, details[i].getManufacturer(), details[i].getModelNumber(), qty, diag, 1, 4 ) );
            }

            String imgName = AttachmentDao.getPath( rec.getNumber(), "", "K" );

            if ( !imgName.trim().equalsIgnoreCase( "" ) ) {
                try {
                    u image = u.P0( imgName );

                    image.D1( image.J() / 2, image.A() / 2);
                    image.J1( 9 );

                    j3 inspControl = new j3( image, false );
                    inspControl.Z0( 2 );
                    inspControl.R( 0 );

                    inspControl.e1( 2 );
                    inspControl.k1( 3 );
                    table.d(inspControl);
                } catch (d.b.a.c_2 ex) {
                    Log.e("PDFCreator", "BadElement (createRDPDF):" + ex.getMessage());
                } catch (MalformedURLException ex) {
                    Log.e("PDFCreator", "MalformedURL (createRDPDF):" + ex.getMessage());
                } catch (IOException ex) {
                    Log.e("PDFCreator", "IOException (createRDPDF):" + ex.getMessage());
                }
            }
        }

        try {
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

            doc.v(10, 10, 255, 50);

            RdHeaderFooter rdHF;
            rdHF = new RdHeaderFooter( rec, logoData );
            z4 wtr = z4.a1( doc, fOut );

            wtr.J1( "art", new l0( 36, 54, 559, 788 ) );
            doc.open();
            wtr.a2(rdHF);
            doc.c(table);
        } catch ( k_2 ex ) {
            Log.e( "PDFCreator", "DocumentException:" + ex );
            return false;
        } catch ( IOException ex ) {
            Log.e( "PDFCreator", "ioException:" + ex );
            return false;
        } finally {
            doc.close();
        }

        return true;
    }

    public boolean generateSiteInspection( String record ) {
        Translator translator = new Translator();

        j_2 doc = new j_2();

        o3 table = new o3( 6 );
        table.w0( 90f );
        try {
            table.z0( new int[] { 128, 102, 250, 80, 108, 160 } );
        } catch ( k_2 ex ) {
            ex.printStackTrace();
        }

        String title;
        if ( translator.translate( "00057" ).equalsIgnoreCase( "" ) ) title = "Location";
        else title = translator.translate( "00057" );
        table.d( createTitleCell( title, 1, 5 ) );

        String skuCellTitle;
        if ( translator.translate( "00212" ).equalsIgnoreCase( "" ) ) skuCellTitle = "SKU";
        else skuCellTitle = translator.translate( "00212" );
        table.d( createTitleCell( skuCellTitle, 1, 5 ) );

        String partCellTitle;
        if ( translator.translate( "00210" ).equalsIgnoreCase( "" ) ) partCellTitle = "Part";
        else partCellTitle = translator.translate( "00210" );
        table.d( createTitleCell( partCellTitle, 1, 5 ) );

        String qtyCellTitle;
        if ( translator.translate( "00205" ).equalsIgnoreCase( "" ) ) qtyCellTitle = "Qty";
        else qtyCellTitle = translator.translate( "00205" );
        table.d( createTitleCell( qtyCellTitle, 1, 5 ) );

        String msrpCellTitle;
        if ( translator.translate( "00242" ).equalsIgnoreCase( "" ) ) msrpCellTitle = "MSRP";
        else msrpCellTitle = translator.translate( "00242" );
        table.d( createTitleCell( msrpCellTitle, 1, 5 ) );

        String totalCellTitle;
        if ( translator.translate( "00128" ).equalsIgnoreCase( "" ) ) totalCellTitle = "Total";
        else totalCellTitle = translator.translate( "00128" );
        table.d( createTitleCell( totalCellTitle, 1, 5 ) );

        table.h0( 1 );

        RepairRecord rec = new RepairRecord( record );
        RepairDetail[] details = rec.getDetails();
        double grandTotal = 0.00;
        if ( details != null ) {
            for ( int i = 0; i < details.length; i++ ) {
                String[] replacementParts = RequestPart.listForDetail( details[i].getId() );
                double detailTotal = 0.00;
                if ( replacementParts == null ) continue;
                for ( int j = 0; j < replacementParts.length; j++ ) {
                    if ( j == 0 ) table.d( createCell( details[i].getLocation(), 0, 4 ) );
                    else table.d( createCell( "", 0, 4 ) );
                    RequestPart part = new RequestPart( replacementParts[j] );
                    PartRecord partItem = new PartRecord( part.getPartId() );

                    table.d( createCell( partItem.getSku(), 1, 4 ) );
                    table.d( createLabelCell( partItem.getName(), part.getNote(), 0, 4 ) );
                    String partCost = part.getQuantity();
                    if ( partCost.trim().equalsIgnoreCase( "" ) ) partCost = "0";
                    table.d( createCell( partCost, 1, 4 ) );
                    table.d( createCell( formatCurrency( partItem.getPrice() ), 2, 4 ) );

                    double partTotal = multiplyValues( part.getQuantity(), partItem.getPrice() );
                    detailTotal = detailTotal + partTotal;
                    if ( j + 1 == replacementParts.length ) {

                        table.d( createSubtotalRow( formatCurrency( Double.toString( partTotal ) ), formatCurrency( Double.toString( detailTotal ) ), 2, 4 ) );
                        grandTotal += detailTotal;
                    } else table.d( createAmountCell( formatCurrency( Double.toString( partTotal ) ), 2, 4 ) );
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
            if ( file.exists() ) file.delete();
            FileOutputStream fOut = new FileOutputStream( file );

            doc.v(10, 10, 225, 80);

            SiHeaderFooter siHF;

            siHF = new SiHeaderFooter( rec, logoData );

            z4 wtr = z4.a1( doc, fOut );
            wtr.J1( "art", new l0( 36, 54, 559, 788 ) );

            doc.open();
            wtr.a2( siHF );

            doc.c(table);

            o grandTotalFont = new o( o.b_2.HELVETICA, 13f, 1);

            j0 term = new j0( formatCurrency( Double.toString( grandTotal ) ), grandTotalFont );
            term.Y( 2 );
            term.d0( 40 );
            doc.c( term );
        } catch ( k_2 ex ) {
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

    private j3 createCell( String content, int align, int bottomPadding ) {
        o font1fb = new o( o.b_2.HELVETICA, 9f);
        k0 text1 = new k0( content, font1fb );

        j3 cell = new j3( text1 );
        cell.k1( 9f );
        cell.e1( align );
        cell.y1( bottomPadding );

        return cell;
    }

    // Bold cell spanning six columns
    private j3 createHeaderCell( String content, int align, int verticalAlign, int border ) {
        o fontHeader = new o( o.b_2.HELVETICA, 13f, 1);
        j3 cell = new j3( new k0( content, fontHeader ) );
        cell.k1( 9f );
        cell.Z0( 6 );
        cell.e1( align );
        cell.y1( verticalAlign );
        cell.R( border );

        return cell;
    }

    private j3 createTitleCell( String content, int align, int bottomPadding ) {
        o fontTitle = new o( o.b_2.HELVETICA, 10f, 1);
        k0 p = new k0( content, fontTitle );

        j3 cell = new j3( p );

        cell.c1( 20f );
        cell.e1( align );
        cell.y1( bottomPadding );

        return cell;
    }

    private j3 createNameCell( String pType, String manufacturer, String modelNumber, String qty, String configuration, int align, int bottomPadding ) {
        o font1fb = new o( o.b_2.HELVETICA, 9f);
        j3 cell = new j3();

        k0 nameCell = new k0( pType, font1fb );
        cell.l0( nameCell );

        if ( !qty.trim().equalsIgnoreCase( "" ) ) {
            k0 qtyCell = new k0( " ", font1fb );
            cell.l0( qtyCell );

            cell.l0( new k0( qty, font1fb ) );
        }

        if ( !manufacturer.trim().equalsIgnoreCase( "" ) ) {
            k0 n1Cell = new k0( " ", font1fb );
            cell.l0( n1Cell );

            cell.l0( new k0( manufacturer, font1fb ) );
        }

        if ( !modelNumber.trim().equalsIgnoreCase( "" ) ) {
            k0 n2Cell = new k0( " ", font1fb );
            cell.l0( n2Cell );

            cell.l0( new k0( modelNumber, font1fb ) );
        }

        if ( !configuration.trim().equalsIgnoreCase( "" ) ) {
            try {
                k0 n2Cell = new k0( " ", font1fb );
                cell.l0( n2Cell );

                u diagram = u.P0( configuration );
                diagram.D1( 150, 100 );
                diagram.J1( 9 );

                k0 qCell = new k0( " ", font1fb );
                cell.l0( qCell );

                cell.l0( diagram );
            } catch (d.b.a.c_2 ex) {
                Log.e("PDFCreator", "BadElement (createTableCell):" + ex.getMessage());
            } catch (MalformedURLException ex) {
                Log.e("PDFCreator", "MalformedURL (createTableCell):" + ex.getMessage());
            } catch (IOException ex) {
                Log.e("PDFCreator", "IOException (createTableCell):" + ex.getMessage());
            }
        }

        cell.k1( 9f );
        cell.e1( align );
        cell.y1( bottomPadding );
        return cell;
    }

    private j3 createSubtotalRow( String itemAmt, String total, int align, int bottomPadding ) {
        o font = new o( o.b_2.HELVETICA, 9f);
        o totalFontfb = new o( o.b_2.HELVETICA, 9f, 4);

        o3 innerTable = new o3( 2 );
        try {
            innerTable.z0(new int[]{60, 5});
        } catch (k_2 ex) {
            ex.printStackTrace();
        }

        j0 cellContent1 = new j0();
        cellContent1.add(new k0( itemAmt, totalFontfb ));
        cellContent1.add(new k0("\n\n"));
        cellContent1.add(new k0(total + " ", font));

        j3 innerCell1 = new j3( cellContent1 );
        innerCell1.e1( align );
        innerCell1.y1( bottomPadding );
        innerCell1.R( 0 );

        innerTable.d( innerCell1 );

        try {
            byte[] boxContent;
            boxContent = loadPngBytes(R.drawable.whitesquare);
            u prtBox = u.R0( boxContent );
            prtBox.D1( 8, 8 );

            j3 innerCell2 = new j3( prtBox, false );

            innerCell2.m1( 3 );
            innerCell2.e1( 0 );
            innerCell2.y1( 4 );
            innerCell2.R( 0 );
            innerTable.d( innerCell2 );

        } catch(d.b.a.c_2 ex) {
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        j3 cell = new j3( innerTable );

        cell.k1( 9f );
        cell.e1( align );
        cell.y1( bottomPadding );

        return cell;
    }

    private j3 createLabelCell( String label, String content, int align, int bottomPadding ) {
        o font1fb = new o( o.b_2.HELVETICA, 9f);
        j3 cell = new j3();
        k0 subcell = new k0( label, font1fb );
        cell.l0( subcell );

        if ( !content.trim().equalsIgnoreCase( "" ) ) {
            k0 n2Cell = new k0( " ", font1fb );
            cell.l0( n2Cell );

            cell.l0( new k0( content, font1fb ) );
        }

        cell.k1( 9f );
        cell.e1( align );
        cell.y1( bottomPadding );

        return cell;
    }

    private j3 createAmountCell( String amount, int align, int bottomPadding ) {
        o font = new o( o.b_2.HELVETICA, 9f);

        o3 innerTable = new o3( 2 );
        try {
            innerTable.z0(new int[]{60, 5});
        } catch (k_2 ex) {
            ex.printStackTrace();
        }

        j0 pcontent = new j0();

        pcontent.add( new k0( amount, font ) );

        j3 innerCell1 = new j3( pcontent );
        innerCell1.e1( align );
        innerCell1.y1( bottomPadding );
        innerCell1.R( 0 );

        innerTable.d( innerCell1 );

        try {
            byte[] boxContent;
            boxContent = loadPngBytes(R.drawable.whitesquare);

            u prtBox = u.R0( boxContent );
            prtBox.D1( 8, 8 );

            j3 innerCell2 = new j3( prtBox, false );

            innerCell2.m1( 3 );
            innerCell2.e1( 0 );
            innerCell2.y1( 4 );
            innerCell2.R( 0 );
            innerTable.d( innerCell2 );

        } catch(d.b.a.c_2 ex) {
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        j3 cell = new j3( innerTable );

        cell.k1( 9f );
        cell.e1( align );
        cell.y1( bottomPadding );

        return cell;
    }

    private static File getFile(String fileName, String folder) {
        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("File name cannot be empty.");
        }

        return new File(new File(PDroidApp.storagePath, folder), fileName);
    }

    private static Intent createViewIntent(File file) {
        Uri contentUri = FileProvider.getUriForFile(PDroidApp.getAppContext(), AUTHORITY, file);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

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
                    b.c.b.d_2.a_2 confirm = new b.c.b.d_2.a_2(activity, R.style.Theme_AppCompat_Dialog_Alert);
                    confirm.K(CommonHelper.getSettingOrDefault("00456", "Missing PDF reader"));
                    confirm.n(CommonHelper.getSettingOrDefault("00455", "Download one from Play store?"));
                    confirm.C(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.adobe.reader"));
                            activity.startActivity(i);
                        }
                    });
                    confirm.s(CommonHelper.getSettingOrDefault("00016", "CANCEL"), null);
                    confirm.O();
                }
            }
        }
        return exists;
    }

    public void openReport( Activity activity, SimpleCallback callback ) {
        final Intent intent;
        final String fileName_f = fileName;
        String path = "report.pdf";
        if (fileName_f != null) {
            path = fileName_f;
        }
        File file = getFile(path, "reports");

        if (file.exists()) {
            try {
                intent = createViewIntent(file);
                activity.startActivity(intent);
            } catch(ActivityNotFoundException ex) {
                callback.call();
            }
        }
    }

    private static String getFileName(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        String[] pieces = url.split("/");
        String name = pieces[pieces.length - 1];
        return name;
    }

    private String formatCurrency(String stringValue) {
        NumberFormat nf = NumberFormat.getCurrencyInstance(activity.getResources().getConfiguration().locale);
        BigDecimal value = new BigDecimal(stringValue);

        return nf.format(value);
    }

    private byte[] loadPngBytes(int res) {
        Bitmap bitmap;
        bitmap = ((BitmapDrawable)b.j.d.c_2.h(
                PDroidApp.getAppContext(), res
        ))
                .getBitmap();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
        return stream.toByteArray();
    }
}
