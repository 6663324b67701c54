/*
 * Shows the folders that still need a granted tree permission and lets the user grant each one
 * through the system folder picker. The folder list and the writable flag travel in the fragment
 * arguments. onCreateView reads them, builds FoldersNeedPermissionsAdapter through setupViews and
 * registers a local receiver. When the picker returns a folder, its permission is persisted and
 * the adapter rechecks its items. A "permissionGranted" broadcast then tells
 * FoldersGrantedPermissionsFragment to rebuild its list. In the other direction, a
 * "permissionRevoked" broadcast from FoldersWithGrantedPermissionsAdapter makes this fragment
 * recheck and redraw its rows.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;

import java.util.ArrayList;

public class FoldersNeedPermissionsFragment extends Fragment {

    View mLayout;
    RecyclerView mRecyclerView;

    FoldersNeedPermissionsAdapter mAdapter;
    /**
     * Holds the folders to show. onCreateView replaces it with the list from the arguments
     * whenever arguments are present.
     */
    ArrayList<String> mFolders = new ArrayList<>();

    /**
     * Forwarded to the adapter, which passes it to every permission fill.
     */
    boolean mUseAlwaysWritableFolders;


    /**
     * Created during construction, so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. The adapter launches the picker through it when a row is
     * tapped.
     */
    ActivityResultLauncher<Intent> mActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri uri = result.getData().getData();

                        //the permission MUST be made persistable, so it works each time the app is launched!!!
                        ContentResolver contentResolver = getActivity().getContentResolver();
                        // Both read and write access are persisted for the returned tree URI, so
                        // the grant survives app restarts.
                        contentResolver.takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Rows turn green or red again according to the grants now held.
                        mAdapter.refreshPermissions();

                        // Sent after the local refresh so that the granted-folders list, which
                        // rebuilds from the persisted permissions, picks up the new grant.
                        Intent intent = new Intent();
                        intent.setAction("com.dordavio.quicksimplegallery.permissionGranted");
                        LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
                    }
                }
            });


    private BroadcastReceiver mBroadcastReceiver;

    /**
     * When the framework recreates the fragment through this constructor, onCreateView reads the
     * folders and the writable flag back from the arguments.
     */
    public FoldersNeedPermissionsFragment() {
    }

    /**
     * The folders are copied into this fragment's own list. A null list leaves it empty. Both are
     * kept in the arguments too, which outlive a rotation or a process restore.
     */
    public FoldersNeedPermissionsFragment(ArrayList<String> folders, boolean useAlwaysWritableFolders) {
        this.mUseAlwaysWritableFolders = useAlwaysWritableFolders;
        mFolders.clear();
        if (folders != null)
            mFolders.addAll(folders);
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("folders", mFolders);
        arguments.putBoolean("useAlwaysWritableFolders", useAlwaysWritableFolders);
        setArguments(arguments);
    }

    private void registerBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter(
                "com.dordavio.quicksimplegallery.permissionRevoked");

        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                if (intent == null || intent.getAction() == null)
                    return;

                switch (intent.getAction()) {
                    case "com.dordavio.quicksimplegallery.permissionRevoked":
                        // Rechecks every listed folder after a grant was released in the other
                        // list, so a folder that lost access turns red again.
                        mAdapter.refreshPermissions();
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).registerReceiver(
                mBroadcastReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_permissions_needed, container, false);
        // Arguments win over the fields. An instance the framework rebuilt with the empty
        // constructor therefore shows the same folders and flag as the one first created.
        if (getArguments() != null) {
            mFolders = getArguments().getStringArrayList("folders");
            mUseAlwaysWritableFolders = getArguments().getBoolean("useAlwaysWritableFolders");
        }
        // The adapter must exist before the receiver is registered, because the receiver calls
        // into it.
        setupViews(mFolders);
        registerBroadcastReceivers();

        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // An exception while unregistering is printed and ignored, so onDestroy still completes.
        try {
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupViews(ArrayList<String> folders) {
        mRecyclerView = mLayout.findViewById(R.id.mainRecyclerView);
        mAdapter = new FoldersNeedPermissionsAdapter(getActivity(), mActivityLauncher, mUseAlwaysWritableFolders);
        // Items are filled before setAdapter, so no change notification is needed here.
        mAdapter.setData(folders);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
    }

}
