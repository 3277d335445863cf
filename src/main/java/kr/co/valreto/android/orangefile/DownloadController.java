/*
 * Drives the download list screen: it loads items with status 1 from DownloadDatabase into a
 * DownloadListAdapter, routes list taps to dialogs for downloading, pausing, prioritising or
 * deleting, and starts transfers through DownloadManager after network, storage and orange-balance
 * checks. All state lives in static fields shared by every caller. The constructor must run first
 * to set activity, and init() must run before the other methods because it sets app and database
 * and builds the list. The mobile-network setting decides whether a download is refused, confirmed
 * through a dialog, or started at once. A Timer task refreshes the orange-count text every second
 * through the handler.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.valreto.android.orangefile.adapter.DownloadListAdapter;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.NetworkUtil;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;
import kr.co.valreto.android.orangefile.download.DownloadManager;

public class DownloadController {
    
	public static Activity activity;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that first loads
	 * this class; the refresh task uses it to update orangeCountView from outside the Timer
	 * thread.
	 */
	private static Handler handler = new Handler();
	public static OrangeFileApp app;	
	public static DownloadDatabase database;
	public static DownloadListAdapter adapter;
	public static ListView listView;
	public static TextView orangeCountView;	
	/**
	 * Within this class this flag is only assigned; every branch here that depends on a running
	 * transfer reads DownloadManager.downloading instead.
	 */
	public static boolean downloading;
	/**
	 * Set from the USING_MOBILE preference in init(), which only ever sets it to true and never
	 * back to false.
	 */
	public static boolean usingMobileNetwork;
	/**
	 * Set from the ALERT_DOWNLOAD preference in init(), which only ever sets it to true;
	 * showDownloadNotification does nothing while it is false.
	 */
	public static boolean alertOnDownload;
	public static int selectedIndex;
	/**
	 * Orange price of the download most recently started; showDownloadingMenu adds it back to
	 * app.orangeCount before switching to another item.
	 */
	public static int pendingPrice;
	public static Timer refreshTimer = new Timer();
	/**
	 * Holds the current refresh task so that a later init() can cancel it before scheduling a new
	 * one on the shared refreshTimer.
	 */
	private static TimerTask refreshTask;
	private static NotificationManager notificationManager;
	/**
	 * Rebuilt on every notification; the manager is fetched lazily on the first notification.
	 */
	private static NotificationCompat.Builder notificationBuilder;

	/**
	 * 생성자. 
	 * @param activity
	 */
	public DownloadController(Activity activity) {
		// Static, so a later instance replaces the activity used by every static method.
		DownloadController.activity = activity;
		AppInitializer.init(activity);
	}
	
	/**
	 * 다운로드 시작.
	 * @param {int} position 다운로드할 항목 위치. 범위를 벗어나면 첫 항목.
	 */
	public static void startDownload(final int position) {	
	    
		// Any position past the end falls back to 0, e.g. with 3 items, position 5 gives last 2
		// and index 0; a negative position is not clamped, and an empty list (last -1) does
		// nothing at all.
		int last =  adapter.getCount() - 1;
		int index = last < position ? 0 : position; 
        
		// 다운로드 할 파일이 있는 경우.
		if (last >= 0) {
			// 이미 다운로드 중이면 중지.
			if (DownloadManager.downloading) {
				// The running transfer is stopped before the network checks, so it stays stopped
				// even when a check below refuses the new download.
				downloading = false;
				DownloadManager.cancelDownload();
			}		    	
			// 네트워크가 연결되지 않은 경우
			if (!NetworkUtil.isConnected(activity)) {
	            Toast.makeText(activity, "네트워크에 연결 할 수 없습니다.", Toast.LENGTH_LONG)
	                    .show();
            } else {
                // One builder serves both mobile-network branches; which message and buttons it
                // gets depends on usingMobileNetwork.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle("파일다운로드 안내");

                // When mobile data is not allowed and the active network is mobile, only an
                // informational dialog is shown and nothing starts; its OK button does nothing.
                if (!usingMobileNetwork) {
                    if (NetworkUtil.getNetworkType(activity) == ConnectivityManager.TYPE_MOBILE) {
                        dialogBuilder
                                .setMessage(
                                        "현재 3G/4G 네트워크에 연결중입니다. " +
                                                "설정에서 [다운로드시 3G/4G 네트워크 사용]을 허용 후 이용하시기 바랍니다.")
                                .setCancelable(false)
                                .setPositiveButton("확인",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                        AlertDialog alert = dialogBuilder.create();
                        alert.show();
                        return;
                    }
                }

                // With mobile data allowed on a mobile network, the download waits for the user's
                // OK; the storage and balance checks then run inside the click handler, after this
                // method has already returned.
                if (usingMobileNetwork) {
                    if (NetworkUtil.getNetworkType(activity) == ConnectivityManager.TYPE_MOBILE) {
                        dialogBuilder
                                .setMessage(
                                        "현재 3G/4G 네트워크에 연결중입니다. " +
                                                "3G/4G 네트워크 사용시 과도한 데이터요금이 청구될 수 있습니다.")
                                .setCancelable(false)
                                .setPositiveButton("확인",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                DownloadItem header = (DownloadItem) adapter
                                                        .getItem(index);
                                                // fileSize is held as a string and parsed as a long
                                                // here; a non-numeric value throws
                                                // NumberFormatException out of the click handler.
                                                if (!FileUtils.hasEnoughSpace(Long.parseLong(header.fileSize))) {
                                                    showToast("저장공간이 부족하여 다운로드 할 수 없습니다.");
                                                } else if (app.orangeCount >= header.orange) {
                                                    // Price and position are recorded before
                                                    // DownloadManager.start so the pause and priority
                                                    // menus can refer to them later.
                                                    pendingPrice = header.orange;
                                                    header.position = index;
                                                    DownloadManager.downloadPosition = index;
                                                    DownloadManager.downloadDir = app.downloadPath;
                                                    downloading = true;
                                                    setItemChecked(header.position, true);
                                                    DownloadManager.start(header);
                                                } else {
                                                    showToast("오렌지가 부족합니다.\n오렌지 구매 후 이용하시기 바랍니다.");
                                                    return;
                                                }
                                            }
                                        })
                                .setNegativeButton("취소",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = dialogBuilder.create();
                        alert.show();
                        return;
                    }
                }

                // Any other network type goes on directly after a one-second pause of the calling
                // thread; an interruption is ignored.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                DownloadItem header = (DownloadItem) adapter.getItem(index);
                header.position = index;

                // Storage is checked before balance: with orangeCount 5 and an item costing 7 on a
                // roomy disk the balance toast shows, while a full disk shows the storage toast
                // whatever the balance.
                if (FileUtils.hasEnoughSpace(Long.parseLong(header.fileSize))) {
                    Logger.log("우선다운로드#1" + app.orangeCount);
                    if (app.orangeCount >= header.orange) {
                        pendingPrice = header.orange;
                        downloading = true;
                        DownloadManager.downloadPosition = index;
                        DownloadManager.downloadDir = app.downloadPath;
                        setItemChecked(header.position, true);
                        DownloadManager.start(header);
                    } else {
                        showToast("오렌지가 부족합니다.\n오렌지 구매 후 이용하시기 바랍니다.");
                    }
                } else {
                    showToast("저장공간이 부족하여 다운로드 할 수 없습니다.");
                }
            }
	    }
	}
	
	/**
	 * 다운로드 항목위에 체크표 설정.
	 * @param {int} position 항목 위치.
	 * @param {boolean} downloading true: 다운로드 중.
	 */
	public static void setItemChecked(int position, boolean downloading) {
		// Sets the item's download flag and redraws the list; position must index an existing
		// adapter item.
		DownloadItem header = (DownloadItem)adapter.getItem(position);
		header.download = downloading;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * DB의 헤더 정보를 삭제하고 목록을 다시 불러옴.
	 * @param {String} fileName 파일명.
	 */
	public static void removeFromDatabase(String fileName) {
		// Reloads the whole list afterwards, which replaces adapter with a new instance.
		database.open();
		database.deleteItem(fileName);
		database.close();
		loadDownloadList();
	}
	
	/**
	 * DB에서 다운로드 상태 변경
	 * @param {String} fileName 파일명.
	 * @param {int} status 상태값.
	 */
	public static void updateDownloadStatus(String fileName, int status) {
		// Unlike removeFromDatabase, the list is not reloaded here, so the screen keeps its
		// current items until loadDownloadList runs again.
		database.open();
		database.updateStatus(fileName, status);
		database.close();
	}
	
	/**
	 * 다운로드 알림 표시. 
	 * @param {String} title 타이틀.
	 * @param {String} content 내용.
	 * @param {String} ticker 사용되지 않음.
	 */
	public static void showDownloadNotification(String title, String content, String ticker) {
		if (alertOnDownload) {
			if (notificationManager != null) {
				// Notification id 1 is fixed, so each call removes and replaces the previous
				// download notification.
				notificationManager.cancel(1);
			} else {
				notificationManager = (NotificationManager) activity
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			
			Intent intent = new Intent(activity, MainActivity.class);
			// Tapping the notification opens MainActivity, and setAutoCancel removes it after the
			// tap.
			PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
			notificationBuilder = new NotificationCompat.Builder(activity)
			    .setSmallIcon(R.drawable.app_icon)
			    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
			    .setContentTitle(title) // 제목
			    .setContentText(content) // 내용
			    .setPriority(Notification.PRIORITY_HIGH)
			    .setVibrate(new long[] { 0, 500 }) // 진동 패턴
				.setContentIntent(pIntent)
				.setAutoCancel(true);
			notificationManager.notify(1, notificationBuilder.build());
		}
	}
	
	/**
	 * 파일 항목 클릭 시 파일 다운로드 & 삭제 메뉴 표시.
	 */
	public static void showFileMenu(final DownloadItem item) {
		// Index 0 starts a download and index 1 asks to delete; the download checks mirror
		// startDownload but use the tapped item and its stored position, and do not cancel a
		// running transfer.
		CharSequence[] cs = new CharSequence[] { "다운로드", "삭제" };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("파일메뉴");
		builder.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Logger.log("downloadDialog() : filename : " + item.fileName);
					if (!NetworkUtil.isConnected(activity)) {
                        Toast.makeText(activity, "네트워크에 연결 할 수 없습니다.", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                activity);
                        dialogBuilder.setTitle("파일다운로드 안내");

                        if (!usingMobileNetwork) {
                            // WiFi 확인
                            if (NetworkUtil.getNetworkType(activity) == ConnectivityManager.TYPE_MOBILE) {
                                // WiFi 아니면 다운로드 중단
                                dialogBuilder
                                        .setMessage(
                                                "현재 3G/4G 네트워크에 연결중입니다. " +
                                                        "설정에서 [다운로드시 3G/4G 네트워크 사용]을 허용 후 이용하시기 바랍니다.")
                                        .setCancelable(false)
                                        .setPositiveButton("확인",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });

                                AlertDialog alert = dialogBuilder.create();
                                alert.show();
                                return;
                            }
                        }

                        if (usingMobileNetwork) {
                            if (NetworkUtil.getNetworkType(activity) == ConnectivityManager.TYPE_MOBILE) {
                                // WiFi 아니면 경고 메시지
                                dialogBuilder
                                        .setMessage(
                                                "현재 3G/4G 네트워크에 연결중입니다. " +
                                                        "3G/4G 네트워크 사용시 과도한 데이터요금이 청구될 수 있습니다.")
                                        .setCancelable(false)
                                        .setPositiveButton("확인",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog, int id) {
                                                        // Same order as startDownload: storage first, then
                                                        // balance, both only after the user accepts the
                                                        // mobile-data warning.
                                                        if (!FileUtils.hasEnoughSpace(Long.parseLong(item.fileSize))) {
                                                            showToast("저장공간이 부족하여 다운로드 할 수 없습니다.");
                                                        } else if (app.orangeCount >= item.orange) {
                                                            pendingPrice = item.orange;
                                                            DownloadManager.downloadPosition = item.position;
                                                            DownloadManager.downloadDir = app.downloadPath;
                                                            downloading = true;
                                                            DownloadManager.start(item);
                                                            setItemChecked(item.position, true);
                                                        } else {
                                                            showToast("오렌지가 부족합니다.\n오렌지 구매 후 이용하시기 바랍니다.");
                                                        }
                                                    }
                                                })
                                        .setNegativeButton("취소",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });

                                AlertDialog alert = dialogBuilder.create();
                                alert.show();
                                return;
                            }
                        }

                        // On a non-mobile network this path starts without the one-second pause
                        // that startDownload makes.
                        if (FileUtils.hasEnoughSpace(Long.parseLong(item.fileSize))) {
                            Logger.log("다운로드#1" + app.orangeCount);
                            if (app.orangeCount >= item.orange) {
                                pendingPrice = item.orange;
                                DownloadManager.downloadPosition = item.position;
                                DownloadManager.downloadDir = app.downloadPath;
                                downloading = true;
                                DownloadManager.start(item);
                                setItemChecked(item.position, true);
                            } else {
                                showToast("오렌지가 부족합니다.\n오렌지 구매 후 이용하시기 바랍니다.");
                            }
                        } else {
                            showToast("저장공간이 부족하여 다운로드 할 수 없습니다.");
                        }
                    }
				} else {
					confirmDelete(item);
				}
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * 문서목록 불러오기.
	 */
	public static void loadDownloadList() {
		// A fresh adapter is created on every call, so code holding the previous one no longer
		// drives the list; only rows with status 1 are loaded.
		adapter = new DownloadListAdapter(activity);
		database.open();
		ArrayList<DownloadItem> items = database.queryByStatus(1);
		database.close();
		if (items.size() > 0) {
			listView = (ListView) activity.findViewById(R.id.downlist);
			listView.setVisibility(ListView.VISIBLE);
			LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.downlist_none);
			linearLayout.setVisibility(LinearLayout.GONE);
			adapter.setItems(items);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// The items are reloaded from the database, so the running item is marked again from
			// DownloadManager.downloadPosition.
			if (DownloadManager.downloading) {
				setItemChecked(DownloadManager.downloadPosition, true);
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					DownloadItem item = (DownloadItem) adapter.getItem(position);
					// Each tap stores the row position on the item and flips its paused flag
					// before any menu is chosen, whichever menu follows.
					item.position = position;
					item.setPaused(!item.isPaused());
					adapter.notifyDataSetChanged();
					// Idle taps get the file menu, a tap on the running item gets the pause
					// dialog, and any other tap during a transfer gets the priority menu.
					if (!DownloadManager.downloading) {
						showFileMenu(item);
					} else {
						if (DownloadManager.downloadPosition == position) {
							showCancelDialog(item);
						} else {
							showDownloadingMenu(item);
						}
					}
				}
			});
		} else {
			// This listView is a local variable, so the static listView field keeps its previous
			// value when the list is empty.
			ListView listView = (ListView) activity.findViewById(R.id.downlist);
			listView.setVisibility(ListView.GONE);
			LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.downlist_none);
			linearLayout.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	/**
	 * Long toast on the stored activity, used for every refusal message in this class.
	 */
	public static void showToast(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 다운로드 중지 팝업창.
	 * @param {DownloadItem} item 선택한 다운로드 문서.
	 */
	public static void showCancelDialog(final DownloadItem item) {
		Logger.log("다운로드중지 : " + item.fileName);
		CharSequence[] cs = new CharSequence[] { "일시중지" };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("파일메뉴");
		builder.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stops the running transfer and clears the tapped item's mark; item.position was
				// set by the list click handler before this dialog opened.
				if (which == 0) {
					adapter.notifyDataSetChanged();
					downloading = false;					
					DownloadManager.cancelDownload();
					setItemChecked(item.position, false);
				}
			}
		});
		builder.create();
		builder.show();
	}
	
	
	/**
	 * 사용자의 오렌지 카운트를 표시.
	 */
	public static void showOrangeCount() {
		// The user id comes from the USER_ID preference and is empty when unset.
		String message = String
				.format("%s님 사용가능한 오렌지는 %s개입니다.",
						AppInitializer.getString("USER_ID", ""),
						Long.toString(app.orangeCount));
		orangeCountView.setText(message);
	}
	
	/**
	 * 다운로드 중 다른 항목을 클릭했을 때의 메뉴.
	 * @param {DownloadItem} item 선택한 다운로드 문서.
	 */
	public static void showDownloadingMenu(final DownloadItem item) {
		Logger.log("다운로드중지1 : " + item.fileName);
		ArrayList<String> alResource = new ArrayList<String>();
		alResource.add("우선 다운로드");
		// The delete entry is added only when DownloadManager is not downloading, so which == 1
		// can be picked only in that case.
		if (!DownloadManager.downloading) {
			alResource.add("삭제");
		}
		CharSequence[] strRes = alResource.toArray(new CharSequence[alResource.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("파일메뉴");
		builder.setItems(strRes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// Adds back the price recorded for the current download before starting the
					// chosen one: with orangeCount 10, pendingPrice 3 and a chosen item costing
					// 12, the count becomes 13 and startDownload's check 13 >= 12 passes;
					// startDownload then overwrites pendingPrice.
					app.orangeCount += pendingPrice;
                    Logger.log("우선다운로드#2" + app.orangeCount);
					adapter.notifyDataSetChanged();
					downloading = false;					
					DownloadManager.cancelDownload();
					// Clears the mark on the old position before startDownload marks the new one,
					// so two rows are never marked at once.
					setItemChecked(DownloadManager.downloadPosition, false);					
					startDownload(item.position);
				} else if (which == 1) {
					Logger.log("--- delete file : " + item.fileName);
					confirmDelete(item);
				}
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * 파일삭제 확인 팝업.
	 * @param {DownloadItem} item 삭제할 다운로드 문서.
	 */
	public static void confirmDelete(final DownloadItem item) {
		Logger.log("파일삭제 : " + item.fileName);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("파일삭제");
		builder.setMessage("목록에서 삭제하시면 저장된 파일도 함께 삭제됩니다."
		).setCancelable(false).setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The stored file is deleted first; removeFromDatabase then drops the row
						// and reloads the list, replacing the adapter just notified.
						FileUtils.deleteDownloadedFile(item);
						adapter.notifyDataSetChanged();
						removeFromDatabase(item.fileName);
					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create();
		builder.show();
	}
	
	public void init() {
		// app and database must be set before loadDownloadList, which reads database, and before
		// any download method, which reads app.
		app = ((OrangeFileApp) activity.getApplication());
		database = new DownloadDatabase(activity);
		loadDownloadList();
		
		DownloadManager.userName = app.userId;
		
		// Only the value "1" enables a setting; any other value leaves the static flag as it
		// already was.
		if (AppInitializer.getString("USING_MOBILE", "0").equals("1")) {
			usingMobileNetwork = true;
		}
		
		if (AppInitializer.getString("ALERT_DOWNLOAD", "0").equals("1")) {
			alertOnDownload = true;
		}

		orangeCountView = (TextView) activity.findViewById(R.id.t_myorange);
		// Without a network no refresh task is started, so this message stays until init() runs
		// again.
		if (!NetworkUtil.isConnected(activity)) {
			orangeCountView.setText("네크워크에 연결 할 수 없습니다.");
		} else {
			// 1초마다 오렌지 카운트 갱신 (앞서 연 탭의 갱신은 멈춘다)
			if (refreshTask != null) refreshTask.cancel();
			// Runs at once and then every 1000 ms on the Timer thread; posting through handler
			// moves the text update onto the handler's looper thread.
			refreshTimer.scheduleAtFixedRate(refreshTask = new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {							
							showOrangeCount();
						}
					});
				}
			}, 0, 1000);
		}
		
	}
	
}
