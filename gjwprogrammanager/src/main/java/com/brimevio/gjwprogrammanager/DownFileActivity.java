/*
 * Fetches a resource list as XML from a fixed server on a background thread and shows it in a
 * ListView. The SAX parse fills Info objects through infoHandle. The result, or an error code,
 * goes back in one Message to a Handler made on the main thread, where brushUI sets the status
 * text and button state and refills the list behind the adapter. The list is saved in the instance
 * state bundle and restored in onCreate. A ListViewAdapter.myReceiver registered here receives the
 * "sendbroadcast" progress intents from DownService. The first fetch starts by itself when the
 * activity is created.
 */
package com.brimevio.gjwprogrammanager;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DownFileActivity extends Activity {

	/**
	 * Also used as the log tag by DownService.
	 */
	public static final String Tag = "DownFileActivity";

	public static final String host = "http://downloads.example:8080";

	private ListViewAdapter adapter1;

	private TextView showbrush;

	private ListView listView;

	private Button button;

	private Intent service;

	/**
	 * The single backing list given to every ListViewAdapter; it is restored from saved state and
	 * its contents are replaced by brushUI.
	 */
	private List<Info> list = new ArrayList<Info>();

	private Handler handler;

	/**
	 * Created once and reused, so the object registered in registeReceiver is the same one
	 * unregistered in onDestroy.
	 */
	private ListViewAdapter.myReceiver receiver;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_file);

		Log.d(Tag, "oncreate   " + savedInstanceState);
		// The bundle is non-null only when the activity is recreated; items are copied in before
		// the adapter is built around the list.
		if (savedInstanceState != null) {
			ArrayList infos = savedInstanceState.getParcelableArrayList("arraylist");
			Log.d(Tag, "oncreate --  " + infos);
			if (infos != null) {
				for (Object obj : infos) {
					list.add((Info) obj);
					Log.d(Tag, "oncreate>list  " + obj);
				}
			}
		}
		service = new Intent(this, DownService.class);
		button = (Button) findViewById(R.id.button1);
		showbrush = (TextView) findViewById(R.id.showbrush);
		listView = (ListView) findViewById(R.id.listView1);

		Mybutton btnlistener = new Mybutton();
		button.setOnClickListener(btnlistener);
		// Made on the main thread, so brushUI runs there even though parseXML posts from a worker
		// thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				brushUI(msg);
			}
		};
		adapter1 = new ListViewAdapter(DownFileActivity.this, R.layout.listview_item_file, list);
		// 为ListView视图选择适配器
		listView.setAdapter(adapter1);
		listView.setOnItemClickListener(new ItemLitener());
		// Calling the listener directly starts the first fetch; handler, button and showbrush must
		// already be set because the worker thread uses them.
		btnlistener.onClick(button);
		registeReceiver();
	}

	private void registeReceiver() {
		IntentFilter dynamic_filter = new IntentFilter();
		dynamic_filter.addAction(Intent.ACTION_PACKAGE_REMOVED);// 添加动态广播的Action
		dynamic_filter.addAction(Intent.ACTION_PACKAGE_ADDED);// 添加动态广播的Action
		dynamic_filter.addAction("sendbroadcast");// 添加动态广播的Action
		if (receiver == null) {
			receiver = new ListViewAdapter.myReceiver();
		}
		dynamic_filter.addDataScheme("package");
		registerReceiver(receiver, dynamic_filter);
	}

	@Override
	protected void onDestroy() {
		Log.d(Tag, "onDestroy --  ");
		super.onDestroy();
		unregisterReceiver(receiver);
		// DownService runs in this process: exit only when leaving for good before any download started
		if (isFinishing() && ListViewAdapter.myReceiver.arr.size() == 0)
			System.exit(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// The key "arraylist" must match the one read in onCreate; the cast holds because list
			// is created as an ArrayList.
			outState.putParcelableArrayList("arraylist", (ArrayList<Info>) list);
		}
		super.onSaveInstanceState(outState);
	}

	private void brushUI(Message msg) {
		Log.d(Tag, "brushUI: " + msg);
		if (msg != null) {
			Bundle bundle = msg.getData();
			String exception = bundle.getString("exception");
			// Each known error code sets its text and re-enables the button for a retry; any other
			// value, including the default left by a successful parse, clears the text.
			if (exception.equals("parsererr")) {
				showbrush.setText("xml解析错误");
				button.setEnabled(true);
			} else if (exception.equals("saxerr")) {
				showbrush.setText("xml解析器异常");
				button.setEnabled(true);
			} else if (exception.equals("urlerr")) {
				showbrush.setText("非法的网址");
				button.setEnabled(true);
			} else if (exception.equals("unreach")) {
				showbrush.setText("网络出错，请检查网络");
				button.setEnabled(true);
			} else if (exception.equals("refuse")) {
				showbrush.setText("服务器异常");
				button.setEnabled(true);
			} else if (exception.equals("ioerror")) {
				showbrush.setText("IO异常");
				button.setEnabled(true);
			} else {
				showbrush.setText("");
			}
			List<Info> lInfos = bundle.getParcelableArrayList("info");
			Log.d(Tag, "brushUI: " + lInfos);
			// No "info" entry means parsing never got as far as creating the list, so the button
			// is re-enabled.
			if (lInfos == null) {
				button.setEnabled(true);
			} else {
				Toast.makeText(DownFileActivity.this, exception + "  " + lInfos.size(), Toast.LENGTH_LONG).show();

				list.clear();
				// The new adapter wraps the same list object, which is then refilled with the
				// parsed items.
				adapter1 = new ListViewAdapter(DownFileActivity.this, R.layout.listview_item_file, list);
				// 为ListView视图选择适配器
				listView.setAdapter(adapter1);
				for (Info info : lInfos) {
					list.add(info);
				}
			}
		}
	}

	/**
	 * Runs on the worker thread; every path, including the early return, ends in the finally
	 * block, which posts exactly one message with an "exception" code and, when available, an
	 * "info" list.
	 */
	private void parseXML() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// Keep the parser from resolving external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		XMLReader reader;
		List<Info> infos = null;
		String result = "";
		InputStream is;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(host + "/android_update/resources_jyws.xml");

			connection = (HttpURLConnection) url.openConnection();
			int code = connection.getReadTimeout();
			if (code == 4) {
				Toast.makeText(getApplicationContext(), "请求超时", Toast.LENGTH_LONG).show();
				return;
			} else {
				is = connection.getInputStream();
			}
			SAXParser parser = factory.newSAXParser();
			reader = parser.getXMLReader();
			// Created only after the connection and parser are ready; a SAXException during parse
			// still sends whatever items were added before the failure.
			infos = new ArrayList<Info>();
			reader.setContentHandler(new infoHandle(infos));
			reader.parse(new InputSource(is));

		} catch (ParserConfigurationException e) {
			result = "parsererr";
			e.printStackTrace();
		} catch (SAXException e) {
			result = "saxerr";
			e.printStackTrace();
		} catch (MalformedURLException e) {
			result = "urlerr";
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// String.valueOf turns a null message into "null", which matches nothing and becomes
			// "ioerror"; a message containing "ECONNREFUSED" becomes "refuse".
			String message = String.valueOf(e.getMessage());
			if ((message.indexOf("ECONNREFUSED") != -1) || (message.indexOf("refused") != -1)) {
				result = "refuse";
			} else if ((message.indexOf("ENETUNREACH") != -1) || (message.indexOf("unreach") != -1)) {
				result = "unreach";
			} else
				result = "ioerror";
			Log.d(Tag, "ioerr: " + e.getMessage() + "  " + e.hashCode());

		} finally {
			// Disconnect runs on success, on every caught exception and on the early return.
			if (connection != null)
				connection.disconnect();
			Message mes = new Message();
			Bundle bdl = new Bundle();
			Log.d(Tag, "result: " + result + "   infos:" + infos);
			bdl.putString("exception", result);
			if (infos != null)
				bdl.putParcelableArrayList("info", (ArrayList<Info>) infos);
			mes.setData(bdl);
			handler.sendMessage(mes);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.down_file, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the waiting text and disables the button so only one fetch runs until brushUI
	 * re-enables it.
	 */
	class Mybutton implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showbrush.setText("请稍等，正在获取数据");
			v.setEnabled(false);
			new Thread(new NetRunnable()).start();
		}

	}

	/**
	 * Runs parseXML off the main thread so the network read does not block the UI.
	 */
	class NetRunnable implements Runnable {
		@Override
		public void run() {
			parseXML();
		}
	}

	/**
	 * 选项点击事件
	 */
	private class ItemLitener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only logs the click.
			Log.d(Tag, "startService id: " + parent + "   " + view + "   " + position + "   " + id);
		}
	}
}
