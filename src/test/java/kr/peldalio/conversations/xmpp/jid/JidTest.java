/*
 * Checks that Jid.fromString splits an address into localpart, domainpart and resourcepart, builds
 * its bare form, and throws InvalidJidException on malformed text.
 */
package kr.peldalio.conversations.xmpp.jid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JidTest {

	@Test
	public void parsesLocalDomainAndResource() throws Exception {
		final Jid jid = Jid.fromString("kim@conference.openfire.chat.example/lee/pc");
		assertEquals("kim", jid.getLocalpart());
		assertEquals("conference.openfire.chat.example", jid.getDomainpart());
		// Only the first slash after the domain splits off the resource, so "lee/pc" keeps its
		// inner slash.
		assertEquals("lee/pc", jid.getResourcepart());
		assertEquals("kim@conference.openfire.chat.example", jid.toBareJid().toString());
		assertEquals(Jid.fromString("kim@conference.openfire.chat.example"), jid.toBareJid());

		final Jid domain = Jid.fromString("openfire.chat.example");
		// A domain-only address has an empty localpart, and toBareJid returns that same instance.
		assertEquals("", domain.getLocalpart());
		assertSame(domain, domain.toBareJid());
	}

	@Test
	public void rejectsMalformedAddresses() {
		// Cases: null, empty, empty localpart, empty domain, two '@', and an empty resource after
		// a trailing slash.
		for (final String text : new String[]{null, "", "@openfire.chat.example", "kim@", "kim@a@b", "kim@openfire.chat.example/"}) {
			try {
				Jid.fromString(text);
				fail("accepted " + text);
			} catch (final InvalidJidException expected) {
				// ok
			}
		}
	}
}
