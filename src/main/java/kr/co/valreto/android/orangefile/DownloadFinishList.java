/*
 * Shows the activity's finished downloads and handles what the user does with each entry.
 * refreshList reads rows with status 2 from DownloadDatabase and drops rows whose file is gone
 * from disk. It then fills a fresh SelectableListAdapter and wires the edit, select-all, delete
 * and open-folder buttons. All state is static, so the constructor and init must run before any
 * static method, because each of them reads activity and database. Every removal path ends in
 * deleteRecord, which rebuilds the list through refreshList.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import kr.co.valreto.android.orangefile.adapter.SelectableListAdapter;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.FileChecker;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

public class DownloadFinishList {
    /**
     * Static so the static handlers and dialogs can reach it; each new instance overwrites it.
     */
    public static Activity activity;
    private static ListView fileList;
    public static SelectableListAdapter downloadAdapter;
    /**
     * True while the adapter shows selection controls; refreshList resets it to false along with
     * the header buttons.
     */
    public static boolean editMode;
    /**
     * Flipped by the select-all button, so a second press clears every mark set by the first.
     */
    public static boolean allSelected;
    private static FileUtils storageHelper;
    /**
     * Opened and closed around each query or delete rather than kept open between calls.
     */
    public static DownloadDatabase database;
    OrangeFileApp app;

    public DownloadFinishList(Activity activity) {
        DownloadFinishList.activity = activity;
    }

    /**
     * The database must be created before refreshList, because refreshList opens it straight away.
     */
    public void init() {
        app = (OrangeFileApp) activity.getApplication();

        database = new DownloadDatabase(activity);
        refreshList();

        storageHelper = new FileUtils(activity);
    }

    /**
     * Rebuilds the whole list on every call and resets edit mode, the edit label and the hidden
     * select-all and delete buttons, so any earlier selection is lost.
     */
    public static void refreshList() {
        editMode = false;
        allSelected = false;
        ((Button) activity.findViewById(R.id.edit)).setText("편집");
        activity.findViewById(R.id.selectAll).setVisibility(View.GONE);
        activity.findViewById(R.id.delete).setVisibility(View.GONE);

        // A new adapter on each refresh discards the old items, their marks and the old
        // selectMode.
        downloadAdapter = new SelectableListAdapter(activity);

        database.open();
        // status 2: finished downloads
        final ArrayList<DownloadItem> finishedItems = database.queryByStatus(2);
        database.close();
        // With no status 2 rows, the list layout is hidden and the empty view is shown, and no
        // button listeners are attached in that call.
        if (finishedItems.size() > 0) {
            activity.findViewById(R.id.downfinishlist_layout).setVisibility(View.VISIBLE);
            fileList = (ListView) activity.findViewById(R.id.downfinishlist);

            LinearLayout emptyView = (LinearLayout) activity.findViewById(R.id.downfinishlist_none);
            emptyView.setVisibility(View.GONE);

            ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
            for (int i = 0; i < finishedItems.size(); i++) {
                DownloadItem finishedItem = finishedItems.get(i);

                // A null or empty owner means the file was saved to the default download path.
                String savePath = finishedItem.owner;
                if (savePath == null || savePath.equals(""))
                    savePath = FileUtils.getDownloadPath();

                // Rows whose file no longer exists are deleted, so they do not come back on later
                // refreshes. The database is reopened because it was closed after the query.
                if (FileChecker.exists(savePath, finishedItem.fileName)) {
                    items.add(finishedItem);
                } else {
                    database.open();
                    database.deleteItem(finishedItem.fileName);
                    database.close();
                }
            }
            downloadAdapter.setItems(items);
            fileList.setAdapter(downloadAdapter);
            downloadAdapter.notifyDataSetChanged();

            // Each refresh sets the listeners again; a view keeps only the last listener set, so
            // earlier handlers are replaced rather than stacked.
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final DownloadItem item = (DownloadItem) downloadAdapter.getItem(position);
                    downloadAdapter.notifyDataSetChanged();

                    showItemMenu(item);
                }
            });

            final Button edit = (Button) activity.findViewById(R.id.edit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button selectAll = (Button) activity.findViewById(R.id.selectAll);
                    Button delete = (Button) activity.findViewById(R.id.delete);

                    // The test reads editMode before it is flipped below, so this branch handles
                    // leaving edit mode and the else branch handles entering it.
                    if (editMode) {
                        edit.setText("편집");
                        selectAll.setVisibility(View.GONE);
                        delete.setVisibility(View.GONE);
                    } else {
                        edit.setText("편집종료");
                        selectAll.setVisibility(View.VISIBLE);
                        delete.setVisibility(View.VISIBLE);
                    }

                    editMode = !editMode;

                    int count = downloadAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        // The new mode is pushed into the adapter's selectMode, and the adapter
                        // redraws rows with or without their selection controls.
                        downloadAdapter.selectMode = editMode;
                        downloadAdapter.notifyDataSetChanged();
                    }
                }
            });

            final Button selectAll = (Button) activity.findViewById(R.id.selectAll);
            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new value is copied into every item's paused field, which serves as the
                    // selection mark that the delete handler reads.
                    allSelected = !allSelected;

                    int count = downloadAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        DownloadItem item = (DownloadItem) downloadAdapter.getItem(i);
                        item.paused = allSelected;
                        downloadAdapter.notifyDataSetChanged();
                    }
                }
            });

            final Button delete = (Button) activity.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collects the items whose paused flag is set; when none is set, nothing
                    // happens and no menu opens.
                    int count = downloadAdapter.getCount();
                    final ArrayList<DownloadItem> deleteItems = new ArrayList<DownloadItem>();
                    for (int i = 0; i < count; i++) {
                        DownloadItem item = (DownloadItem) downloadAdapter.getItem(i);
                        if (item.paused) {
                            deleteItems.add(item);
                            Logger.log("DELETE FILE NAME : " + item.fileName);
                        }
                    }

                    if (deleteItems.size() > 0) {
                        showBatchMenu(deleteItems);
                    }
                }
            });

            final Button opendir = (Button) activity.findViewById(R.id.opendir);
            opendir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The path is built from the external storage root plus an Orangefile folder
                    // and handed to a chooser as a GET_CONTENT intent with the "resource/folder"
                    // type, so any app that handles that type can offer to browse it.
                    String dir = Environment.getExternalStorageDirectory() + File.separator + "Orangefile" + File.separator;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    Uri uri = Uri.parse(dir);
                    intent.setDataAndType(uri, "resource/folder");
                    activity.startActivity(Intent.createChooser(intent, "Open Folder"));
                }
            });

        } else {
            activity.findViewById(R.id.downfinishlist_layout).setVisibility(View.GONE);
            LinearLayout emptyView = (LinearLayout) activity.findViewById(R.id.downfinishlist_none);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes only the database row, matched by file name, and leaves the file on disk. It then
     * calls refreshList, which rebuilds the list and leaves edit mode.
     */
    public static void deleteRecord(String fileName) {
        database.open();
        database.deleteItem(fileName);
        database.close();
        DownloadFinishList.refreshList();
    }

    /**
     * After confirmation, deletes each file and then its row. Each deleteRecord runs a full
     * refreshList, so a batch of n items rebuilds the list n times. Cancel closes the dialog and
     * changes nothing.
     */
    public static void confirmBatchDelete(final ArrayList<DownloadItem> items) {
        Logger.log("--- DeleteFile2 : " + items.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("파일삭제");
        builder.setMessage("목록에서 삭제하시면 저장된 파일도 함께 삭제됩니다.")
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i < items.size(); i++) {
                            DownloadItem item = items.get(i);
                            FileUtils.deleteDownloadedFile(item);
                            deleteRecord(item.fileName);
                            downloadAdapter.notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * The single-item form of confirmBatchDelete: the file is deleted first, then deleteRecord
     * drops the row and refreshes the list.
     */
    public static void confirmDelete(final DownloadItem item) {
        Logger.log("--- deleteFile : " + item.fileName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("파일삭제");
        builder.setMessage("목록에서 삭제하시면 저장된 파일도 함께 삭제됩니다.")
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FileUtils.deleteDownloadedFile(item);
                        downloadAdapter.notifyDataSetChanged();
                        deleteRecord(item.fileName);
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Opens a downloaded file in an outside viewer. It stops with only a log entry when FileUtils
     * reports no storage path. The folder comes from owner, with the same fallback that
     * refreshList uses.
     */
    public static void playMedia(DownloadItem item) {
        Logger.log("----- Media Play Start -----");
        Logger.log("filename : " + item.fileName);

        Uri uri = null;

        String path = FileUtils.getStoragePath(false);
        if (path.equals("")) {
            Logger.log("SDCARD Error");
            return;
        }

        String folderPath = item.owner;
        if (folderPath == null || folderPath.equals(""))
            folderPath = FileUtils.getDownloadPath();

        Logger.log("MediaFile Path : " + folderPath + File.separator + item.fileName);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity,
                    "kr.co.valreto.android.orangefile.provider",
                    new File(folderPath + File.separator + item.fileName));
            Logger.log("Build.VERSION.SDK_INT >= N URI : " + uri.toString());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(folderPath + File.separator + item.fileName));
            Logger.log("Build.VERSION.SDK_INT < N URI : " + uri.toString());
        }

        if (item.icon.equals("video")) {
            if (FileUtils.isPackageInstalled("com.mxtech.videoplayer.ad", activity)) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                Logger.log("MX Player Free Installed");
            }
            // If both player packages are installed, this second setPackage overwrites the first,
            // so the intent targets this package.
            if (FileUtils.isPackageInstalled("com.mxtech.videoplayer.pro", activity)) {
                intent.setPackage("com.mxtech.videoplayer.pro");
                Logger.log("MX Player Pro Installed");
            }
            intent.setDataAndType(uri, "video/*");
            activity.startActivity(intent);
        } else if (item.icon.equals("picture")) {
            intent.setDataAndType(uri, "image/*");
            activity.startActivity(intent);
        } else {
            intent.setDataAndType(uri, "*/*");
            activity.startActivity(intent);
        }
    }

    /**
     * Menu for the marked items. Option 0 removes only their rows; option 1 asks for confirmation
     * through confirmBatchDelete, which also deletes the files.
     */
    public static void showBatchMenu(final ArrayList<DownloadItem> items) {
        final CharSequence[] menu = {"목록삭제", "파일삭제"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("파일메뉴");
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    for (int i = 0; i < items.size(); i++) {
                        DownloadItem item = items.get(i);
                        deleteRecord(item.fileName);
                    }
                } else if (which == 1) {
                    confirmBatchDelete(items);
                }
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * The which index follows the menu array order: 0 opens the file through playMedia, 1 removes
     * only the row, and 2 asks before deleting both the file and the row.
     */
    public static void showItemMenu(final DownloadItem item) {
        final CharSequence[] menu = {"바로보기", "목록에서삭제", "파일삭제"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("파일메뉴");
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    playMedia(item);
                } else if (which == 1) {
                    deleteRecord(item.fileName);
                } else if (which == 2) {
                    confirmDelete(item);
                }
            }
        });

        builder.create();
        builder.show();
    }

}
