package com.brimevio.gjwprogrammanager;

import android.util.Log;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class infoHandle extends DefaultHandler {
	private String preString;// 用于判断当前解析到那个字段
    private List<Info> List_Mp3_Infos; // 用于接收解析到的信息
    private Info Mp3_info;
    private String textString = "";// 当前字段已收到的文本，解析器可能分几次送来

    public infoHandle() {
        super();
    }

    public infoHandle(List<Info> list_Mp3_Infos) {
        super();
        List_Mp3_Infos = list_Mp3_Infos;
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
        textString = "";
        if (preString.equals("resource")) { // 每个resource元素对应一条信息
            Mp3_info = new Info(); // 如果是，重写构造一个新的MP3_info
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        preString = " ";// 未开始解析
        Log.d("DownFileActivity", "localName:"+localName);
        if (localName.equals("resource")) {
            List_Mp3_Infos.add(Mp3_info);
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        textString += new String(ch, start, length);
        String dateString = textString;
        Log.d("DownFileActivity", "dateString:"+dateString+"  ch:"+ch+"  start:"+start+"  length:"+length);
        if (preString.equals("id")) {
            Mp3_info.setId(Integer.parseInt(dateString));
            Log.d("DownFileActivity", "id:"+dateString);
        } else if (preString.equals("name")) {
            Mp3_info.setNameString(dateString);
            Log.d("DownFileActivity", "name:"+dateString);
        } else if (preString.equals("size")) {
            Mp3_info.setSize(Long.parseLong(dateString));
            Log.d("DownFileActivity", "size:"+dateString);
        } else if (preString.equals("content")) {
            Mp3_info.setContentString(dateString);
            Log.d("DownFileActivity", "content:"+dateString);
        } else if (preString.equals("type")) {
            Mp3_info.setType(Integer.parseInt(dateString));
            Log.d("DownFileActivity", "type:"+dateString);
        }
        else if (preString.equals("crc")) {
        	Mp3_info.setCRC(dateString);
        	Log.d("DownFileActivity", "crc:"+dateString);
        }
        else if (preString.equals("appdirnm")) {
        	Mp3_info.setAppDirName(dateString);
        	Log.d("DownFileActivity", "appdirnm:"+dateString);
        }
        else if (preString.equals("datadirnm")) {
        	Mp3_info.setDataDirName(dateString);
        	Log.d("DownFileActivity", "datadirnm:"+dateString);
        }
        else if (preString.equals("apkname")) {
        	Mp3_info.setApkName(dateString);
        	Log.d("DownFileActivity", "apkname:"+dateString);
        }
        else if (preString.equals("packagename")) {
        	Mp3_info.setPackageName(dateString);
        	Log.d("DownFileActivity", "packagename:"+dateString);
        }
        super.characters(ch, start, length);
    }

}
