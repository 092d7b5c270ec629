/*
 * Tests the debug access manager under debug-repository.xml. Alice creates /notes owned by her,
 * and anonymous may read it, which is checked against text the manager writes to System.err during
 * that read. Anonymous saving a change or a removal is denied, while bob may change the node. A
 * second test expects anonymous to be denied REMOVE on the root and an uninitialized manager to
 * throw IllegalStateException.
 */
package org.apache.jackrabbit.core.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.junit.Test;

public class DebugSimpleAccessManagerTest extends SecureRepositoryTest {

    protected String config() {
	return "debug-repository.xml";
    }

    @Test
    public void anonymousReadsButNeitherChangesNorRemoves() throws Exception {
	Session alice = login("alice");
	alice.getRootNode().addNode("notes").setProperty("nt:owner", "alice");
	alice.save();

	Session anonymous = login("anonymous");
	PrintStream err = System.err;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	// Autoflushing stream so the captured text is complete when checked; System.err is restored in
	// finally even if the read fails.
	System.setErr(new PrintStream(log, true));
	Node notes;
	try {
	    notes = (Node) anonymous.getItem("/notes");
	} finally {
	    System.setErr(err);
	}
	assertTrue(log.toString().contains("Owner is alice"));
	notes.setProperty("title", "changed");
	try {
	    anonymous.save();
	    fail("anonymous changed /notes");
	} catch (AccessDeniedException expected) {
	}
	// Discards the rejected change so the next save tests only the removal.
	anonymous.refresh(false);
	notes.remove();
	try {
	    anonymous.save();
	    fail("anonymous removed /notes");
	} catch (AccessDeniedException expected) {
	}

	Session bob = login("bob");
	((Node) bob.getItem("/notes")).setProperty("title", "changed");
	bob.save();
    }

    @Test
    public void checkPermissionAndWrongStateAreErrors() throws Exception {
	SessionImpl anonymous = (SessionImpl) login("anonymous");
	try {
	    anonymous.getAccessManager().checkPermission(((NodeImpl) anonymous.getRootNode()).getNodeId(), AccessManager.REMOVE);
	    fail("anonymous may remove");
	} catch (AccessDeniedException expected) {
	}
	try {
	    new DebugSimpleAccessManager().isGranted(null, AccessManager.READ);
	    fail("used before init");
	} catch (IllegalStateException expected) {
	}
    }
}
