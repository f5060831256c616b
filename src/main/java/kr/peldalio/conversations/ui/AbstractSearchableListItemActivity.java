/*
 * Builds a vertical screen in code, with a text field above a list whose adapter reads the shared
 * listItems list. Each edit to the field, and the backend connection, hands the field's whole
 * current text to the subclass's filterContacts. The subclass refills getListItems() in place, and
 * the rows show those changes once the adapter is notified.
 */
package kr.peldalio.conversations.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.persistance.DatabaseBackend;

// A search field over a list of contacts or rooms. Typing calls filterContacts with the text;
// a subclass fills getListItems() there.
public abstract class AbstractSearchableListItemActivity extends XmppActivity {

	protected DatabaseBackend databaseBackend;
	/**
	 * This list is final and handed directly to the adapter, so subclasses must change it in place
	 * through getListItems().
	 */
	private final List<ListItem> listItems = new ArrayList<>();
	private ArrayAdapter<ListItem> mListItemsAdapter;
	private ListView mListView;
	private EditText mSearchEditText;

	private final TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count,
				final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before,
				final int count) {
		}

		@Override
		public void afterTextChanged(final Editable editable) {
			// This runs after every change to the field, so the filter gets the whole text on each
			// keystroke, not just the edited part.
			filterContacts(editable.toString());
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		mSearchEditText = new EditText(this);
		mSearchEditText.setHint("검색");
		mSearchEditText.addTextChangedListener(mSearchTextWatcher);
		mListView = new ListView(this);
		mListItemsAdapter = new ArrayAdapter<ListItem>(this, android.R.layout.simple_list_item_1,
				listItems) {

			@Override
			public View getView(final int position, final View view, final ViewGroup parent) {
				// The cast holds because simple_list_item_1 inflates a single TextView. Without
				// the setText override, rows would show ListItem.toString().
				final TextView row = (TextView) super.getView(position, view, parent);
				row.setText(getItem(position).getDisplayName());
				return row;
			}
		};
		mListView.setAdapter(mListItemsAdapter);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mSearchEditText, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mListView, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(layout);
	}

	@Override
	void onBackendConnected() {
		// This filters with whatever the field already holds, an empty string before any typing,
		// so the list fills even if the user never types.
		filterContacts(mSearchEditText.getText().toString());
	}

	protected abstract void filterContacts(final String needle);

	public List<ListItem> getListItems() {
		return listItems;
	}

	public ArrayAdapter<ListItem> getListItemAdapter() {
		return mListItemsAdapter;
	}

	public ListView getListView() {
		return mListView;
	}

	public EditText getSearchEditText() {
		return mSearchEditText;
	}
}
