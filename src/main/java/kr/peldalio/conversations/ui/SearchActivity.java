/*
 * Looks up contacts as the user types, after every non-empty edit and on each tap of the find
 * button. Each search queries databaseBackend.searchUser with the text and a key built from the
 * first account, copies the hits into the shared contacts list, and sets a fresh SearchAdapter
 * over that list on the ListView. Tapping a result opens ProfileActivity for that contact. The
 * text watcher and the find button repeat the same steps and share contact, contacts,
 * mSearchAdapter and m_listView, so whichever ran last decides what is shown.
 */
package kr.peldalio.conversations.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.ui.adapter.SearchAdapter;

public class SearchActivity extends XmppActivity {
	private final String TAG = this.getClass().getSimpleName();
	private AmData mAmData;

	private List<Account> accounts;
	private List<Contact> contact;
	
	DatabaseBackend databaseBackend;
	EditText search_edit;
	ImageView search_exit_btn, search_find_btn, search_text_reset_btn;
	ActionBar actionBar;
	View search_actionbar;
	private ListView m_listView; // ListView 인스턴스
	private SearchAdapter mSearchAdapter = null;
	/**
	 * Kept as one list for the activity's life; each search clears and refills it rather than
	 * replacing it.
	 */
	private List<ListItem> contacts = new ArrayList<>();
	
	private String user_id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list);
		getActionBar().hide();
		mAmData = AmData.getInstance(getApplicationContext());

		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		// Loaded once; every search key and every profile intent uses accounts.get(0), so at least
		// one account must exist.
		accounts = databaseBackend.getAccounts();
		
		search_exit_btn = (ImageView) findViewById(R.id.search_exit_btn);
		search_find_btn = (ImageView) findViewById(R.id.search_find_btn);
		search_text_reset_btn = (ImageView) findViewById(R.id.search_text_reset_btn);
		search_edit = (EditText) findViewById(R.id.search_edit);

		search_exit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		search_edit.addTextChangedListener(textWatcher);

		search_find_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the text watcher, this runs for empty text too and passes "" to
				// searchUser.
				contact = databaseBackend.searchUser(search_edit.getText().toString(), accounts.get(0).getJid().getLocalpart() + Common.pc_name);
				if (contacts != null){
					// Clearing first keeps hits from the previous query out of the new list.
					contacts.clear();
				}
				Log.d(TAG, "contact : " + contact);
				for (int i = 0; i < contact.size(); i++){
					contacts.add(contact.get(i));
				}
				
				mSearchAdapter = new SearchAdapter(SearchActivity.this, contacts);
				Log.d("acti contact", "activity contact : " + contacts);
				m_listView = (ListView) findViewById(R.id.search_list);
				m_listView.setAdapter(mSearchAdapter);
				m_listView.setFastScrollEnabled(true);
				

		        // Set again on every search; at click time it reads the current mSearchAdapter, so
		        // positions map to the latest results.
		        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View v, int position, long id) {
			            ListItem user = (ListItem) mSearchAdapter.getItem(position);
			            Intent intent = new Intent(SearchActivity.this, ProfileActivity.class);
				      	intent.setAction("view_contact");
				    	intent.putExtra("account", accounts.get(0).getJid().toString());
				    	intent.putExtra("contact", user.getJid().toString());
						// Sends "other" here, while SettingList's own-profile row sends
						// "mysetting" with the same action.
						intent.putExtra("myaccount", "other");
						startActivity(intent);
			          }
			        });
			}
		});
		
		search_text_reset_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "search_edit click");
				// Clearing the field fires afterTextChanged with empty text, which skips the
				// search, so the last results stay listed.
				search_edit.setText(null);
			}
		});
		
			
	}
	
	/**
	 * Created with the activity and attached in onCreate; only afterTextChanged does work, so each
	 * search runs once an edit is complete.
	 */
	TextWatcher textWatcher = new TextWatcher() {    
		public void beforeTextChanged(CharSequence s, int start, int count,int after) { 
		}  
		public void onTextChanged(CharSequence s, int start, int before, int count) { 
		} 
		public void afterTextChanged(Editable edit) {    
			String s = edit.toString();

			// Empty text runs no query and leaves the list as it was.
			if(!s.equals("")){
				contact = databaseBackend.searchUser(s, accounts.get(0).getJid().getLocalpart() + Common.pc_name);
				if (contacts != null){
					contacts.clear();
				}
				Log.d(TAG, "contact : " + contact);
				for (int i = 0; i < contact.size(); i++){
					contacts.add(contact.get(i));
				}
				
				mSearchAdapter = new SearchAdapter(SearchActivity.this, contacts);
				Log.d("acti contact", "activity contact : " + contacts);
				m_listView = (ListView) findViewById(R.id.search_list);
				m_listView.setAdapter(mSearchAdapter);
				m_listView.setFastScrollEnabled(true);
				
		        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View v, int position, long id) {
			            ListItem user = (ListItem) mSearchAdapter.getItem(position);
			            Intent intent = new Intent(SearchActivity.this, ProfileActivity.class);
				      	intent.setAction("view_contact");
				    	intent.putExtra("account", accounts.get(0).getJid().toString());
				    	intent.putExtra("contact", user.getJid().toString());
						intent.putExtra("myaccount", "other");
						startActivity(intent);
			          }
			        });
			}
		}
	};
	
	

	@Override
	void onBackendConnected() {
	}
}
