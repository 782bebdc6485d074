/*
 * Checks that the exit command sends a quit message through the relay and ends the MIDlet. A relay
 * client listens on the propagate pipe before the phone starts, so the first demo message it sees
 * is the phone's join and the next is the quit, which carries the phone's ID.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import net.ixnerix.j2me.Message;
import net.ixnerix.j2me.PeerNetwork;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitSendsQuitThroughTheRelayAndEnds() throws Exception {
		Process relay = Phone.relay();
		try {
			PeerNetwork other = Phone.client("Other");
			// Create and listen are each answered through a poll, so each answer is polled off
			// here before the phone starts sending.
			other.create("PIPE", "myPropPipe", Peer.PROP_PIPE_ID, "JxtaPropagate");
			other.poll(3000);
			other.listen(Peer.PROP_PIPE_ID);
			other.poll(3000);
			final MainMIDlet m = Phone.start();
			Phone.profile(m, "Ann");
			Phone.profile(m, "Ann");   // saved again while it connects: the phone still joins once
			assertEquals(Peer.JOIN, Phone.value(Phone.next(other), "demo", "type"));
			Phone.awaitConnected(m);
			Thread.sleep(1000);   // a second join, if any, comes before the quit

			// The quit must come after the single join, so Phone.next skipping other messages
			// still lands on it.
			Phone.press(m, m.getExitCommand2());
			Message quit = Phone.next(other);
			assertEquals(Peer.QUIT, Phone.value(quit, "demo", "type"));
			assertEquals(m.ID, Phone.value(quit, "demo", "id"));
			assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
		} finally {
			relay.destroy();
		}
	}
}
