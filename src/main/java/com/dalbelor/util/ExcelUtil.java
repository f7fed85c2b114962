/*
 * Static helpers built on the jxl library that create, fill, print and modify .xls workbooks. All
 * except update work on files in the folder returned by FileUtil.getWgxFolder. Both write methods
 * go through openWorkbook, which loads any existing workbook into a writable copy aimed at the
 * same file, so earlier cells survive. Each call then ends with write and close, which commit the
 * change. Every exception is caught and printed, so callers never learn that an operation failed.
 */
package com.dalbelor.util;

import java.io.File;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Excel工具类
 */
public class ExcelUtil {

    /**
     * 创建一个excel，并写入一行头文件
     * @param fileName 文件名称
     * @param colTitle 列头名称
     */
    public static void create(String fileName, String[] colTitle) {
        // Workbook.createWorkbook starts an empty workbook, so an existing file with this name is
        // replaced when write runs.
        try {
            File folder = FileUtil.getWgxFolder();
            WritableWorkbook book = Workbook.createWorkbook(new File(folder, fileName));
            WritableSheet sheet1 = book.createSheet("第一页", 0);
            for(int i = 0; i < colTitle.length; i++){
                // The jxl Label takes column first, then row, so title i goes into row 0, column
                // i.
                Label label = new Label(i, 0, colTitle[i]);
                sheet1.addCell(label);
            }
            // Nothing reaches the file until write, and close must follow it to finish the output.
            book.write();
            book.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * 打开已有的excel以写入，保留其中的数据；文件不存在时新建一个含Sheet1的excel
     * @param file 文件
     */
    private static WritableWorkbook openWorkbook(File file) throws Exception {
        // A missing file gets exactly one sheet, so the getSheet(0) calls in both write methods
        // always find a sheet.
        if (!file.exists()) {
            WritableWorkbook wwb = Workbook.createWorkbook(file);
            wwb.createSheet("Sheet1", 0);
            return wwb;
        }
        Workbook rwb = Workbook.getWorkbook(file);
        // The writable copy targets the same file it was read from; the reader is closed once the
        // copy holds the data, before anything is written back.
        WritableWorkbook wwb = Workbook.createWorkbook(file, rwb);//copy
        rwb.close();
        return wwb;
    }

    /**
     * 往excel的第row列写入一列数据
     * @param fileName 文件名称
     * @param row 列号
     * @param content excel 列数据
     */
    public static void write(String fileName, int row, String[] content) {
        try {
            // A null or empty name, or a negative index, is logged and the file is left untouched;
            // a null content array instead throws inside the try and is only printed.
            if(fileName == null || "".equals(fileName) || row < 0){
                Log.fe("excel write parm1 error");
                return;
            }
            File folder = FileUtil.getWgxFolder();
            WritableWorkbook wwb = openWorkbook(new File(folder, fileName));
            WritableSheet ws = wwb.getSheet(0);
            for(int i=0; i<content.length; i++) {
                // Here row is passed as the column, so the values run down that column from row 0;
                // with row=2 and {"a","b"}, cell C1 gets "a" and C2 gets "b".
                Label label = new Label(row, i, content[i]);
                ws.addCell(label);
            }
            wwb.write();
            wwb.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }


    /**
     * 在excel第col行第row列写入数据content
     * @param fileName 文件名称
     * @param row 列号
     * @param col 行号
     * @param content excel 单元格数据
     */
    public static void write(String fileName, int row, int col, String content) {
        try {
            if(fileName == null || "".equals(fileName) || row < 0 || col < 0){
                Log.fe("excel write parm2 error");
                return;
            }
            File folder = FileUtil.getWgxFolder();
            WritableWorkbook wwb = openWorkbook(new File(folder, fileName));
            WritableSheet ws = wwb.getSheet(0);
            // As in the other write, the row argument is the column index and col is the row
            // index; with row=1 and col=3 the text lands in B4.
            Label label = new Label(row,col,content);
            ws.addCell(label);
            wwb.write();
            wwb.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }


    /**
     * 打印表格内容及(0,0)单元格内容
     * @param FileName 文件名称
     * @param row 行号
     * @param col 列号
     * @return 文件名称
     */
    public static String read(String FileName, int row, int col) {
        // Only prints; the returned value is the file name passed in, and the row and col
        // arguments are never used.
        try {
            File folder = FileUtil.getWgxFolder();
            Workbook book = Workbook.getWorkbook(new File(folder, FileName));
            book.getNumberOfSheets();  //得到Excel的表的个数
            Sheet sheet = book.getSheet(0);  //得到Excel的第一个表
            int Rows = sheet.getRows();  //得到所有的行
            int Cols = sheet.getColumns();  //得到所有的列
            System.out.println("当前工作表的名字:"+sheet.getName());
            System.out.println("总行数:"+Rows);
            System.out.println("总列数:"+Cols);
            // The outer loop walks columns and getCell takes the column first, so each printed
            // line holds one column's cells, not one row's.
            for(int i=0;i<Cols;i++){
                for(int j=0;j<Rows;j++){
                    System.out.print(sheet.getCell(i, j).getContents()+"\t");
                }
                System.out.print("\n");
            }
            Cell cell1 = sheet.getCell(0, 0);
            String result = cell1.getContents();
            System.out.println(result);
            book.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        return FileName;
    }


    /**
     * 修改表格内容
     * @param filePath 路径、名称
     */
    public static void update(String filePath) {
        try {
            Workbook rwb = Workbook.getWorkbook(new File(filePath));
            // The workbook at filePath is copied into new.xls in the working folder; the source
            // file itself is never rewritten.
            WritableWorkbook wwb= Workbook.createWorkbook(new File(FileUtil.getWgxFolder(), "new.xls"), rwb);//copy
            WritableSheet ws = wwb.getSheet(0);
            WritableCell wc = ws.getWritableCell(0, 0);
            // If cell A1 is not a text label, the cast throws; the exception is caught and its
            // stack trace printed, and new.xls is not written.
            Label label = (Label)wc;
            label.setString("The value has been modified");
            wwb.write();
            wwb.close();
            rwb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
