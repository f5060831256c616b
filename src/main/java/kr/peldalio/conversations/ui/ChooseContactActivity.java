/*
 * Lets the user pick a contact and returns it to the caller. A tap hides the keyboard and puts the
 * tapped item's JID string under "contact" in the result. It also passes on the caller's
 * "conversation" extra and finishes with RESULT_OK. The contacts are read from databaseBackend
 * once in onCreate, and filterContacts rebuilds the shown items from that list on every search.
 */
package kr.peldalio.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import java.util.Collections;
import java.util.List;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.ListItem;

public class ChooseContactActivity extends AbstractSearchableListItemActivity {
	List<Contact> contact;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getListItemAdapter().notifyDataSetChanged();
		contact = databaseBackend.getContacts();
		
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getSearchEditText().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				Intent request = getIntent();
				Intent data = new Intent();
				// The item comes from the displayed, filtered and sorted list, so position matches
				// the row the user tapped.
				ListItem mListItem = getListItems().get(position);
				Contact contact = ChooseContactActivity.this.contact.get(position);
				data.putExtra("contact", mListItem.getJid()
						.toString());
				// The caller's conversation extra is copied into the result, so the caller gets it
				// back alongside the chosen contact.
				data.putExtra("conversation", request.getStringExtra("conversation"));
				setResult(RESULT_OK,data);
				ChooseContactActivity.this.finish();
			}
		});
		getListItemAdapter().notifyDataSetChanged();
	}
	@Override
	protected void filterContacts(String needle) {
		Log.d("ChooseContact", "chooswcontact filter start");
		// The shown list is rebuilt from the loaded contacts each time. Which contacts remain
		// depends only on Contact.match for the needle.
		getListItems().clear();
		for(int i = 0; i < contact.size(); i++) {
			if(contact.get(i).match(needle)) getListItems().add(contact.get(i));
		}
		// Sorting uses ListItem's natural ordering, so results keep a stable order as the needle
		// changes.
		Collections.sort(getListItems());
		getListItemAdapter().notifyDataSetChanged();
	}

}
