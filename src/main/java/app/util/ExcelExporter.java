/*
 * Writes bracelet records to an .xls workbook with the jxl library. exportDevices picks a
 * timestamped path in the app's external files directory and calls initFormats to build the shared
 * fonts and cell formats. writeExcel then fills sheets of up to 65535 data rows, each with eight
 * columns: three zero-padded IDs, three names, record time and temperature. initFormats must run
 * before writeExcel, because the cell formats it uses are static fields that start null. Success
 * is reported as the file path and failure as null.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.dallarex.bracelet.entity.db.BraceletDevice;

import jxl.Workbook;
import jxl.WorkbookSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * excel导出管理器
 */

public class ExcelExporter {

    /**
     * Set only by initFormats and shared by every export.
     */
    public static WritableFont mTitleFormat,mBodyFormat,mValueFormat;
    public static WritableCellFormat mTitleCell, mBodyCell, mValueCell;

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat mFileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Rebuilt on every export. A WriteException is only printed, which can leave the later formats
     * unset.
     */
    public static void initFormats() {
        try {
            // 标题、表头、数据三种字体及单元格格式
            mTitleFormat = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            mTitleFormat.setColour(Colour.LIGHT_BLUE);
            mTitleCell = new WritableCellFormat(mTitleFormat);
            mTitleCell.setAlignment(Alignment.CENTRE);
            mTitleCell.setBorder(Border.ALL, BorderLineStyle.THIN);
            mTitleCell.setBackground(Colour.VERY_LIGHT_YELLOW);
            mBodyFormat = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            mBodyCell = new WritableCellFormat(mBodyFormat);
            mBodyCell.setAlignment(Alignment.CENTRE);
            mBodyCell.setBorder(Border.ALL, BorderLineStyle.THIN);
            mBodyCell.setBackground(Colour.GRAY_25);
            mValueFormat = new WritableFont(WritableFont.ARIAL, 10);
            mValueCell = new WritableCellFormat(mValueFormat);
            mBodyCell.setAlignment(Alignment.CENTRE);
            mValueCell.setBorder(Border.ALL, BorderLineStyle.THIN);
            mValueCell.setAlignment(Alignment.CENTRE);
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false when the workbook could not be created or written.
     */
    public static boolean writeExcel(String filePath, String[] title,List<BraceletDevice> dataList,String mUknown,String mTableName) {
        WritableWorkbook workbook = null;
        try {
            WorkbookSettings workbookSettings = new WorkbookSettings();
            workbookSettings.setEncoding("UTF-8");
            // 创建Excel工作薄
            workbook = Workbook.createWorkbook(new File(filePath),workbookSettings);
            WritableSheet sheet;
            final int MAX_SIZE = 65535;
            String[] titles = title;
            // Float division rounded up gives one sheet per 65535 records: 70000 records give 2
            // sheets, and an empty list gives none.
            int sheetNum = (int) Math.ceil(dataList.size()/(float)MAX_SIZE);
            for (int j = 0; j < sheetNum; j++) {
                // 分sheet保存内容
                sheet = workbook.createSheet(mTableName + j, j);
                sheet.addCell(new Label(0, 0, filePath, mTitleCell));

                for (int i = 0; i < titles.length; i++) {
                    // Header labels go on row 0, and each text gets the sheet index appended.
                    sheet.addCell(new Label(i, 0, titles[i] + j, mBodyCell));
                }
                //自定义行高和各列宽度
                sheet.setRowView(0,400);
                // Columns 0 to 2 hold IDs, 3 to 5 names, 6 time and 7 temperature, and the widths
                // follow that split.
                sheet.setColumnView(0,16);
                sheet.setColumnView(1,16);
                sheet.setColumnView(2,16);
                sheet.setColumnView(3,50);
                sheet.setColumnView(4,50);
                sheet.setColumnView(5,50);
                sheet.setColumnView(6,30);
                sheet.setColumnView(7,16);
                int size = dataList.size();
                // Full sheets take 65535 rows and the last sheet takes the rest. With 70000
                // records, sheet 1 takes 70000 - 65535 = 4465.
                int rowNum = j == sheetNum-1?size-MAX_SIZE*j :MAX_SIZE;
                for (int r = 0; r < rowNum; r++) {
                    // Row r of sheet j maps to list index r + 65535j, and data rows start at row
                    // 1, below the header.
                    BraceletDevice bean = dataList.get(r+MAX_SIZE*j);
                    // Five-digit zero padding: 258 becomes "00258". Values wider than five digits
                    // print in full.
                    String CompanyId = String.format(Locale.getDefault(),"%05d",bean.getCompanyID());
                    String MajorId =String.format(Locale.getDefault(),"%05d",bean.getMajorID());
                    String MinorId = String.format(Locale.getDefault(),"%05d",bean.getMinorID());
                    String CompanyName= bean.getCompanyName();
                    String MajorName = bean.getMajorName();
                    String MinorName = bean.getMinorName();
                    // Null or empty names fall back to the caller's placeholder text.
                    if (TextUtils.isEmpty(CompanyName)){
                        CompanyName = mUknown;
                    }
                    if (TextUtils.isEmpty(MajorName)){
                        MajorName = mUknown;
                    }
                    if (TextUtils.isEmpty(MinorName)){
                        MinorName = mUknown;
                    }
                    sheet.addCell(new Label(0, r + 1, CompanyId, mValueCell));
                    sheet.addCell(new Label(1, r + 1, MajorId, mValueCell));
                    sheet.addCell(new Label(2, r + 1, MinorId, mValueCell));
                    sheet.addCell(new Label(3, r + 1, CompanyName, mValueCell));
                    sheet.addCell(new Label(4, r + 1, MajorName, mValueCell));
                    sheet.addCell(new Label(5, r + 1,MinorName, mValueCell));
                    // A null record time makes the formatter throw, and the catch turns that into
                    // a false result.
                    sheet.addCell(new Label(6, r + 1,  mTimeFormat.format(bean.getRecordTime()), mValueCell));
                    sheet.addCell(new Label(7, r + 1,  bean.getTemperature()+"", mValueCell));
                    sheet.setRowView(r+1,400);
                }
            }
            // 写进文档
            workbook.write();
            // The finally block still closes the workbook after this. A failing close is only
            // printed, and the result stays true.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Close runs on both the success and failure paths. The workbook stays null when
            // createWorkbook itself fails.
            if (null != workbook) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static String exportDevices(Context context,List<BraceletDevice> data) {
        String ID1 = "ID1";
        String ID2 = "ID2";
        String ID3 = "ID3";
        String NAME1 = "Name1";
        String NAME2 = "Name2";
        String NAME3 = "Name3";
        String RECODE_TIME = "Time";
        String TEM = "Temp(\u2103)";
        String mUknown = "unknown";
        String mTableName = "table";

        String[] title = {
                ID1,
                ID2,
                ID3,
                NAME1,
                NAME2,
                NAME3,
                RECODE_TIME,
                TEM
        };
        // This is the root of the app's external files directory. It is null when external storage
        // is unavailable, and then nothing is exported.
        File file = context.getExternalFilesDir("");
        if (file!=null) {

            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                file.mkdirs();
            }
            // The name has minute resolution, so two exports in the same minute get the same file
            // name.
            String mTime = mFileNameFormat.format(new Date());
            String filePath = file.getAbsolutePath() + File.separator + mTime + ".xls";
            initFormats();
            // A failed export gives no path, so callers report the failure.
            return writeExcel(filePath, title, data, mUknown,mTableName) ? filePath : null;
        }else {
            return null;
        }
    }


}
