/*
 * Tests RealAccessManager under repository.xml, where the nt:owner property decides access. Bob
 * can neither see nor write alice's /notes yet can add his own node, and anonymous can read it but
 * is not granted READ and WRITE together and cannot save a change. A second test expects
 * ItemNotFoundException for an id absent from the workspace and IllegalStateException for a second
 * init and for use before init.
 */
package org.apache.jackrabbit.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.core.NodeId;
import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.uuid.UUID;
import org.junit.Test;

public class RealAccessManagerTest extends SecureRepositoryTest {

    protected String config() {
	return "repository.xml";
    }

    @Test
    public void ownerDecidesForOthersAndAnonymousReads() throws Exception {
	Session alice = login("alice");
	Node notes = alice.getRootNode().addNode("notes");
	notes.setProperty("nt:owner", "alice");
	alice.save();

	SessionImpl bob = (SessionImpl) login("bob");
	// Bob cannot even see alice's node, not only change it.
	assertFalse(bob.itemExists("/notes"));
	try {
	    bob.getAccessManager().checkPermission(((NodeImpl) notes).getNodeId(), AccessManager.WRITE);
	    fail("bob changed alice's node");
	} catch (AccessDeniedException expected) {
	}
	bob.getRootNode().addNode("other");
	bob.save();

	Session anonymous = login("anonymous");
	Node read = (Node) anonymous.getItem("/notes");
	assertEquals("alice", read.getProperty("nt:owner").getString());
	// The mask asks for both READ and WRITE at once, so false here fits the read that just
	// succeeded.
	assertFalse(((SessionImpl) anonymous).getAccessManager().isGranted(((NodeImpl) notes).getNodeId(),
		AccessManager.READ | AccessManager.WRITE));
	read.setProperty("title", "changed");
	try {
	    anonymous.save();
	    fail("anonymous changed alice's node");
	} catch (AccessDeniedException expected) {
	}
    }

    @Test
    public void unknownItemAndWrongStateAreErrors() throws Exception {
	AccessManager bob = ((SessionImpl) login("bob")).getAccessManager();
	try {
	    // A random UUID names a node that does not exist in this workspace.
	    bob.isGranted(new NodeId(UUID.randomUUID()), AccessManager.READ);
	    fail("unknown item granted");
	} catch (ItemNotFoundException expected) {
	}
	try {
	    // The session's manager was already initialized at login, so the state check, not the null
	    // argument, is expected to fail this call.
	    bob.init(null);
	    fail("initialized twice");
	} catch (IllegalStateException expected) {
	}
	try {
	    new RealAccessManager().isGranted(null, AccessManager.READ);
	    fail("used before init");
	} catch (IllegalStateException expected) {
	}
    }
}
