package kr.peldalio.conversations.xmpp.jid;

// An XMPP address "local@domain/resource". The local part and the resource are optional; the
// domain is not. Two Jids are equal when their text forms are equal.
public final class Jid {

	private final String localpart;
	private final String domainpart;
	private final String resourcepart;
	private final String displayjid;

	private Jid(final String localpart, final String domainpart, final String resourcepart) {
		this.localpart = localpart;
		this.domainpart = domainpart;
		this.resourcepart = resourcepart;
		String text = domainpart;
		if (!localpart.isEmpty()) {
			text = localpart + "@" + text;
		}
		if (!resourcepart.isEmpty()) {
			text = text + "/" + resourcepart;
		}
		this.displayjid = text;
	}

	// The resource starts after the first '/', so it may itself hold '@' or '/'. Only the part
	// before that '/' is split at '@'. Null is rejected like any other invalid text.
	public static Jid fromString(final String jid) throws InvalidJidException {
		if (jid == null) {
			throw new InvalidJidException("null jid");
		}
		String bare = jid;
		String resource = "";
		final int slash = jid.indexOf('/');
		if (slash != -1) {
			bare = jid.substring(0, slash);
			resource = jid.substring(slash + 1);
			if (resource.isEmpty()) {
				throw new InvalidJidException("empty resourcepart: " + jid);
			}
		}
		String local = "";
		String domain = bare;
		final int at = bare.indexOf('@');
		if (at != -1) {
			local = bare.substring(0, at);
			domain = bare.substring(at + 1);
			if (local.isEmpty()) {
				throw new InvalidJidException("empty localpart: " + jid);
			}
		}
		if (domain.isEmpty() || domain.indexOf('@') != -1) {
			throw new InvalidJidException("invalid domainpart: " + jid);
		}
		return new Jid(local, domain, resource);
	}

	// The address of this text, or null when the text is null or invalid.
	public static Jid fromStringOrNull(final String jid) {
		try {
			return fromString(jid);
		} catch (final InvalidJidException e) {
			return null;
		}
	}

	public Jid toBareJid() {
		if (resourcepart.isEmpty()) {
			return this;
		}
		return new Jid(localpart, domainpart, "");
	}

	// "" when the address has no local part.
	public String getLocalpart() {
		return localpart;
	}

	public String getDomainpart() {
		return domainpart;
	}

	// "" when the address has no resource.
	public String getResourcepart() {
		return resourcepart;
	}

	public boolean isBareJid() {
		return resourcepart.isEmpty();
	}

	@Override
	public String toString() {
		return displayjid;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Jid)) {
			return false;
		}
		return displayjid.equals(((Jid) o).displayjid);
	}

	@Override
	public int hashCode() {
		return displayjid.hashCode();
	}
}
