/*
 * Command-line tool that starts a secured repository from a config file and home folder, logs in
 * as the given user with an empty password, and acts on one node path. With no further arguments
 * it prints the node's properties, with a single "-" it removes the node, and otherwise it creates
 * the node if needed and sets each name=value pair. Repository errors are printed and give exit
 * status 1, while logout and shutdown happen in every case.
 */
package org.apache.jackrabbit.core.security;

import java.util.Arrays;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SecureRepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * Example &lt;repository config&gt; &lt;home folder&gt; &lt;user&gt; &lt;absolute path&gt; [name=value ... | -]
 */
public class Example {

    public static void main(String[] args) throws Exception {
	RepositoryImpl repository = SecureRepositoryImpl.create(RepositoryConfig.create(args[0], args[1]));
	int status = 0;
	try {
	    Session session = repository.login(new SimpleCredentials(args[2], new char[0]));
	    try {
		run(session, args[3], Arrays.copyOfRange(args, 4, args.length));
	    } finally {
		session.logout();
	    }
	} catch (RepositoryException e) {
	    System.out.println(e);
	    status = 1;
	} finally {
	    repository.shutdown();
	}
	System.exit(status);
    }

    private static void run(Session session, String path, String[] changes) throws RepositoryException {
	if (changes.length == 0) {
	    for (PropertyIterator it = ((Node) session.getItem(path)).getProperties(); it.hasNext();) {
		Property p = it.nextProperty();
		// Multi-valued properties print as a bracketed list, single ones as their string.
		System.out.println(p.getName() + "=" + (p.getDefinition().isMultiple() ? Arrays.toString(p.getValues()) : p.getString()));
	    }
	} else if (changes.length == 1 && changes[0].equals("-")) {
	    session.getItem(path).remove();
	    session.save();
	    System.out.println("removed " + path);
	} else {
	    Node node;
	    if (session.itemExists(path)) {
		node = (Node) session.getItem(path);
	    } else {
		// For "/notes" slash is 0, so the parent is the root "/"; for "/a/b" the parent is "/a"
		// and the new node is named "b".
		int slash = path.lastIndexOf('/');
		Node parent = (Node) session.getItem(slash == 0 ? "/" : path.substring(0, slash));
		node = parent.addNode(path.substring(slash + 1));
	    }
	    for (String change : changes) {
		int eq = change.indexOf('=');
		node.setProperty(change.substring(0, eq), change.substring(eq + 1));
	    }
	    session.save();
	    System.out.println("saved " + path);
	}
    }
}
