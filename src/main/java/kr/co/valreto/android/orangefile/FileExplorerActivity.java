/*
 * Folder picker that lets the user browse directories, create a subfolder, and choose a writable,
 * readable folder as the download location. onCreate opens the folder from the save_dir extra, or
 * /storage/ when the intent has no extras, and loadDirectory fills the list with its subfolders.
 * The pathText label holds the folder being shown, and the choose and new-folder buttons act on
 * it, so item clicks update it together with currentDir. Choosing saves the path under
 * DOWNLOAD_PATH and returns it as the downloadPath extra with RESULT_OK.
 */
package kr.co.valreto.android.orangefile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.valreto.android.orangefile.adapter.FileListAdapter;
import kr.co.valreto.android.orangefile.adapter.model.FileListItem;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.Logger;

public class FileExplorerActivity extends AppCompatActivity {
    private File currentDir;
    private FileListAdapter adapter;
    private ListView fileList;
    private Context context;
    private TextView pathText;
    private Button chooseButton;
    private Button folderButton;
    private ImageView closeButton;
    /**
     * Default start folder, replaced by the save_dir extra whenever the launching intent carries
     * extras.
     */
    private String startPath = "/storage/";

    // lists only directories; files are collected but not shown
    private void loadDirectory(File dir) {
        // If listFiles returns null the loop throws, and the empty catch leaves only the parent
        // entry in the list.
        final File[] files = dir.listFiles();
        List<FileListItem> directoryList = new ArrayList<FileListItem>();
        List<FileListItem> fileList = new ArrayList<FileListItem>();

        try {
            for (File file : files) {
                Date lastModDate = new Date(file.lastModified());
                DateFormat formater = DateFormat.getDateTimeInstance();
                String date_modify = formater.format(lastModDate);
                if (file.isDirectory()) {
                    File[] fbuf = file.listFiles();
                    // A subfolder whose listFiles returns null is shown with 0 items; exactly one
                    // child gives "1 item", any other count gives "items".
                    int buf = 0;
                    if (fbuf != null) {
                        buf = fbuf.length;
                    } else buf = 0;
                    String num_item = String.valueOf(buf);
                    if (buf == 1) {
                        num_item = num_item + " item";
                    } else {
                        num_item = num_item + " items";
                    }

                    directoryList.add(new FileListItem(file.getName(), num_item, date_modify,
                            file.getAbsolutePath(), "directory_icon"));

                } else {
                    fileList.add(new FileListItem(file.getName(), file.length() + " Byte", date_modify,
                            file.getAbsolutePath(), "file_icon"));
                }
            }
        } catch (Exception e) {}
        Collections.sort(directoryList);
        Collections.sort(fileList);
        // The parent entry goes at index 0 unless dir has no parent, as for the root folder.
        if (dir.getParent() != null) {
            directoryList.add(0,
                new FileListItem("상위폴더...", "Parent Directory", "", dir.getParent(), "directory_up"));
        }

        adapter = new FileListAdapter(getApplicationContext(), R.layout.file_view, directoryList);
        // The local fileList list shadows the ListView field of the same name, so the field is
        // reached through this.
        this.fileList.setAdapter(adapter);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every listed item is a folder or the parent entry, so each click navigates unless
            // the path is exactly "//", which only logs Root.
            FileListItem o = adapter.getItemAt(position);
            String msg = "Root";
            if (o.getIconName().equalsIgnoreCase("directory_icon") || o.getIconName().equalsIgnoreCase("directory_up")) {
                // pathText is updated along with currentDir because the choose and new-folder
                // buttons read the folder from the label, not from currentDir.
                if (!"//".equals(o.getPath())) {
                    currentDir = new File(o.getPath());
                    pathText.setText(o.getPath());
                    loadDirectory(currentDir);
                    msg = "Current Dir : " + currentDir;
                }
                Logger.log(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileexplorer);

        // The application context serves preferences, the adapter and toasts, while the dialog
        // below is built on FileExplorerActivity.this because an AlertDialog needs an activity
        // window.
        context = getApplicationContext();
        AppInitializer.init(context);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startPath = extras.getString("save_dir");
        }

        fileList = (ListView) findViewById(R.id.file_explorer);
        fileList.setOnItemClickListener(itemClickListener);

        chooseButton = (Button) findViewById(R.id.btn_choice);
        folderButton = (Button) findViewById(R.id.btn_folder);
        closeButton = (ImageView) findViewById(R.id.btn_download_folder_close);
        pathText = (TextView) findViewById(R.id.download_path);

        pathText.setText(startPath);
        pathText.setEllipsize(TextUtils.TruncateAt.END);

        currentDir = new File(startPath);
        loadDirectory(currentDir);

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the folder from the label, which item clicks keep equal to currentDir.
                // Write permission is checked before read, so a folder lacking both shows only the
                // write-permission toast.
                String originPath = pathText.getText().toString();
                File d = new File(originPath);
                if (d.canWrite()) {
                    if (d.canRead()) {
                        // Saving here as well as returning the path means the preference is set
                        // even if the caller does not handle the result.
                        AppInitializer.putString("DOWNLOAD_PATH", originPath);
                        Intent intent = new Intent();
                        intent.putExtra("downloadPath", originPath);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "선택하신 폴더의 읽기권한이 없습니다.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "선택하신 폴더의 쓰기권한이 없습니다.", Toast.LENGTH_LONG).show();
                }
            }
        });

        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(FileExplorerActivity.this);
                View promptsView = li.inflate(R.layout.prompts, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FileExplorerActivity.this);
                alertDialogBuilder.setView(promptsView);
                final EditText input = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

                // setCancelable(false) keeps back presses and outside touches from closing the
                // dialog; only the two buttons do.
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A blank or whitespace-only name does nothing beyond the dialog
                                // closing.
                                if (!"".equals(input.getText().toString().trim())) {
                                    String originPath = pathText.getText().toString();
                                    File d = new File(originPath);
                                    if (d.canWrite()) {
                                        if (d.canRead()) {
                                            // The untrimmed input is appended, so leading or
                                            // trailing spaces become part of the folder name; if
                                            // that folder already exists nothing happens and the
                                            // list is not reloaded.
                                            File newdir = new File(originPath + "/" + input.getText());
                                            if (!newdir.exists()) {
                                                newdir.mkdirs();
                                                // Reloads the folder shown in the label so the new
                                                // subfolder appears in the list.
                                                loadDirectory(d);
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                    "선택하신 폴더의 읽기권한이 없습니다.", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                "선택하신 폴더의 쓰기권한이 없습니다.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }).setNegativeButton("취소",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
