// Stand-in for the file picker library (com.nononsenseapps:filepicker 4.2.1 is served, but it needs
// Android support libraries that are not). A folder picker built in code, without resources.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the folders of the current folder, starting at EXTRA_START_PATH. A click enters a folder,
 * the first row ".." goes up, "Select" returns RESULT_OK with Uri.fromFile(current folder) as the
 * result's data, and "New folder" (only with EXTRA_ALLOW_CREATE_DIR) creates a folder and enters
 * it. Only folders can be picked (MODE_DIR), one at a time.
 */
public class FilePickerActivity extends Activity {

    public static final String EXTRA_ALLOW_MULTIPLE = "android.intent.extra.ALLOW_MULTIPLE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    public static final String EXTRA_MODE = "nononsense.intent.MODE";
    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final int MODE_DIR = 1;

    private static final String UP = "..";

    private File currentDir;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String startPath = getIntent().getStringExtra(EXTRA_START_PATH);
        if (startPath == null) {
            startPath = Environment.getExternalStorageDirectory().getPath();
        }
        currentDir = new File(startPath);
        boolean allowCreateDir = getIntent().getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pathView = new TextView(this);
        root.addView(pathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button selectButton = new Button(this);
        selectButton.setText("Select");
        selectButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(currentDir)));
            finish();
        });
        buttons.addView(selectButton);
        if (allowCreateDir) {
            Button newFolderButton = new Button(this);
            newFolderButton.setText("New folder");
            newFolderButton.setOnClickListener(v -> createFolder());
            buttons.addView(newFolderButton);
        }
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            if (UP.equals(name)) {
                currentDir = currentDir.getAbsoluteFile().getParentFile();
            } else {
                currentDir = new File(currentDir, name);
            }
            showFolders();
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        showFolders();
    }

    // Shows the current path and its folders, sorted by name ignoring case, after "..".
    private void showFolders() {
        pathView.setText(currentDir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        if (currentDir.getAbsoluteFile().getParentFile() != null) {
            adapter.add(UP);
        }
        adapter.addAll(names);
    }

    // Creates "New folder" ("New folder 2", "New folder 3", ... when taken) and enters it.
    private void createFolder() {
        File folder = new File(currentDir, "New folder");
        int number = 2;
        while (folder.exists()) {
            folder = new File(currentDir, "New folder " + number);
            number++;
        }
        if (folder.mkdir()) {
            currentDir = folder;
            showFolders();
        } else {
            Toast.makeText(this, "Couldn't create " + folder.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        }
    }
}
