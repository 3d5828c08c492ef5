/*
 * Binds Info rows to a list layout and starts DownService when a row's button is tapped. Each
 * button carries a Holder tag holding its row views and current Info, and every holder registers
 * on the event bus. A click posts the clicked holder on the bus, and each holder then disables its
 * own button unless the ids match. The clicked holder is also stored in myReceiver.arr by id,
 * which is how download broadcasts reach the right progress bar and state text.
 */
package com.brimevio.gjwprogrammanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornetia.eventbus.EventBus;

import java.util.List;

public class ListViewAdapter extends ArrayAdapter<Info> implements View.OnClickListener{

	private Context _context;
	private int _resource;
	/**
	 * Holds only the row bound most recently. onClick reads the Info from the tapped button's
	 * Holder instead of this field.
	 */
	private Info item;

	public ListViewAdapter(Context context, int textViewResourceId,
			List<Info> objects) {
		super(context, textViewResourceId, objects);
		this._context = context;
		this._resource = textViewResourceId;
		Log.d("DownFileActivity", "ListViewAdapter ===  "+ objects.size());
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@SuppressWarnings("null")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		item = getItem(position);
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(_resource, null);
		}

		TextView tv = (TextView) v.findViewById(R.id.showcontent);
		tv.setText(item.getNameString());	
		
		TextView ts = (TextView) v.findViewById(R.id.showsize);
		ts.setText(FileUtils.Intance().toRightShow(item.getSize()));
		
		TextView tst = (TextView) v.findViewById(R.id.showstate);
		tst.setText("");
		
		Button bt = (Button) v.findViewById(R.id.button);
		// A recycled row already has a Holder tag, so only its max, id and Info are refreshed.
		// This keeps each holder registered on the bus once rather than once per bind.
		Holder holder  = (Holder)bt.getTag();
		if(holder == null){
			Holder temphold = new Holder();
			ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress);
			temphold.setProgress(pb);
			pb.setVisibility(View.GONE);
			Log.d("DownFileActivity", "getView >>>==  "+position + "    temphold:4   " + pb.getVisibility());
			// The bar's maximum is the entry's byte size, so a byte count in a progress broadcast
			// maps directly onto the bar.
			pb.setMax((int)item.getSize());
			temphold.setButton(bt);
			temphold.setStateView(tst);
			temphold.setId(item.getId());
			temphold.setInfo(item);
			bt.setTag(temphold);
			bt.setOnClickListener(this);
			EventBus.getInstatnce().register(temphold);
		}else{
			holder.getProgress().setMax((int)item.getSize());
			holder.setId(item.getId());
			holder.setInfo(item);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		Button btn = (Button)v;
		Holder holder = (Holder)btn.getTag();
		Info item = holder.getInfo();
		
		// The holder is stored before the service starts, so that progress broadcasts for this id
		// can find it.
		myReceiver.arr.put(holder.getId(), holder);
		
		Log.d("DownFileActivity", "ListViewAdapter onClick: "+holder.getId());
		ProgressBar progress = holder.getProgress();
		progress.setVisibility(View.VISIBLE);
		// The entry's content string is both appended to the server base to form the URL and used
		// as the saved file name.
		String downUrlString = "http://apk.download.example:8080/android_update/"+item.getContentString();
		String sdcardSave = "DownFile";
		String filename = item.getContentString();
		Intent it = new Intent();
		it.setClass(getContext(), DownService.class);
		
		// The params array is positional: URL, save directory, file name, id, size, type, crc, app
		// dir, data dir, apk name, package name.
		it.putExtra("params", new String[]{downUrlString, sdcardSave, filename, (""+holder.getId()), ""+holder.getInfo().getSize(), ""+holder.getInfo().getType(),holder.getInfo().getCRC(), holder.getInfo().getAppDirName(), holder.getInfo().getDataDirName(), holder.getInfo().getApkName(), holder.getInfo().getPackageName()});
		getContext().startService(it);
		// Every registered holder receives this post, including the clicked one, which re-enables
		// itself.
		EventBus.getInstatnce().post(holder);
	}
	
	class Holder{
		private Info info;
		private int id;
		private Button btn;
		private ProgressBar progress;
		private TextView tstate;
		public Holder(){
			Log.d("DownFileActivity", "new Holder");
		}
		
		public void setInfo(Info _info){
			info = _info;
		}
		
		public Info getInfo(){
			return info;
		}
		
		
		public void setId(int _id){
			id = _id;
		}
		
		public int getId(){
			return id;
		}
		
		
		public void setStateView(TextView _tstate){
			tstate = _tstate;
		}
		
		public TextView getStateView(){
			return tstate;
		}
		
		public void setButton(Button _btn){
			btn = _btn;
		}
		
		public Button getButton(){
			return btn;
		}
		
		public void setProgress(ProgressBar _progress){
			progress = _progress;
		}
		
		public ProgressBar getProgress(){
			return progress;
		}
		
		/**
		 * Disables and dims to alpha 100 of 255 every button whose holder id differs from the
		 * posted one, so only the clicked row stays usable.
		 */
		public void onEvent(Holder event) {
			
			int pid = event.getId();
			Log.d("DownFileActivity", "onEvent id: "+ id +"   pid:" + pid + "    Info id:" + info.getId());
			if(id != pid){
				btn.setEnabled(false);
				btn.getBackground().setAlpha(100);
			}else{
				btn.setEnabled(true);
			}
		}
	}
	
	public static class myReceiver extends BroadcastReceiver {
		
		/**
		 * The map is static so it is shared with onClick and outlives any single receiver
		 * instance. Entries are keyed by the holder's id.
		 */
		public static SparseArray<Holder> arr = new SparseArray<Holder>();
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String str = intent.getAction();
			// Any non-null action other than "sendbroadcast" is handled as a package event and
			// relayed to the bus as a string. A null action falls through to progress handling.
			if(str != null && !str.equals("sendbroadcast")){
				Log.d("DownFileActivity11", "myReceiver action: "+(str.equals(Intent.ACTION_PACKAGE_REMOVED)) + "   "+str);
				if(str.equals(Intent.ACTION_PACKAGE_REMOVED)){
					EventBus.getInstatnce().post("unstall");
				}else if(str.equals(Intent.ACTION_PACKAGE_ADDED)){
					EventBus.getInstatnce().post("install");
				}
				return;
			}
			String idstr = intent.getStringExtra("id");
			if(idstr == null) return;
			int id = Integer.parseInt(idstr);
			// Broadcasts are matched to a row only through the id stored by onClick.
			Holder holder = arr.get(id);
			ProgressBar pb = holder.getProgress();
			
			String statestr = intent.getStringExtra("state");
			if(statestr != null)
				holder.getStateView().setText(statestr);
			long size = intent.getLongExtra("size", 0l);
			Log.d("DownFileActivity", "statestr: "+statestr);
			// In the state whose text contains the marker, size and sizeper form a fraction that
			// is rescaled to the bar. For example, size 3, sizeper 10 and max 5,000,000 give
			// progress 1,500,000. Both must be non-zero, which avoids division by zero. In every
			// other state, size is treated as a byte count.
			if(statestr != null && statestr.contains("部署中")){
				long size1 = intent.getLongExtra("sizeper", 0l);
				Log.d("DownFileActivity", "statestr: "+size +"  "+ size1+"  "+pb.getMax());
				if(size != 0 && size1 != 0){
					size = size*pb.getMax()/size1;
					Log.d("DownFileActivity", "size: "+size);
					pb.setProgress((int)(size));
				}
			}else pb.setProgress((int)(size));
		}
	}
}
