/*
 * Shows the user's chat conversations as a paged, swipeable list, with a search overlay that
 * filters by name. Pages arrive as GetConversationsEvent on the event bus, or as the first event
 * handed to the constructor. onEvent moves each page to the UI thread, where showChatConversations
 * builds the adapter on the first page and then replaces or appends rows. It also stores the next
 * link in ProgressScrollHelper, so scrolling on queues a GetConversationsJob for that link. Each
 * resume and each new chat message cancels jobs tagged "GetConversationsJob" before queueing a
 * fresh first-page load. onDestroy unregisters from the bus and cancels those jobs.
 */
package com.evrario.appview;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.nispok.snackbar.SnackbarManager;
import com.evrario.R;
import com.evrario.adapters.ConvoAdapter;
import com.evrario.events.GetConversationsEvent;
import com.evrario.events.NewChatMessageEvent;
import com.evrario.jobs.GetConversationsJob;
import com.evrario.model.Conversation;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.AppBarManager;
import com.evrario.util.BlurView;
import com.evrario.util.FontLoader;
import com.evrario.util.MyApplicationContext;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class ChatListScreen extends AppScreen {
    private RecyclerView rvConvoList;
    private View chatFindPeople, btPeople,chatSearchParent;
    private LinearLayoutManager llm;
    private PeopleScreen.ProgressScrollHelper progressScrollHelper;
    private ViewGroup snackbarPosition;
    /**
     * convoAdapter backs the main list and is created by the first showChatConversations call;
     * chatSearchAdapater backs the search overlay and is created by the first showChatSearch. Both
     * stay null until then, and filterConversations returns early while either is null.
     */
    private ConvoAdapter convoAdapter, chatSearchAdapater;
    private BlurView blurBG;
    private EditText etChatSearch;
    private RecyclerView rvSearchList;
    private TextView tvNoSearchResults;
    private View ivClearChatSearchText;
    private boolean chatSearchShown = false;
    /**
     * When hrefToOpenOnRecieve is set, the first page that holds a conversation with that href
     * opens it, and the field is then cleared. searchTerm holds the last filter applied; it starts
     * empty, so an empty search does nothing on the first pass.
     */
    private String hrefToOpenOnRecieve, searchTerm = "";
    /**
     * Swiping left or right removes a conversation through the adapter. onMove returns false and
     * long-press drag is off, so rows can't be reordered.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The loading row holds no conversation to remove.
            return viewHolder.getItemViewType() == ConvoAdapter.TYPE_ROW ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
           convoAdapter.messageSwiped(viewHolder);
            // Visibility is re-evaluated from the adapter's count after the swipe, so removing the
            // last row can bring up the find-people prompt.
            updateListVisibility(convoAdapter.getItemCount());
        }
    };

    /**
     * firstEvent carries a page that was already fetched. It is processed last, after every view
     * and the scroll helper exist, because showChatConversations uses all of them.
     */
    public ChatListScreen(final AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState, String hrefToOpenOnRecieve, GetConversationsEvent firstEvent) {
        super(act, mAppBarManager, parent, savedInstanceState);
        setView(R.layout.chat_list_appscreen);
        this.hrefToOpenOnRecieve = hrefToOpenOnRecieve;

        llm = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);

        rvConvoList = ((RecyclerView) view.findViewById(R.id.rvConvoList));
        rvConvoList.setLayoutManager(llm);
        itemTouchHelper.attachToRecyclerView(rvConvoList);

        chatFindPeople = view.findViewById(R.id.chatFindPeople);
        btPeople = view.findViewById(R.id.btPeople);
        chatSearchParent = view.findViewById(R.id.chatSearchParent);
        rvSearchList = (RecyclerView) view.findViewById(R.id.rvSearchList);
        tvNoSearchResults = (TextView) view.findViewById(R.id.tvNoSearchResults);
        blurBG = ((BlurView) view.findViewById(R.id.blurBG));
        etChatSearch = (EditText) view.findViewById(R.id.etChatSearch);
        ivClearChatSearchText = view.findViewById(R.id.ivClearChatSearchText);
        // The screen's root view hosts snackbars and is passed to both adapters.
        snackbarPosition = view;

        btPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DashboardScreen) act).navigateToAppScreen(DashboardScreen.SCREEN_PEOPLE);
            }
        });

        setTitle();

        FontLoader.set(act, tvNoSearchResults, 0);
        FontLoader.set(act, etChatSearch, 0);

        // The listener ignores the nextRel it is given; loadMoreChatConversations reads the link
        // stored in the helper instead.
        progressScrollHelper = new PeopleScreen.ProgressScrollHelper(llm, new PeopleScreen.ProgressScrollHelper.OnRequestMoreDataListener() {
            @Override
            public void onRequestMoreData(String nextRel) {
                loadMoreChatConversations();
            }
        }, false);
        // Registration comes before the firstEvent dispatch and is undone in onDestroy.
        MyApplicationContext.eventBus.register(this);

        if (firstEvent != null)
            onEvent(firstEvent);
    }
    private void setTitle(){
        mAppBarManager.setTitle(R.string.chats);
    }
    @Override
    public void onPause() {
        ((MyApplicationContext) act.getApplication()).bindChatListScreenOpen(null);
        // The application's reference to this screen is cleared here and set again in onResume.
        SnackbarManager.dismiss();
        // The adapter's pending server work runs on pause, and only once the adapter exists.
        if (convoAdapter!=null)
            convoAdapter.deleteConvoOnServer();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
        // Each resume reloads the first page instead of keeping the pages already shown.
        reLoadChatConversations();
        ((MyApplicationContext) act.getApplication()).bindChatListScreenOpen(this);
    }
    @Override
    public void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        // The screen no longer listens, so queued or running conversation jobs are cancelled by
        // tag.
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "GetConversationsJob");
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(final GetConversationsEvent event) {
        // Event fields are copied into finals so the UI-thread runnable can read them.
        final ArrayList<Conversation> convos = event.convos;
        final int numUnreadMessages = event.numUnreadMessages;
        final String nextRel = event.nextRel;
        final boolean isFirstRequest = event.isFirstRequest;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scroll position is kept only once the conversations adapter exists; -1 means
                // nothing to restore.
                int lastScroll = -1;
                // The first fully visible row is recorded before the data is replaced. It is
                // restored in a post so the new data is laid out first. For example, if row 12 was
                // at the top, the list returns to row 12 after a refresh.
                if (convoAdapter != null)
                    lastScroll = llm.findFirstCompletelyVisibleItemPosition();

                showChatConversations(convos, numUnreadMessages, nextRel, isFirstRequest);

                if (lastScroll != -1) {
                    final int finalLastScroll = lastScroll;
                    rvConvoList.post(new Runnable() {
                        @Override
                        public void run() {
                            llm.scrollToPosition(finalLastScroll);
                        }
                    });
                }
            }
        });
    }


    @Subscribe
    public void onEvent(NewChatMessageEvent event) {
        // Messages that arrive before the first page has built the adapter trigger no reload.
        if (convoAdapter != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                     reLoadChatConversations();
                }
            });
    }

    private void reLoadChatConversations() {
        // The new first-page job is added only inside the cancel callback, so it is queued after
        // earlier "GetConversationsJob" jobs are cancelled rather than alongside them.
        MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
            @Override
            public void onCancelled(CancelResult cancelResult) {
                MyApplicationContext.jobManager.addJobInBackground(new GetConversationsJob(null, true, false));
            }
        }, TagConstraint.ALL, "GetConversationsJob");
    }

    private void loadMoreChatConversations() {
        // The link comes from the helper, set by showChatConversations from the latest event.
        MyApplicationContext.jobManager.addJobInBackground(new GetConversationsJob(progressScrollHelper.getNextRel(), false, false));
    }

    private void showChatConversations(ArrayList<Conversation> conversations, int numUnreadMessages, String nextRel, boolean isFirstRequest) {
        // A null page is treated as empty, so a first request still clears the list and shows the
        // empty state.
        if (conversations == null)
            conversations = new ArrayList<Conversation>();

        progressScrollHelper.setNextRel(nextRel);

        if (convoAdapter == null) {
            convoAdapter = new ConvoAdapter(conversations, act, snackbarPosition, this, false);
            rvConvoList.setAdapter(convoAdapter);

            // These listeners are attached only while the adapter is being created, so later
            // events don't stack duplicate watchers or scroll listeners.
            etChatSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The text is trimmed and lower-cased, so "  Ann " filters the same as "ann".
                    filterConversations(etChatSearch.getText().toString().trim().toLowerCase());
                    ivClearChatSearchText.setVisibility(etChatSearch.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            ivClearChatSearchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etChatSearch.setText("");
                }
            });

            // Skipped while paused; hideChatSearch sets the listener again later.
            if (!isPaused())
                mAppBarManager.setScrollToTopClickListener(rvConvoList);

            rvConvoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    progressScrollHelper.onScrolledConversations();
                }
            });
        }

        // A first page replaces the whole list and updates the empty state; later pages are
        // appended without touching visibility.
        if (isFirstRequest) {
            convoAdapter.swapConvos(conversations, false, numUnreadMessages);
            updateListVisibility(conversations.size());
        } else
            convoAdapter.appendConvos(conversations);

        startListeningForScrollIfMore();
        convoAdapter.hideLoadingViewIfNeeded();

        // Auto-opening is only tried on a first page that has rows, and only while an href is
        // pending.
        if (!isFirstRequest || hrefToOpenOnRecieve == null || conversations.isEmpty())
            return;

        for (int i =0; i < conversations.size();i++)
        {
            // The href is compared ignoring case. The first match opens the chat for that user and
            // clears the field, so later reloads don't open it again.
            if (conversations.get(i).getWith().getHref() != null && conversations.get(i).getWith().getHref().equalsIgnoreCase(hrefToOpenOnRecieve)) {
                hrefToOpenOnRecieve = null;
                UserScreenActivity.open(act, conversations.get(i).getWith(),UserScreenActivity.SCREEN_CHAT);
                return;
            }
        }
    }

    public void updateListVisibility(int convosAmount){
        // A positive count hides the find-people prompt and offers search. A count of zero shows
        // the prompt and removes the app bar button, but leaves the list view's visibility
        // unchanged.
        if (convosAmount > 0){
            showConversationList();
            showSearchButton();
        } else {
            chatFindPeople.setVisibility(View.VISIBLE);
            mAppBarManager.hideImageButton();
        }
    }

    private void showSearchButton(){
        // The search button is installed only while the screen is resumed.
        if (!isPaused()) {
            mAppBarManager.setImageButton(R.drawable.ic_search_appbar, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChatSearch();
                }
            });
        }
    }

    private void showConversationList() {
        chatFindPeople.setVisibility(View.GONE);
        rvConvoList.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // While search is shown, back closes it and the press counts as handled.
        if (chatSearchShown) {
            hideChatSearch();
            return true;
        } else
            return super.onBackPressed();
    }

    public void filterConversations(String newSearchTerm) {
        if (chatSearchAdapater == null || convoAdapter == null || convoAdapter.getConversations() == null)
            return;

        // A term equal to the last one, ignoring case, changes nothing.
        if (searchTerm.equalsIgnoreCase(newSearchTerm))
            return;

        ArrayList<Conversation> conversations = convoAdapter.getConversations();
        searchTerm = newSearchTerm;

        ArrayList<Conversation> filteredConvos = new ArrayList<>();
        // Matching is a substring test on the lower-cased name, so "ann" matches "Joanna". Rows
        // without a partner or name are skipped.
        if (!TextUtils.isEmpty(searchTerm)) {
            for (int i = 0; i < conversations.size(); i++) {
                if (conversations.get(i).getWith() != null && conversations.get(i).getWith().getName() != null && conversations.get(i).getWith().getName().toLowerCase().contains(searchTerm))
                    filteredConvos.add(conversations.get(i));
            }
            tvNoSearchResults.setVisibility(filteredConvos.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        } else
            tvNoSearchResults.setVisibility(View.INVISIBLE);

        chatSearchAdapater.swapConvos(filteredConvos, true, 0);
    }

    private void showChatSearch() {
        chatSearchShown = true;

        // The empty list is used only when the search adapter is first built; later openings reuse
        // that adapter.
        ArrayList<Conversation> conversations = new ArrayList<Conversation>();
        if (chatSearchAdapater == null) {
            LinearLayoutManager llm2 = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
            rvSearchList.setLayoutManager(llm2);
            chatSearchAdapater = new ConvoAdapter(conversations, act, snackbarPosition, this, true);
            rvSearchList.setAdapter(chatSearchAdapater);
        }

        // Clearing the text fires the watcher, which resets the previous results through
        // filterConversations("").
        etChatSearch.setText("");
        // The main list is blurred with alpha 185 behind the overlay.
        blurBG.withAlpha(185).blur(rvConvoList);

        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChatSearch();
            }
        });

        showKeyboard();
        mAppBarManager.hideImageButton();
        // Scroll-to-top now targets the search results; hideChatSearch points it back at the main
        // list.
        mAppBarManager.setScrollToTopClickListener(rvSearchList);
        chatSearchParent.setVisibility(View.VISIBLE);
    }

    private void hideChatSearch() {
        // Undoes showChatSearch: it restores the search button and scroll-to-top target, hides the
        // overlay and removes the blur.
        chatSearchShown = false;
        showSearchButton();
        hideKeyboard();
        mAppBarManager.hideBackButton();
        mAppBarManager.setScrollToTopClickListener(rvConvoList);
        chatSearchParent.setVisibility(View.INVISIBLE);
        blurBG.clearImage();
    }

    private void hideKeyboard() {
        // The window token comes from the focused view; with nothing focused, only the search
        // field loses focus.
        View view = act.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        etChatSearch.clearFocus();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested before the search field takes focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        etChatSearch.requestFocus();
    }

    private void startListeningForScrollIfMore() {
        // An empty or null next link means this was the last page. Listening is only switched on
        // here, while the adapter is told either way whether more pages exist.
        if (!TextUtils.isEmpty(progressScrollHelper.getNextRel())) {
            progressScrollHelper.setListenForMoreOnScroll(true);
            convoAdapter.setHasMoreData(true);
        } else
            convoAdapter.setHasMoreData(false);
    }

    @Override
    public boolean shouldDestroyOnRemoval() {
        return false;
    }

    @Override
    public View getScrollingView() {
        // Returns the main list even while the search overlay is shown.
        return rvConvoList;
    }

}
