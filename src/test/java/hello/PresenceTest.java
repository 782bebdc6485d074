/*
 * Covers presence. A phone whose friendlist.dat holds one ID connects, and two relay clients then
 * announce themselves on the propagate pipe. The phone answers each join on the joiner's own pipe
 * with its ID, name and unicast pipe id. View friends lists only the friend. Once both clients
 * send quit, the friend list and both online collections empty, and Add new friends shows no one.
 */
package hello;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;

import net.ixnerix.j2me.Message;
import net.ixnerix.j2me.PeerNetwork;

import org.junit.Test;

public class PresenceTest {
	@Test
	public void usersWhoJoinAreListedAnsweredAndLeaveOnQuit() throws Exception {
		Process relay = Phone.relay();
		try {
			MainMIDlet first = Phone.start();
			// The file is written after start, because start clears root1, and before restart, so
			// the restarted app reads it.
			DataOutputStream friends = new DataOutputStream(new FileOutputStream(new File(Phone.DATA, "friendlist.dat")));
			friends.writeUTF("0B10000000F1");
			friends.close();
			final MainMIDlet m = Phone.restart(first);
			Phone.profile(m, "Ann");
			Phone.awaitConnected(m);

			PeerNetwork alice = Phone.client("Alice");
			PeerNetwork bob = Phone.client("Bob");
			join(m, alice, "0B10000000F1", "Alice");
			String bobPipe = join(m, bob, "0B10000000F2", "Bob");
			// For Bob, the first polled demo message is the phone's answer, addressed to the pipe
			// he created.
			Message answer = Phone.next(bob);
			assertEquals(bobPipe, Phone.value(answer, "proxy", "id"));
			assertEquals(Peer.JOIN, Phone.value(answer, "demo", "type"));
			assertEquals(m.ID, Phone.value(answer, "demo", "id"));
			assertEquals("Ann", Phone.value(answer, "demo", "name"));
			assertEquals(m.mypeer.getUnipipeid(), Phone.value(answer, "demo", "content"));
			// Alice's answer is polled off without being checked.
			Phone.next(alice);

			Phone.menu(m, 1);
			final List list = (List) Phone.screen(m);
			// Only Alice appears because only her ID is in friendlist.dat; Bob is online but is
			// not a friend.
			assertEquals("Alice", only(list));

			// Bob goes while the friends show, Add new friends never opened; then Alice goes
			bob.send(Peer.PROP_PIPE_ID, m.mypeer.createMsg("0B10000000F2", Peer.QUIT));
			alice.send(Peer.PROP_PIPE_ID, m.mypeer.createMsg("0B10000000F1", Peer.QUIT));
			Phone.await("Bob and Alice gone", new Callable<Boolean>() {
				public Boolean call() {
					return list.size() == 0 && m.friendsonline.isEmpty() && m.nonfriendsonline.isEmpty();
				}
			});
			Phone.press(m, FriendList.BACK_COMMAND);
			Phone.menu(m, 4);
			assertEquals(0, ((List) Phone.screen(m)).size());
		} finally {
			relay.destroy();
		}
	}

	/** A relay client that listens on a unicast pipe of its own and announces itself on the propagate pipe. */
	private static String join(MainMIDlet m, PeerNetwork client, String id, String name) throws Exception {
		String pipe = Phone.ownPipe(client, name);
		// The phone's own createMsg builds the join, taking id, type, the client's pipe, name and
		// address, so its elements are laid out as the phone reads them.
		client.send(Peer.PROP_PIPE_ID, m.mypeer.createMsg(id, Peer.JOIN, pipe, name, "127.0.0.1"));
		return pipe;
	}

	private static String only(List list) {
		assertEquals(1, list.size());
		return list.getString(0);
	}
}
