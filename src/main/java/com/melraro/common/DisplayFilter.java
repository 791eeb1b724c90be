/*
 * Loads error-code texts from XML resources into a static table and formats them for display.
 * init(Context) parses two raw resources in turn through init(Context, InputStream, String). Its
 * SAX handler stores the text of each language element that matches the device language under the
 * code of the enclosing ErrorCode element. translate looks a code up, falls back to the stored
 * default message and appends the code. init must run first, because only init fills the table and
 * the fallback text.
 */
package com.melraro.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.melraro.android.mymodule.app2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.Assert;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DisplayFilter {
	private static final String tag = "DisplayFilter";
	private static final String NUMBER = "Number";
	private static final String INTEGER = "Integer";
	
	/**
	 * All calls share this table, and a code read again, as from the second resource, replaces the
	 * earlier text.
	 */
	private static SparseArray<String> sMap = new SparseArray<String>();
	/**
	 * This is read once when the class loads, so a later locale change is not seen.
	 */
	private static String sLanguage = Locale.getDefault().getLanguage();
	private static String sMsgIfNoExists;
	public static final String LANG_TAG_ZH_CN = "zh-CN";
	public static final String LANG_TAG_EN = "en";

	/**
	 * desc must contain a %s. For example, "Login failed: %s" with code 5 mapped to "Timeout"
	 * gives "Login failed: Timeout (5)".
	 */
	public static String translate(Context c, String desc, int errorCode){
		return String.format(desc, translate(c, errorCode));
	}
	
	public static void init(Context context){

		InputStream is = context.getResources().openRawResource(R.raw.error_explain);
		init(context, is, context.getResources().getString(R.string.error_other));
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		is = context.getResources().openRawResource(R.raw.error_explain_ex);
		init(context, is, context.getResources().getString(R.string.error_other));
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	

	private static final String ErrorCode = "ErrorCode";
	
	
	public static void init(Context context, InputStream is, String msgIfNoExists){
		sMsgIfNoExists = msgIfNoExists;
		
		final String LANGUAGE_LOCAL_NAME;
		if(sLanguage.equals("zh")||sLanguage.equals(LANG_TAG_ZH_CN)){
			LANGUAGE_LOCAL_NAME = LANG_TAG_ZH_CN;
		}else{
			LANGUAGE_LOCAL_NAME = LANG_TAG_EN;
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler needs namespace awareness to receive localName. With it off, localName may
		// be empty and no element would match.
		factory.setNamespaceAware(true);
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(new DefaultHandler() {
				private String mLastErrorCode = null;
				private String mLastLanguageTag= null;
				private final StringBuilder mText = new StringBuilder();
				
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					if(localName.equals(ErrorCode)){
						mLastErrorCode = attributes.getValue(NUMBER);
						if(mLastErrorCode == null){
							mLastErrorCode = attributes.getValue(INTEGER);
						}
					}else if(localName.equals(LANGUAGE_LOCAL_NAME)){
						mLastLanguageTag = localName;
						mText.setLength(0);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if(localName.equals(ErrorCode)){
						mLastErrorCode = null;
					}else if(localName.equals(LANGUAGE_LOCAL_NAME)){
						mLastLanguageTag = null;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					if(mLastLanguageTag!=null){
						// Text inside a language element with no ErrorCode code fails here with an
						// AssertionFailedError. Neither this method nor init catches it, so
						// parsing stops.
						Assert.assertNotNull(mLastErrorCode);
						try{
							int lastErrorCode = Integer.parseInt(mLastErrorCode);
							// SAX may split one text node across several calls, so text
							// accumulates in mText, which is cleared at each opening language tag,
							// and the map entry is rewritten each time. The last call leaves the
							// full text. A code that is not an integer is printed and skipped.
							String value = mText.append(ch, start, length).toString();
							sMap.put(lastErrorCode, value);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}

			});
			reader.parse(new InputSource(is));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
	}


	public static String translate(Context context, int errorCode) {
		String desc=sMap.get(errorCode);
		if(desc==null){
			desc = sMsgIfNoExists;
		}
		// The full-width brackets are used only when sLanguage is exactly "zh-CN"; otherwise code
		// 5 with text "Timeout" yields "Timeout (5)". Before any init, sMsgIfNoExists is null and
		// String.format prints it as "null".
		return String.format(LANG_TAG_ZH_CN.equals(sLanguage) ? "%s （%s）"
				: "%s (%d)", desc, errorCode);
	}
	
	public static String translate(int errorCode) {
		// translate(Context, int) never reads its context, so null is accepted.
		return translate(null, errorCode);
	}
}
