/*
 * Lets the user tick several saved contact entries of one service type and delete them after a
 * confirmation. The service type comes from the econtact_type extra and picks the content URI.
 * onStart queries that URI through an AsyncQueryHandler, and onQueryComplete gives the cursor to
 * the adapter, reapplies any checks saved across a restart and refreshes the select-all title,
 * count and delete button. The adapter keeps check state by row id while the ListView keeps it by
 * position, and the handlers update both together. Deletion runs one row at a time: each completed
 * delete starts the next until nothing stays checked, then the screen returns RESULT_OK and
 * closes.
 */
package com.lge.safetycare.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lge.safetycare.EContactConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.R;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class EContactMultiListActivity extends Activity {

    private static final String TAG = "EContactMultiListActivity";
    /**
     * Bundle key for the ListView's own saved state, which includes the checked positions
     * rewritten in onSaveInstanceState.
     */
    private static final String KEY_LIST = "mListView";

    private ListView mListView;
    private EContactListAdapter mAdapter;
    private MultiSelTitle mTitle;
    /**
     * Checked positions taken from a restored state. They are held until the first query result
     * arrives, because before that the adapter has no rows to map positions to ids. They are then
     * cleared so later requeries don't apply them again.
     */
    private SparseBooleanArray mRestoreCheck;

    private QueryHandler mQueryHandler;
    /**
     * The tokens tell the handler callbacks and cancelOperation which kind of operation is meant.
     * Query and delete use different tokens so that cancelling one doesn't drop the other.
     */
    private static final int TOKEN_CONTENT_QUERY = 9001;
    private static final int TOKEN_DELETE_QUERY = 9002;
    private View mBtnLayout;
    private Button mDelBtn;
    private Button mCancelBtn;
    private Intent mIntent;
	/**
	 * Index into PrefConfig.SERVICE_TYPE, used to pick the content URI for both the query and the
	 * deletes.
	 */
	private int mEnterType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that the same intent can carry the deleted flag back as the result when deletion
        // finishes.
        mIntent = getIntent();
        ActionBar actionBar = getActionBar();
        setContentView(R.layout.econtact_activity);

        mListView = (ListView)findViewById(R.id.main_list_multi);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setVisibility(View.VISIBLE);
        setTitle(R.string.select_all);

        mTitle = new MultiSelTitle(this);
        // Replaces the standard title with the select-all view, and turns off the built-in title
        // and home icon so that only this view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        mBtnLayout = this.findViewById(R.id.buttons);
        mBtnLayout.setVisibility(View.VISIBLE);
        mDelBtn = (Button) this.findViewById(R.id.right_button);
        mDelBtn.setText(R.string.delete);
        mCancelBtn = (Button) this.findViewById(R.id.left_button);
        mCancelBtn.setText(R.string.cancel);

		Intent intent = getIntent();
		// Without the extra, the type falls back to EMERGENCY_CALL's ordinal. With no intent at
		// all, the field keeps its int default of 0.
		if( intent != null )
			mEnterType = intent.getIntExtra("econtact_type", PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal());

        Log.v(TAG,"onCreage enter type:" +mEnterType);
        mQueryHandler = new QueryHandler(getContentResolver());
        // The adapter starts with no cursor, so rows appear only when the query started in onStart
        // completes.
        mAdapter = new EContactListAdapter(this, null, mListView, true);
        mAdapter.setOnDataSetChangedListener(mDataChangeListener);
        mListView.setAdapter(mAdapter);
        mListView.setItemsCanFocus(true);
        init();

        mRestoreCheck = null;
        // The ListView restores its checked positions here. They are copied aside because the
        // adapter, which decides what is checked, stays empty until the query returns.
        if (savedInstanceState != null) {
            mListView.onRestoreInstanceState(savedInstanceState.getParcelable(KEY_LIST));
            mRestoreCheck = mListView.getCheckedItemPositions().clone();
        }
    }

    private void init() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's check state keyed by row id decides the toggle, and the list's
                // check state is set to match. The rows on screen are bound again to show it.
                if (view != null && mAdapter != null && view instanceof EContactListMultiItem) {
                    EContactListMultiItem item = (EContactListMultiItem)view;
                    long rowID = item.getRowID();
                    if (!mAdapter.isChecked(rowID)) {
                        mAdapter.setCheckedItem(rowID, true);
                        mListView.setItemChecked(position, true);
                    } else {
                        mAdapter.setCheckedItem(rowID, false);
                        mListView.setItemChecked(position, false);
                    }
                    mListView.invalidateViews();
                }
                // Runs on every click, even when the view isn't a multi item, so the title count
                // and the button follow the adapter.
                updateSelCount();
                updateButton();
            }
        });

        mDelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EContactMultiListActivity.this);
                String deleteStr;
                // The message depends first on the title's select-all state and then on the count:
                // for example, 1 checked row gives the singular text and 3 give the plural one.
                if (mTitle.isChecked()) {
                    deleteStr = getResources().getString( R.string.allnumber_delete);
                } else {
                    int count = mAdapter.getCheckedItemCount();
                    if( count == 1 )
                        deleteStr = getResources().getString( R.string.selnumber_delete);
                    else
                        deleteStr = getResources().getString( R.string.selnumbers_delete);
                }

                builder.setTitle(R.string.delete);
                builder.setCancelable(true);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteItems();
                        }
                    }
                });
                // A null listener on No only dismisses the dialog, and nothing is deleted.
                builder.setNegativeButton(R.string.no, null);
                builder.setMessage(deleteStr);
                builder.show();
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the title's checked state as it is when the click is handled, then selects
                // or clears every row to match.
                if (mTitle.isChecked()) {
                    mAdapter.selectAllItem();
                } else {
                    mAdapter.releaseAllItem();
                }
                updateButton();
                updateSelCount();
            }
        });
    }

    private void updateButton() {
        // Delete is enabled only while at least one row is checked.
        if (mAdapter.getCheckedItemCount() > 0) {
            mDelBtn.setEnabled(true);
        } else {
            mDelBtn.setEnabled(false);
        }
    }

    private void updateSelCount() {
        if (mAdapter == null || mTitle == null) {
            return;
        }
        int count = mAdapter.getCheckedItemCount();
        mTitle.setSelectedCount(count);
        // The select-all box is ticked exactly when the checked count equals the row count. With
        // zero rows, a count of 0 also equals the total.
        if (count == mAdapter.getCount()) {
            mTitle.setChecked(true);
        } else {
            mTitle.setChecked(false);
        }
    }

    private void updateTitle() {
        if(mTitle==null) return;
        mTitle.setTitle(R.string.select_all);
    }


    private void deleteItems() {
        // The listener is detached first so that the content changes caused by each delete don't
        // start a requery, and an emptied cursor doesn't close the screen, while the chain of
        // deletes is still running.
        mAdapter.setOnDataSetChangedListener(null);
        startDeleteQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Releasing the cursor here pairs with the query in onStart, so the list is loaded again
        // each time the screen becomes visible.
        if (mAdapter != null)
            mAdapter.changeCursor(null);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        startQuery();
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list's check array is cleared and rebuilt from the adapter, walking positions from
        // last to first. This makes the saved positions match the row-id check state even for rows
        // that were checked without a list click, such as those set by select all.
        SparseBooleanArray save = mListView.getCheckedItemPositions();
        save.clear();

        for (int i = mListView.getCount() - 1; i > -1; i -- ) {
            save.put(i, mAdapter.isChecked(mListView.getItemIdAtPosition(i)));
        }
        outState.putParcelable(KEY_LIST, mListView.onSaveInstanceState());
    }

    private EContactListAdapter.OnDataSetChangedListener mDataChangeListener = new EContactListAdapter.OnDataSetChangedListener() {
        public void onDataSetChanged(EContactListAdapter adapter) {
            Cursor c = adapter.getCursor();
            // Closes the screen once there is nothing left to show, for example after the rows
            // were removed elsewhere.
            if (c == null || c.getCount() == 0) {
                finish();
            }
        }

        public void onContentChanged(EContactListAdapter adapter) {
            startQuery();
        }
    };

    private void startQuery() {
        final String[] projection = new String[] {"_id", "number", "type"};

        try {
            // Any query still pending under the same token is cancelled first, so only the newest
            // result reaches onQueryComplete.
            mQueryHandler.cancelOperation(TOKEN_CONTENT_QUERY);
            // Selects _id, number and type with no selection and no sort order, so every row at
            // the chosen URI is listed in the provider's default order.
            mQueryHandler.startQuery(TOKEN_CONTENT_QUERY, null, EContactConfig.getUri(mEnterType), projection, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "onStart error : " + e);
            SqliteWrapper.checkSQLiteException(this, e);
        }
    }

    private void startDeleteQuery() {
        mQueryHandler.cancelOperation(TOKEN_DELETE_QUERY);
        if (mAdapter != null) {
            // Delete is disabled while nothing is checked, so zero here normally means that
            // earlier rounds have already removed every checked id. The flag is then returned as
            // the result.
            if (mAdapter.getCheckedItemCount() == 0) {
                mIntent.putExtra("deleted", true);
                setResult(RESULT_OK, mIntent);
                finish();
            } else {
                LinkedHashSet<Long> checked = mAdapter.getCheckedItem();
                Iterator<Long> itera = checked.iterator();

                if (itera.hasNext()) {
                    // Only the first id in insertion order is deleted per call, and
                    // onDeleteComplete calls back in to take the next one. For example, ids {12,
                    // 7, 30} are deleted as 12, then 7, then 30, and the next call finds zero
                    // checked and returns RESULT_OK.
                    long itemID = itera.next();
                    Uri deleteUri = ContentUris.withAppendedId(EContactConfig.getUri(mEnterType), itemID);
                    try {
                        mQueryHandler.startDelete(TOKEN_DELETE_QUERY, null, deleteUri, null, null);
                        // The id is removed from the set returned by getCheckedItem right after
                        // the delete is queued, so the next round moves on to the following id.
                        checked.remove(itemID);
                        showDialog(2);
                    } catch (SQLiteException e) {
                        Log.e(TAG, "delete items error : " + e);
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_CONTENT_QUERY: {
                    Log.v(TAG, "query complete: TOKEN_CONTENT_QUERY");
                    // A missing or empty result closes the screen. A non-null empty cursor is
                    // closed first because it never reaches the adapter.
                    if (cursor == null || cursor.getCount() == 0) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        finish();
                        break;
                    }

                    mAdapter.changeCursor(cursor);
                    if (mRestoreCheck != null) {
                        // Saved positions are mapped back to row ids through the new cursor, so
                        // they land on whatever rows now sit at those positions. Positions beyond
                        // the cursor's length are never read.
                        for (int i = cursor.getCount() - 1; i > -1; i--) {
                            if (mRestoreCheck.get(i)) {
                                mAdapter.setCheckedItem(mListView.getItemIdAtPosition(i), true);
                                mListView.setItemChecked(i, true);
                            }
                        }
                        mRestoreCheck = null;
                    }

                    updateTitle();
                    updateSelCount();
                    updateButton();
                    break;
                }
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {
                case TOKEN_DELETE_QUERY:
                    switch (result) {
                        // A result of -1 shows the error toast and stops the chain, so the
                        // remaining ids stay in the checked set. Any other count moves on to the
                        // next id.
                        case -1:
                            Toast.makeText(EContactMultiListActivity.this,
                                    getResources().getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            startDeleteQuery();
                            break;
                    }
                    break;
            }
        }
    }
}
