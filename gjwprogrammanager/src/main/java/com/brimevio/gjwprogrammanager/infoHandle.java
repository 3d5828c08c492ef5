/*
 * Acts as a SAX handler that turns a resource-list XML into Info objects and appends them to the
 * list given at construction. startElement records the current element's local name and clears the
 * text buffer, and it starts a new Info at each resource element. characters appends text to the
 * buffer and stores the whole buffer in the matching field on every chunk. endElement adds the
 * finished Info when resource closes. Matching uses localName, so the parser must be
 * namespace-aware, and field elements must appear inside a resource element.
 */
package com.brimevio.gjwprogrammanager;

import android.util.Log;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class infoHandle extends DefaultHandler {
	private String preString;// 用于判断当前解析到那个字段
    private List<Info> infos; // 用于接收解析到的信息
    private Info info;
    private String textString = "";// 当前字段已收到的文本，解析器可能分几次送来

    /**
     * This constructor leaves the target list null, so only the list-taking constructor can
     * collect entries.
     */
    public infoHandle() {
        super();
    }

    public infoHandle(List<Info> infos) {
        super();
        this.infos = infos;
    }

    // 重写DefaultHandler的方法
    //接受文档开始事件
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    // 表示文档结束事件
    public void endDocument() throws SAXException {

        super.endDocument();// 这里是解析结束
    }

    //接受元素开始事件
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        preString = localName;
        // The buffer is cleared here so that text from the previous element never leaks into the
        // next field.
        textString = "";
        if (preString.equals("resource")) { // 每个resource元素对应一条信息
            info = new Info(); // 如果是，重写构造一个新的info
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Resetting the current name makes whitespace between elements match no field.
        preString = " ";// 未开始解析
        Log.d("DownFileActivity", "localName:"+localName);
        if (localName.equals("resource")) {
            infos.add(info);
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // The parser may split one value across calls, so the text builds up and each call
        // overwrites the field with the longer value. For example, chunks "12" then "34" set id to
        // 12 and then to 1234.
        textString += new String(ch, start, length);
        Log.d("DownFileActivity", "textString:"+textString+"  ch:"+ch+"  start:"+start+"  length:"+length);
        if (preString.equals("id")) {
            // Non-numeric text throws NumberFormatException, which propagates out of the parse.
            info.setId(Integer.parseInt(textString));
            Log.d("DownFileActivity", "id:"+textString);
        } else if (preString.equals("name")) {
            info.setNameString(textString);
            Log.d("DownFileActivity", "name:"+textString);
        } else if (preString.equals("size")) {
            info.setSize(Long.parseLong(textString));
            Log.d("DownFileActivity", "size:"+textString);
        } else if (preString.equals("content")) {
            info.setContentString(textString);
            Log.d("DownFileActivity", "content:"+textString);
        } else if (preString.equals("type")) {
            info.setType(Integer.parseInt(textString));
            Log.d("DownFileActivity", "type:"+textString);
        }
        else if (preString.equals("crc")) {
        	info.setCRC(textString);
        	Log.d("DownFileActivity", "crc:"+textString);
        }
        else if (preString.equals("appdirnm")) {
        	info.setAppDirName(textString);
        	Log.d("DownFileActivity", "appdirnm:"+textString);
        }
        else if (preString.equals("datadirnm")) {
        	info.setDataDirName(textString);
        	Log.d("DownFileActivity", "datadirnm:"+textString);
        }
        else if (preString.equals("apkname")) {
        	info.setApkName(textString);
        	Log.d("DownFileActivity", "apkname:"+textString);
        }
        else if (preString.equals("packagename")) {
        	info.setPackageName(textString);
        	Log.d("DownFileActivity", "packagename:"+textString);
        }
        super.characters(ch, start, length);
    }

}
