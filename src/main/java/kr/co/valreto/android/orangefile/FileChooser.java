/*
 * List screen for browsing the file system from /storage/ and picking a file. loadDirectory
 * rebuilds the adapter each time a folder is entered. onListItemClick either descends into a
 * folder or, for a file, returns the current folder and the file name to the caller and finishes.
 */
package kr.co.valreto.android.orangefile;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.valreto.android.orangefile.adapter.FileListAdapter;
import kr.co.valreto.android.orangefile.adapter.model.FileListItem;
import kr.co.valreto.android.orangefile.common.Logger;

public class FileChooser extends ListActivity {

    private File currentDir;
    private FileListAdapter adapter;

    /**
     * Sorted directories come first, each with its child count, then sorted files with their byte
     * size. A ".." entry pointing at the parent goes at index 0 unless dir has no parent, as for
     * the root. If listFiles returns null the loop throws, the empty catch swallows it, and only
     * the parent entry remains.
     */
    private void loadDirectory(File dir) {
        final File[] files = dir.listFiles();
        this.setTitle("Current Dir: " + dir.getName());
        List<FileListItem> directoryList = new ArrayList<FileListItem>();
        List<FileListItem> fileList = new ArrayList<FileListItem>();
        try {
            for (File file : files) {
                Date lastModDate = new Date(file.lastModified());
                DateFormat formater = DateFormat.getDateTimeInstance();
                String date_modify = formater.format(lastModDate);
                if (file.isDirectory()) {
                    File[] fbuf = file.listFiles();
                    // A subfolder whose listFiles returns null counts as 0; the label reads "1
                    // item" only for exactly one child, otherwise for example "0 items" or "3
                    // items".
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
        directoryList.addAll(fileList);
        if (dir.getParent() != null) {
            directoryList.add(0,
                    new FileListItem("..", "Parent Directory", "", dir.getParent(),
                            "directory_up"));
        }

        Logger.log("Parent Dir : " + dir.getParent());

        adapter = new FileListAdapter(this, R.layout.file_view, directoryList);
        this.setListAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentDir = new File("/storage/");
        loadDirectory(currentDir);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FileListItem o = adapter.getItemAt(position);
        // The ".." entry uses directory_up and navigates like a folder; a path of exactly "//"
        // only logs Root and stays put.
        if (o.getIconName().equalsIgnoreCase("directory_icon") || o.getIconName().equalsIgnoreCase("directory_up")) {
            String msg = "Root";

            if (!"//".equals(o.getPath())) {
                currentDir = new File(o.getPath());
                loadDirectory(currentDir);
                msg = "Current Dir : " + currentDir;
            }

            Logger.log(msg);
        } else {
            returnResult(o);
        }
    }

    private void returnResult(FileListItem o) {
        Intent result = new Intent();
        // GetPath is currentDir, not the file's absolute path; the file name is sent separately as
        // GetFileName.
        result.putExtra("GetPath", currentDir.toString());
        result.putExtra("GetFileName", o.getName());
        setResult(RESULT_OK, result);
        finish();
    }
}
