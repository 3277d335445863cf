/*
 * Drives the file-search screen: it loads a list of file servers over HTTP, sends the typed term
 * to every server over TCP, and merges their replies into one result list. A click on the search
 * button checks the term, shows a spinner, starts a three-second timer thread and calls search;
 * each server's reply then reaches resultHandler, which parses it with parseResults and adds the
 * rows to the adapter. The servers list is filled by loadChannels and read by search and
 * resultHandler, and reset must run before the first search so that session is set.
 */
package kr.co.valreto.android.orangefile;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.adapter.FileSearchAdapter;
import kr.co.valreto.android.orangefile.adapter.model.FileItem;
import kr.co.valreto.android.orangefile.common.ConnectionState;
import kr.co.valreto.android.orangefile.common.HttpClient;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.ServerInfo;
import kr.co.valreto.android.orangefile.common.ServerSession;
import kr.co.valreto.android.orangefile.common.TcpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPanel {
	private MainActivity mainActivity = null;
	private ProgressDialog progressDialog = null;
	private OrangeFileApp app = null;
	private ServerSession session = null;
	private ConnectionState helper = null;
	private MainWebController listener = null;
	private EditText searchInput = null;
	private ImageView closeButton = null;
	private Button searchButton = null;
	private FileSearchAdapter resultAdapter;
	/**
	 * Filled only by loadChannels; search opens one connection per entry, and resultHandler
	 * compares its size with receivedCount to tell when every server has answered.
	 */
	private ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
	private LinearLayout noResultView = null;
	private ListView resultList;
	/**
	 * Static, so it is shared by all instances; search sets it to zero and resultHandler raises it
	 * once for each message of any kind.
	 */
	public static int receivedCount = 0;
	
	public SearchPanel(Activity activity, MainWebController listener) {
		this.mainActivity = (MainActivity)activity;
		this.app = (OrangeFileApp)mainActivity.getApplication();
		this.listener = listener;
		helper = new ConnectionState();
		
		resultAdapter = new FileSearchAdapter(mainActivity);
		resultList = (ListView)mainActivity.findViewById(R.id.sb_list);
		resultList.setAdapter(resultAdapter);
		noResultView = (LinearLayout)mainActivity.findViewById(R.id.search_none);
		
		searchInput = (EditText)mainActivity.findViewById(R.id.txt_search);
		searchButton = (Button)mainActivity.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String searchTerm = searchInput.getText().toString();
				noResultView.setVisibility(View.GONE);
				
				if(searchTerm.trim().equals("")) {
					Toast.makeText(mainActivity.getApplicationContext(), "검색어를 입력해주세요", Toast.LENGTH_LONG).show();
					searchInput.setFocusable(true);
				}
				else {
					boolean isReady = false;
					// Byte count in the platform charset, UTF-8 on Android, where each Hangul
					// syllable takes 3 bytes: "ab" gives 2 and is refused, "abc" gives 3, one
					// syllable gives 3 and is refused, two syllables give 6.
					int len = searchTerm.getBytes().length;
					
					// Korean text needs at least 4 bytes, other text at least 3
					if(searchTerm.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
						isReady = (len >= 4);
					}
					else {
						isReady = (len >= 3);
					}
					
					if(isReady) {
						searchInput.clearFocus();
						
						// The timer thread and dismissHandler read this start time, so it must be
						// set before the thread starts.
						searchStartTime = SystemClock.uptimeMillis();
						progressDialog.show();
						
						// closes the progress dialog after 3 seconds even if not every server answered
						new Thread(new Runnable() {
							@Override
							public void run() {
								while(true) {
									if((SystemClock.uptimeMillis() - searchStartTime) > 3000) {
										// The thread only sends a message, and dismissHandler
										// touches the views on the thread that created this panel.
										dismissHandler.sendEmptyMessage(0);
										break;
									}
								}
								
								Logger.log("Dialog Thread Exit");
							}
						}).start();
						
						search(searchTerm);
					}
					else {
						Toast.makeText(mainActivity.getApplicationContext(), "검색어는 한글 2자 또는 영문 3자 이상이어야 합니다.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		closeButton = (ImageView)mainActivity.findViewById(R.id.btn_sb_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resultAdapter.clearItems();
				// Clears the flag on the controller so it knows the search frame is no longer
				// showing.
				listener.searchShown = false;
				
				// After this, search cannot build its message until reset creates a new session.
				session = null;
				mainActivity.findViewById(R.id.main_frame_home).setVisibility(View.VISIBLE);
				mainActivity.findViewById(R.id.main_frame_search).setVisibility(View.GONE);
			}
		});
		
		// Built after the click listener is set up, but the listener only reads this field when a
		// click happens, by which time it is set.
		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("잠시만 기다려주세요...");
		
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileItem item = (FileItem)resultAdapter.getItem(position);
				listener.showSearchResults(item);
			}
		});
	}
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = activity.getCurrentFocus();
		// With nothing focused there is no window token, so the method does nothing.
		if(focused == null) return;
		mgr.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}
	
	public void reset() {
		// Dismissed by the success or failure callback of loadChannels.
		progressDialog.show();
		session = new ServerSession();
		loadChannels();
		
		noResultView.setVisibility(View.GONE);
		resultAdapter.clearItems();
		resultAdapter.notifyDataSetChanged();
	}

	public void search(String query) {
		receivedCount = 0;
		resultAdapter.clearItems();
		resultAdapter.notifyDataSetChanged();
		
		// One message, session key then term then user id separated by '|', is sent unchanged to
		// every server.
		String msg = "MOBI/find " + session.getSessionKey() + "|" + query + "|" + app.userId;
		
		for(int i=0; i < servers.size(); i++) {
			ServerInfo node = servers.get(i);
			TcpClient tcpClient = new TcpClient(node.ip, Integer.parseInt(node.port));
			// Every client shares the same handler, so replies from all servers land in
			// resultHandler in arrival order.
			tcpClient.setHandler(resultHandler);
			tcpClient.serverName = node.name;
			tcpClient.connect(msg);
		}
	}
	
	private long searchStartTime;
	final Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Counted before the switch, so messages with what 0 or 1 also count toward the total,
			// though only a what of 3 checks it.
			receivedCount++;
			
			switch(msg.what) {
			case 0:
				break;
			case 1:
				break;
			case 3:
				String resultData = (String)msg.obj;
				ArrayList<FileItem>items = parseResults(resultData);
				
				for(int i=0; i < items.size(); i++) {
					resultAdapter.addItem(items.get(i));
				}
				
				resultAdapter.notifyDataSetChanged();

				// With 3 servers the spinner closes on the first reply of kind 3 that arrives once
				// three messages in all have been counted; the timer thread closes it regardless
				// after 3 seconds.
				if(servers.size() <= receivedCount) {
					progressDialog.dismiss();
					hideKeyboard(mainActivity);
					
					if(resultAdapter.getCount() == 0) {
						noResultView.setVisibility(View.VISIBLE);
					}
				} break;
			}
		}
	};
	
	/**
	 * Two items match when both name and serverName are equal; other fields are ignored.
	 */
	public boolean isDuplicate(ArrayList<FileItem> list, FileItem item) {
		for(int i=0; i < list.size(); i++) {
			if(list.get(i).name.equals(item.name) && list.get(i).serverName.equals(item.serverName)) {
				return true;
			}
		}
		
		return false;
	}
	
	// data: server^header>path\name|size|date|id|type>...
	public ArrayList<FileItem> parseResults(String data) {
		boolean isSuccess = false;
		String query = searchInput.getText().toString().trim();
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		// Text before the first '^' is taken as the server name; the part from there to the first
		// '>' is skipped as a header.
		int idx = data.indexOf("^");
		String server = data.substring(0, idx);
		String tmp = data.substring(idx+1);
		idx = tmp.indexOf(">");
		
		// With no '>' after the header the reply has no rows and an empty list comes back.
		if(idx >= 0) {
			tmp = tmp.substring(idx+1);
			String[] rows = tmp.split("\\>");
			
			if(rows.length > 0) {
				for(int i=0; i < rows.length; i++) {
					// An empty row ends parsing at once, returning the rows gathered so far.
					if(rows[i].equals("")) return items;
					
					FileItem f = new FileItem();
					String[] cols = rows[i].split("\\|");
					// Splits at the last backslash, so "a\b\c.txt" gives path "a\b" and name
					// "c.txt".
					int pos = cols[0].lastIndexOf("\\");
					
					f.serverName = server;
					f.path = cols[0].substring(0, pos);
					f.name = cols[0].substring(pos+1);
					f.size = cols[1];
					f.date = cols[2];
					f.fileId = Integer.parseInt(cols[3]);
					f.fileType = Integer.parseInt(cols[4]);
					f.nameMatched = true;
					isSuccess = true;
					
					// only the folder matched: show the folder once per server
					if(f.name.indexOf(query) < 0) {
						f.name = f.path;
						f.nameMatched = false;
						// Checked only for folder rows, so two folder rows with the same path from
						// one server become one entry, while file rows are always added.
						isSuccess = !isDuplicate(items, f);
					}
					
					if(isSuccess) items.add(f);
				}
			}
		}
		return items;
	}
	
	public void loadChannels() {
		RequestParams params = new RequestParams();
		params.put("action", "channel");
		params.put("user", app.userId);
		
		HttpClient.post("/mobile/app/app2.org", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					progressDialog.dismiss();
					JSONObject serverInfo = null;
					JSONArray serverList = (JSONArray)response.get("SERVER_LIST");
					// Cleared before parsing, so if an exception is thrown partway the list keeps
					// only the servers read until then.
					servers.clear();
					
					for(int i=0; i < serverList.length(); i++) {
						serverInfo = (JSONObject)serverList.get(i);
						
						ServerInfo node = new ServerInfo();
						node.name = (String)serverInfo.get("SERVER");
						node.ip = (String)serverInfo.get("SERVER_IP");
						node.port = (String)serverInfo.get("SERVER_PORT");
						servers.add(node);
					}
				}
				catch(Exception e) {
					Logger.log("getChannelData : " + e.getMessage());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				Logger.log("getChannelData Status Code:" + statusCode);
				Logger.log("getChannelData Error:" + error.getMessage());
				progressDialog.dismiss();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				// Passes a null text body on to the other failure handler so both paths log and
				// close the spinner the same way.
				onFailure(statusCode, headers, (String) null, error); // no reply at all, e.g. the service is unreachable
			}
		});
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds this panel; it shows the empty view when nothing arrived in time.
	 */
	private Handler dismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			hideKeyboard(mainActivity);
			
			if(resultAdapter.getCount() == 0) {
				noResultView.setVisibility(View.VISIBLE);
			}
		}
	};
}
