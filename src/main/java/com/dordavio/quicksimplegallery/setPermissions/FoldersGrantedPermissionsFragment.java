/*
 * Shows the folders whose tree access the app holds as persisted URI permissions, in a vertical
 * list backed by FoldersWithGrantedPermissionsAdapter. onCreateView inflates the layout, builds
 * the adapter through setupViews and only then registers a local receiver, so the adapter exists
 * before any broadcast can reach it. A "permissionGranted" broadcast, sent by
 * FoldersNeedPermissionsFragment after a grant, makes the adapter rebuild its list from the
 * persisted permissions. A folder picked through this fragment's own launcher is persisted here,
 * and the listed items are rechecked. The receiver is removed in onDestroy.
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

public class FoldersGrantedPermissionsFragment extends Fragment {

    View mLayout;
    RecyclerView mRecyclerView;

    FoldersWithGrantedPermissionsAdapter mAdapter;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Created as a field initializer, so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. It is handed to the adapter in setupViews.
     */
    ActivityResultLauncher<Intent> mActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled picker returns another result code, so nothing is persisted or
                    // refreshed. On success, the returned Intent's data is the tree URI the user
                    // chose.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri uri = result.getData().getData();

                        //the permission MUST be made persistable, so it works each time the app is launched!!!
                        ContentResolver contentResolver = getActivity().getContentResolver();
                        contentResolver.takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Rechecks the permission of the items already listed and redraws every
                        // row.
                        mAdapter.refreshPermissions();
                    }
                }
            });

    private void registerBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter(
                "com.dordavio.quicksimplegallery.permissionGranted");

        // mAdapter is read when a broadcast arrives, not when the receiver is built. setupViews
        // has already assigned it by the time this method runs.
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                if (intent == null || intent.getAction() == null)
                    return;

                switch (intent.getAction()) {
                    case "com.dordavio.quicksimplegallery.permissionGranted":
                        // init clears the items and refills them from the persisted permissions,
                        // so a folder granted in the other fragment appears here.
                        // notifyDataSetChanged then redraws the whole list.
                        mAdapter.init();
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // arrive.
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).registerReceiver(
                mBroadcastReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_permissions_needed, container, false);
        setupViews();
        registerBroadcastReceivers();

        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If unregistering throws, the exception is printed and destruction goes on.
        try {
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupViews() {
        mRecyclerView = mLayout.findViewById(R.id.mainRecyclerView);

        // The adapter loads the persisted permissions in its constructor, so the list is already
        // filled when it is attached.
        mAdapter = new FoldersWithGrantedPermissionsAdapter(getActivity(), mActivityLauncher);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
    }

}
