/*
 * Suggests full addresses while the user types, pairing the lowercased text before "@" with each
 * known domain containing the text after it. The adapter starts empty; its filter builds
 * candidates and publishResults replaces the shown items only when it found some.
 */
package kr.peldalio.conversations.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KnownHostsAdapter extends ArrayAdapter<String> {
	private ArrayList<String> domains;

	public KnownHostsAdapter(Context context, int textViewResourceId,List<String> knownHosts) {
		super(context, textViewResourceId, new ArrayList<String>());
		// Copies the hosts, so later changes to the caller's list do not reach the suggestions.
		this.domains = new ArrayList<>(knownHosts);
	}

	private Filter domainFilter = new Filter() {
		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			if (constraint != null) {
				ArrayList<String> filteredDomains = new ArrayList<String>();
				// split drops trailing empty strings, so "bob@" gives one part and is handled like
				// "bob"; two or more "@" yield empty results.
				String[] parts = constraint.toString().split("@");
				if (parts.length == 1) {
					for (String domain : domains) {
						filteredDomains.add(parts[0].toLowerCase(Locale.getDefault())+ "@"+ domain);
					}
				} else if (parts.length == 2) {
					for (String domain : domains) {
						if (domain.contentEquals(parts[1])) {
							// An exact domain match means the address is complete, so suggestions
							// are dropped and the zero count leaves the shown list as it was.
							filteredDomains.clear();
							break;
						} else if (domain.contains(parts[1])) {
							filteredDomains.add(parts[0].toLowerCase(Locale.getDefault())+ "@"+ domain);
						}
					}
				} else {
					return new Filter.FilterResults();
				}
				FilterResults results = new FilterResults();
				results.values = filteredDomains;
				results.count = filteredDomains.size();
				return results;
			} else {
				return new Filter.FilterResults();
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint,
				Filter.FilterResults results) {
			ArrayList<String> filteredList = (ArrayList<String>) results.values;
			if (results != null && results.count > 0) {
				clear();
				for (String c : filteredList) {
					add(c);
				}
				notifyDataSetChanged();
			}
		}
	};

	@Override
	public Filter getFilter() {
		return domainFilter;
	}
}
