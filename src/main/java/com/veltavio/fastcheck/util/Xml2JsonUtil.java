/*
 * Turns check-result files under the external storage root into TestItemResult objects. An XML
 * file is walked by a pull parser into a list, with one object per sample carrying its
 * CheckRecord. A JSON file is read whole and bound to a single object by fastjson. getXmlResults
 * and getJsonResult take paths relative to that root, while readFileContent takes a full path,
 * opens it and hands the stream to parse. A directory path or any read or parse failure yields
 * null rather than an exception.
 */
package com.veltavio.fastcheck.util;

import android.os.Environment;
import android.util.Xml;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.bean.CheckRecord;
import com.veltavio.fastcheck.bean.TestItemResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Xml2JsonUtil {
    /**
     * Resolved once when the class loads; relative paths are joined to it with one "/", so
     * "res/a.xml" names res/a.xml directly under the storage root.
     */
    private static final File parentPath = Environment.getExternalStorageDirectory();

    public static List<TestItemResult> getXmlResults(String filePath){
        return readFileContent(parentPath.getAbsolutePath() + "/" + filePath);
    }

    public static TestItemResult getJsonResult(String filePath){
        InputStream instream = null;

        //打开文件
        File file = new File(parentPath.getAbsolutePath() + "/" + filePath);

        String json = "";
        if (file.isDirectory()) {
            return null;
        }
        try {
            instream = new FileInputStream(file);
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                String content = "";
                //分行读取
                while ((line = buffreader.readLine()) != null) {
                    // readLine strips line endings, so each line gets "\n" back; JSON treats these
                    // as whitespace between tokens.
                    content += line + "\n";
                }
                instream.close();//关闭输入流
                json = content;
                return JSONObject.parseObject(json,TestItemResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /*
    * 读取文件的内容
    * filePath xml文件路径
    * */
    public static List<TestItemResult> readFileContent(String filePath){
        InputStream instream = null;

        //打开文件
        File file = new File(filePath);

        if(file.isDirectory()){
            return null;
        }
        try {
            instream = new FileInputStream(file);
            if (instream != null) {
                // parse consumes the whole stream before returning, and the finally block then
                // closes it on success and failure alike.
                return parse(instream);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if(instream != null){
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }
        return null;
    }

    /**
     * Keeps at most one open sample and one open record: a sample start tag creates a
     * TestItemResult, CHECK_RECORD creates a CheckRecord, and the text children fill whichever is
     * open. The end tags attach the record to its sample and add the sample to the list. For
     * example, a sample with SAMPLE_NAME A and a CHECK_RECORD holding ITEM_NAME x gives a
     * one-element list whose item has name A and that record. Tag names match case-sensitively.
     */
    public static List<TestItemResult> parse(InputStream xml) throws Exception {
        List<TestItemResult> testItemResults = null; //TestItemResult集合
        TestItemResult testItemResult = null;
        CheckRecord checkRecord = null;
        XmlPullParser xmlPullParser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        xmlPullParser.setInput(xml,"UTF-8");              //设置输入流 并指明编码方式

        int eventType = xmlPullParser.getEventType();

        while(eventType != XmlPullParser.END_DOCUMENT){
            switch ((eventType)){
                case  XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the parser's first event, so the list exists before any
                    // tag is seen; a document without sample elements returns it empty.
                    testItemResults=new ArrayList<TestItemResult>();
                    break;
                case  XmlPullParser.START_TAG:
                    if(xmlPullParser.getName().equals("sample")){
                        testItemResult=new TestItemResult();
                    }else if(xmlPullParser.getName().equals("SAMPLE_NAME")){
                        // next() steps onto the text event so getText returns the element's
                        // content; the loop's own next() then reaches this element's end tag,
                        // which no branch acts on.
                        xmlPullParser.next();
                        testItemResult.setSampleName(xmlPullParser.getText());
                    }else if(xmlPullParser.getName().equals("SAMPLE_CLASS")){
                        xmlPullParser.next();
                        testItemResult.setSampleClass(xmlPullParser.getText());
                    }else if(xmlPullParser.getName().equals("CHECK_RECORD")){
                        checkRecord=new CheckRecord();
                    }else if(xmlPullParser.getName().equals("ITEM_NAME")){
                        xmlPullParser.next();
                        // A record field outside any CHECK_RECORD dereferences null; the exception
                        // leaves parse, and readFileContent turns it into a null result.
                        checkRecord.setItemName(xmlPullParser.getText());
                    }else if(xmlPullParser.getName().equals("RESULT_TIP")){
                        xmlPullParser.next();
                        checkRecord.setResultTip(xmlPullParser.getText());
                    }else if(xmlPullParser.getName().equals("RESULT_VALUE")){
                        xmlPullParser.next();
                        checkRecord.setResultValue(xmlPullParser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if(xmlPullParser.getName().equals("CHECK_RECORD")){
                        testItemResult.setCheckRecord(checkRecord);
                        checkRecord=null;
                    }else if(xmlPullParser.getName().equals("sample")){
                        testItemResults.add(testItemResult);
                        testItemResult=null;
                    }
                    break;
            }
            eventType=xmlPullParser.next();
        }
        return testItemResults;
    }


}
