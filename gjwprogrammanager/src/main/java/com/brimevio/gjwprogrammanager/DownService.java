/*
 * Queues download jobs, one DownThread per start intent built from its "params" array, and runs at
 * most dealCount at once. onStart runs on the main thread: it skips a file name already queued or
 * running, appends new jobs to todealarr, then hands the intent to IntentService. onHandleIntent
 * on the worker thread polls once a second. Each pass, isOver broadcasts progress for each slot
 * and frees finished ones, and addSparse moves a queued job into a free slot. The methods touching
 * the shared arrays are synchronized on the service. Progress leaves as "sendbroadcast" intents
 * whose state codes are turned into display text.
 */
package com.brimevio.gjwprogrammanager;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class DownService extends IntentService {

	/**
	 * Starts closed; onDestroy opens it, which ends the polling loop in onHandleIntent.
	 */
	private ConditionVariable cv;

	/**
	 * Jobs not yet started, taken from the front in arrival order.
	 */
	private ArrayList<DownThread> todealarr;

	/**
	 * Slots for running threads; null marks a free slot.
	 */
	private DownThread[] dealarr;

	private static final int dealCount = 2;

	private Handler handler;

	private String[] dopaths = null;

	public DownService() {
		super("DownService");
		Log.d(DownFileActivity.Tag, "\r\n\r\n---Structure DownService: ");
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				String handlek = data.getString("handlek");

				Toast.makeText(getApplicationContext(), " onHandleIntent:" + handlek, Toast.LENGTH_LONG).show();
				Log.d(DownFileActivity.Tag, " handleMessage");
			}
		};
		cv = new ConditionVariable(false);
		todealarr = new ArrayList<DownThread>();
		dealarr = new DownThread[DownService.dealCount];
		// Read once and given to every thread.
		dopaths = FileUtils.Intance().getWritePaths();

	}

	public DownService(String name) {
		super(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(DownFileActivity.Tag, " DownService: onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		cv.open();
		super.onDestroy();
	}

	/**
	 * The params are positional and at least eleven are needed, otherwise indexing throws. Size
	 * and type parse as decimal and crc as hex, so "1f" gives 31; a bad number throws
	 * NumberFormatException.
	 */
	private DownThread newOneInfo(Intent intent) {
		DownThread thread = new DownThread(DownService.this);
		String[] params = intent.getStringArrayExtra("params");
		String downUrlString = params[0];
		String sdcardSave = params[1];
		String filename = params[2];
		String order = params[3];
		String sizestr = params[4];
		String typestr = params[5];
		String crc = params[6];
		String appdirnm = params[7];
		String datadirnm = params[8];
		String apknm = params[9];
		String packagenm = params[10];

		long size = Long.parseLong(sizestr);
		int type = Integer.parseInt(typestr);

		thread.setFileName(filename);
		thread.setAppDirName(appdirnm);
		thread.setDataDirName(datadirnm);
		thread.setApkName(apknm);
		thread.setPackageName(packagenm);
		thread.setUrlString(downUrlString);
		thread.setSdcardSave(sdcardSave);
		thread.setOrderId(order);
		thread.setSize(size);
		thread.setType(type);
		thread.setDoPaths(dopaths);
		thread.setCRC(Long.parseLong(crc, 16));
		thread.setContext(getApplicationContext());
		return thread;
	}

	/**
	 * Fills only the first free slot and then breaks, so with two free slots and two queued jobs
	 * the second starts on the next poll, one second later.
	 */
	private synchronized void addSparse() {
		for (int i = 0; i < dealarr.length; i++) {
			DownThread downThread = dealarr[i];
			if (downThread != null)
				continue;
			downThread = getFromToDealArrs();
			if (downThread != null) {
				dealarr[i] = downThread;
				dealarr[i].start();
			}
			break;
		}
	}

	/**
	 * Finished threads get one last broadcast and their slot is cleared. The result is true only
	 * when the queue is empty and no slot was occupied at the start of this pass, so a slot
	 * cleared now delays the end by one pass.
	 */
	private synchronized Boolean isOver() {
		Boolean dealisover = true;
		for (int i = 0; i < dealarr.length; i++) {
			DownThread downThread = dealarr[i];
			if (downThread != null) {
				dealisover = false;
				long downsizeper = downThread.DOWNSizePer();
				downThread.DOWNSize().longValue();
				if (downThread.getState() == Thread.State.TERMINATED) {
					SendBroadcast(downThread.getOrderId(), downThread.DOWNSize().longValue(),
							downThread.getDownState(), downsizeper);
					dealarr[i] = null;
				} else {
					// For "layout" the broadcast carries getCursize and getCurTotalsize in place
					// of the downloaded size and per-second size.
					if (downThread.getDownState() == "layout") {
						SendBroadcast(downThread.getOrderId(), downThread.getCursize(), downThread.getDownState(),
								downThread.getCurTotalsize());
					} else {
						SendBroadcast(downThread.getOrderId(), downThread.DOWNSize().longValue(),
								downThread.getDownState(), downsizeper);
					}
				}
			}

		}
		return ((todealarr.size() > 0) || (!dealisover)) ? false : true;
	}

	private DownThread getFromToDealArrs() {
		// Returns null when the queue is empty, so addSparse starts nothing.
		return (todealarr.size() > 0) ? todealarr.remove(0) : null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(DownFileActivity.Tag, "onStartCommand: ");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public synchronized void onStart(Intent intent, int startId) {
		Log.d(DownFileActivity.Tag, "onStart-Serviceid1: ");
		String[] params = intent.getStringArrayExtra("params");
		String filename = params[2];
		Boolean hasThread = false;
		for (DownThread thread : todealarr) {
			if (thread.getFileName().equals(filename)) {
				hasThread = true;
				Log.d(DownFileActivity.Tag, "onStart--ishaved:--");
				break;
			}
		}
		if (!hasThread) {
			for (DownThread thread : dealarr) {
				if (thread != null && thread.getFileName().equals(filename)) {
					hasThread = true;
					Log.d(DownFileActivity.Tag, "onStart--1ishaved:--");
					break;
				}

			}
		}
		Log.d(DownFileActivity.Tag, "onStart-Serviceid2: " + hasThread);
		if (!hasThread) {
			DownThread dt = newOneInfo(intent);
			todealarr.add(dt);
		}
		Log.d(DownFileActivity.Tag, "onStart-Serviceid3: ");
		Thread.currentThread().setName("Service_main");
		Log.d(DownFileActivity.Tag, "onStart-Serviceid: ");
		super.onStart(intent, startId);
	}

	public void sendMessage(String msg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("handlek", msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Sends zero sizes and an empty state, which matches no code and is broadcast unchanged.
	 */
	private void SendBroadcast(String id) {
		SendBroadcast(id, 0L, "", 0L);
	}

	private void SendBroadcast(String id, long size, String state, long sizeper) {
		Intent intent2 = new Intent("sendbroadcast");
		// The package URI lets the activity's receiver, registered with the package scheme, match
		// this intent.
		intent2.setData(Uri.parse("package://"));
		intent2.putExtra("id", id);
		intent2.putExtra("size", size);
		intent2.putExtra("sizeper", sizeper);
		// Both sizes are converted for display, but only "startdown" uses them; any unlisted code
		// is sent as given.
		String sizeperstr = FileUtils.Intance().toRightShow(sizeper);
		String sizestr = FileUtils.Intance().toRightShow(size);
		if (state.equals("init")) {
			state = "等待";
		} else if (state.equals("startcon")) {
			state = "连接中";
		} else if (state.equals("startdown")) {
			state = "下载中  速度:" + sizeperstr + "/s  已下载:" + sizestr;
		} else if (state.equals("layout")) {
			state = "部署中";
		} else if (state.equals("zlayout")) {
			state = "部署完成";
		} else if (state.equals("success1")) {
			state = "修复文件部署成功";

		} else if (state.equals("success2")) {
			state = "安装文件部署成功";

		} else if (state.equals("nogjw")) {
			state = "修复失败，没有找到管教王安装目录";

		} else if (state.equals("error1")) {
			state = "下载文件出错，请重新开始";

		} else if (state.equals("error2")) {
			state = "下载异常";

		} else if (state.equals("error3")) {
			state = "校验失败，下载文件出错，请重新开始";
		} else if (state.equals("installok")) {
			state = "成功";
		} else if (state.equals("installfail")) {
			state = "安装失败";
		} else if (state.equals("failsd1")) {
			state = "修复失败，下载过程没有足够的存储空间";

		} else if (state.equals("failsd2")) {
			state = "安装失败，下载过程没有足够的存储空间";

		} else if (state.equals("overtime1")) {
			state = "修复失败，连接超时";

		} else if (state.equals("overtime2")) {
			state = "安装失败，连接超时";

		} else if (state.equals("failunzip1")) {
			state = "修复失败，解压空间不足";

		} else if (state.equals("failunzip2")) {
			state = "安装失败，解压空间不足";

		} else if (state.equals("uninstallgjw")) {
			state = "正在卸载管教王";

		} else if (state.equals("installgjw")) {
			state = "正在安装管教王";

		} else if (state.equals("recon")) {
			state = "下载超时，重新连接";

		}
		intent2.putExtra("state", state);
		sendBroadcast(intent2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// block waits up to one second and returns true once cv is opened. On a fresh queue isOver
		// is false, so addSparse starts the first job.
		while (!cv.block(1000)) {
			if (isOver()) {
				Log.d(DownFileActivity.Tag, "onHandleIntent--isover: ");
				break;
			} else {
				addSparse();
			}
		}
	}
}
