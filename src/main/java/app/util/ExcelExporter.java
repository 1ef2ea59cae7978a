package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.dallarex.bracelet.entity.db.BraceletDevice;

import d.l;
import d.r.m;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.write.WriteException;

/**
 * excel导出管理器
 */

public class ExcelExporter {

    public static d.r.j mTitleFormat,mBodyFormat,mValueFormat;
    public static d.r.i mTitleCell, mBodyCell, mValueCell;

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat mFileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static void initFormats() {
        try {
            // 标题、表头、数据三种字体及单元格格式
            mTitleFormat = new d.r.j(d.r.j.o, 14, d.r.j.q);
            mTitleFormat.a(d.p.e_2.l);
            mTitleCell = new d.r.i(mTitleFormat);
            mTitleCell.b(d.p.a_2.d);
            mTitleCell.a(d.p.b_2.b, d.p.c_2.e);
            mTitleCell.a(d.p.e_2.k);
            mBodyFormat = new d.r.j(d.r.j.o, 10, d.r.j.q);
            mBodyCell = new d.r.i(mBodyFormat);
            mBodyCell.b(d.p.a_2.d);
            mBodyCell.a(d.p.b_2.b, d.p.c_2.e);
            mBodyCell.a(d.p.e_2.o);
            mValueFormat = new d.r.j(d.r.j.o, 10);
            mValueCell = new d.r.i(mValueFormat);
            mBodyCell.b(d.p.a_2.d);
            mValueCell.a(d.p.b_2.b, d.p.c_2.e);
            mValueCell.b(d.p.a_2.d);
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }


    public static void writeExcel(String filePath, String[] title,List<BraceletDevice> dataList,String mUknown,String mTableName) {
        m workbook = null;
        try {
            d.m workbookSettings = new d.m();
            workbookSettings.a("UTF-8");
            // 创建Excel工作薄
            workbook = l.a(new File(filePath),workbookSettings);
            d.r.l sheet;
            final int MAX_SIZE = 65535;
            String[] titles = title;
            int sheetNum = (int) Math.ceil(dataList.size()/(float)MAX_SIZE);
            for (int j = 0; j < sheetNum; j++) {
                // 分sheet保存内容
                sheet = workbook.a(mTableName + j, j);
                sheet.a(new d.r.d_2(0, 0, filePath, mTitleCell));

                for (int i = 0; i < titles.length; i++) {
                    sheet.a(new d.r.d_2(i, 0, titles[i] + j, mBodyCell));
                }
                //自定义行高和各列宽度
                sheet.c(0,400);
                sheet.a(0,16);
                sheet.a(1,16);
                sheet.a(2,16);
                sheet.a(3,50);
                sheet.a(4,50);
                sheet.a(5,50);
                sheet.a(6,30);
                sheet.a(7,16);
                int size = dataList.size();
                int rowNum = j == sheetNum-1?size-MAX_SIZE*j :MAX_SIZE;
                for (int r = 0; r < rowNum; r++) {
                    BraceletDevice bean = dataList.get(r+MAX_SIZE*j);
                    String CompanyId = String.format(Locale.getDefault(),"%05d",bean.getCompanyID());
                    String MajorId =String.format(Locale.getDefault(),"%05d",bean.getMajorID());
                    String MinorId = String.format(Locale.getDefault(),"%05d",bean.getMinorID());
                    String CompanyName= bean.getCompanyName();
                    String MajorName = bean.getMajorName();
                    String MinorName = bean.getMinorName();
                    if (TextUtils.isEmpty(CompanyName)){
                        CompanyName = mUknown;
                    }
                    if (TextUtils.isEmpty(MajorName)){
                        MajorName = mUknown;
                    }
                    if (TextUtils.isEmpty(MinorName)){
                        MinorName = mUknown;
                    }
                    sheet.a(new d.r.d_2(0, r + 1, CompanyId, mValueCell));
                    sheet.a(new d.r.d_2(1, r + 1, MajorId, mValueCell));
                    sheet.a(new d.r.d_2(2, r + 1, MinorId, mValueCell));
                    sheet.a(new d.r.d_2(3, r + 1, CompanyName, mValueCell));
                    sheet.a(new d.r.d_2(4, r + 1, MajorName, mValueCell));
                    sheet.a(new d.r.d_2(5, r + 1,MinorName, mValueCell));
                    sheet.a(new d.r.d_2(6, r + 1,  mTimeFormat.format(bean.getRecordTime()), mValueCell));
                    sheet.a(new d.r.d_2(7, r + 1,  bean.getTemperature()+"", mValueCell));
                    sheet.c(r+1,400);
                }
            }
            // 写进文档
            workbook.c();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != workbook) {
                try {
                    workbook.b();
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
        File file = context.getExternalFilesDir("");
        if (file!=null) {

            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                file.mkdirs();
            }
            String mTime = mFileNameFormat.format(new Date());
            String filePath = file.getAbsolutePath() + File.separator + mTime + ".xls";
            initFormats();
            writeExcel(filePath, title, data, mUknown,mTableName);
            return filePath;
        }else {
            return null;
        }
    }


}
