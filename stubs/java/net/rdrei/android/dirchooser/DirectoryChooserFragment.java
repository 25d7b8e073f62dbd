/*
 * Stand-in for the directory chooser library's dialog, which no registry here serves: a framework
 * DialogFragment that lists the folders of the folder shown (".." goes up), opens one on tap, and
 * hands the folder shown to the activity's onSelectDirectory on Select, or calls its
 * onCancelChooser on Cancel. Its config goes into its arguments, so that Android restores it with
 * the fragment when the activity is recreated.
 */
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This dialog has no control for making a new folder, unlike the library's chooser, which offers
 * one; only folders that already exist can be listed and chosen.
 */
public class DirectoryChooserFragment extends DialogFragment {
    private static final String PARENT = "..";
    private static final String INITIAL_DIRECTORY = "initialDirectory";
    private static final String ALLOW_READ_ONLY_DIRECTORY = "allowReadOnlyDirectory";
    private File shown;
    private ArrayAdapter<String> folders;
    private AlertDialog dialog;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle arguments = new Bundle();
        arguments.putString(INITIAL_DIRECTORY, config.initialDirectory);
        arguments.putBoolean(ALLOW_READ_ONLY_DIRECTORY, config.allowReadOnlyDirectory);
        fragment.setArguments(arguments);
        return fragment;
    }

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getActivity();
        folders = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(getActivity());
        list.setAdapter(folders);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = folders.getItem(position);
                show(PARENT.equals(name) ? shown.getParentFile() : new File(shown, name));
            }
        });
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(INITIAL_DIRECTORY))
                .setView(list)
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onSelectDirectory(shown.getAbsolutePath());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onCancelChooser();
                    }
                })
                .create();
        show(new File(getArguments().getString(INITIAL_DIRECTORY)));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        showSelectable();
    }

    private void show(File folder) {
        shown = folder;
        List<String> names = new ArrayList<>();
        if (folder.getParentFile() != null) {
            names.add(PARENT);
        }
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    names.add(child.getName());
                }
            }
        }
        folders.clear();
        folders.addAll(names);
        dialog.setTitle(folder.getAbsolutePath());
        showSelectable();
    }

    /**
     * A folder that can't be written is offered only when the config allows read-only folders.
     */
    private void showSelectable() {
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(getArguments().getBoolean(ALLOW_READ_ONLY_DIRECTORY) || shown.canWrite());
        }
    }
}
