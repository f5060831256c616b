/*
 * Defines what every entry in a list exposes: display and contact strings, a search test through
 * match, tags, a Jid and group and background colour strings. Extending Comparable lets
 * implementations be sorted directly.
 */
package kr.peldalio.conversations.entities;

import java.util.List;

import kr.peldalio.conversations.xmpp.jid.Jid;

public interface ListItem extends Comparable<ListItem> {
	public String getDisplayName();

	public String getName();

	public String getPhone();

	public String getEmail();

	public String getTel();

	public String getDescription();

	public String getAvatar();

	public String getUserStatus();

	public String getPosition();

	public String getTeam();
	
	public boolean match(String needle);

	public List<Tag> getTags();

	public abstract Jid getJid();

	public String getBgcolor();

	public String getGroup();

	/**
	 * Pairs a tag name with an int colour; both fields are final and set only by the constructor,
	 * so a Tag cannot change after it is created.
	 */
	public static final class Tag {
		private final String name;
		private final int color;

		public Tag(String name, int color) {
			this.name = name;
			this.color = color;
		}

		public int getColor() {
			return color;
		}

		public String getName() {
			return name;
		}
	}

}
