/*
 * Lists the users the current user has blocked, with a "no blocked users" text when the list is
 * empty. getUsers takes the blocked ids from the current user, loads the matching rows from the
 * local User table with an IN query, and hands them to the adapter. updateListVisibility then
 * shows either the list or the empty text depending on the adapter's item count.
 */
package com.evrario.screen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.adapters.BlockedUsersAdapter;
import com.evrario.model.User;
import com.evrario.model.UserDao;
import com.evrario.util.AppBarManager;
import com.evrario.util.MyApplicationContext;

import java.util.List;

public class BlockedUsersActivity extends AppCompatActivity{

    private static final String TAG = "BlockedUsersActivity";
    private TextView tvNoBlockedUsers;
    private RecyclerView rvBlockedUsers;

    private BlockedUsersAdapter blockedUsersAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_users_activity);

        final ViewGroup appBar = (ViewGroup)findViewById(R.id.appBar);
        // The activity's own local bar; its back button behaves like the system back key.
        AppBarManager mAppBarManager = new AppBarManager(appBar);
        mAppBarManager.setTitle(R.string.blocked_users);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvNoBlockedUsers = (TextView) findViewById(R.id.tvNoBlockedUsers);

        rvBlockedUsers = (RecyclerView) findViewById(R.id.rvBlockedUsers);
        rvBlockedUsers.setLayoutManager(new LinearLayoutManager(this));

        // Created with this activity as its argument before any data is loaded; getUsers fills it.
        blockedUsersAdapter = new BlockedUsersAdapter(this);
        rvBlockedUsers.setAdapter(blockedUsersAdapter);

        getUsers();

    }

    private void getUsers() {
        final UserDao userDao = MyApplicationContext.daoSession.getUserDao();
        final List<String> blockedUserIds = ((MyApplicationContext) getApplication()).getUserInteraction().getCurUser().getBlockedUsers();
        // Only ids with a row in the local database come back, so an id with no stored user is
        // left out and the list can be shorter than blockedUserIds.
        final List<User> blockedUsers = userDao.queryBuilder().where(UserDao.Properties.Id.in(blockedUserIds)).list();
        blockedUsersAdapter.setItems(blockedUsers);

        updateListVisibility();
    }


    /**
     * Shows exactly one of the two views; INVISIBLE keeps the hidden view's layout space, so
     * nothing shifts when they swap.
     */
    public void updateListVisibility() {
        if (blockedUsersAdapter.getItemCount() == 0) {
            tvNoBlockedUsers.setVisibility(View.VISIBLE);
            rvBlockedUsers.setVisibility(View.INVISIBLE);

        } else {
            tvNoBlockedUsers.setVisibility(View.INVISIBLE);
            rvBlockedUsers.setVisibility(View.VISIBLE);
        }
    }
}
