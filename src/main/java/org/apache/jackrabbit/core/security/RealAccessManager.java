/*
 * Decides access by node ownership: a system subject may do anything and an anonymous subject may
 * read. Any other subject may act on a node only if the node has no nt:owner property or that
 * property equals the name of the subject's first principal. init opens a private system session
 * using the repository set beforehand through setRepositoryImpl, and isGranted reads owners
 * through that session. checkPermission turns a false result into AccessDeniedException, and close
 * logs the session out and clears all state, so init may run again.
 */
package org.apache.jackrabbit.core.security;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.security.auth.Subject;

import org.apache.jackrabbit.core.HierarchyManager;
import org.apache.jackrabbit.core.ItemId;
import org.apache.jackrabbit.core.NodeId;
import org.apache.jackrabbit.core.PropertyId;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.uuid.UUID;

public class RealAccessManager implements AccessManager {
	
	private static final Logger LOGGER = Logger.getLogger(RealAccessManager.class.getName());

    /**
     * subject that this access manager is bound to
     */
    protected Subject subject = null;

    /**
     * {@link HierarchyManager} to resolve ItemId's
     */
    protected HierarchyManager hierMgr = null;

    /**
     * file system 
     */
    protected FileSystem fs = null;
    
    /**
     * Shared by all instances; it must be set before any init, because getWorkspaceConfig
     * dereferences it.
     */
    private static RepositoryImpl repositoryImpl = null;

    private Session systemSession = null;

    /**
     * first principal of the bound subject
     */
    private Principal principal = null;

    /**
     * flag indicating whether this AccessManager has been initialized
     */
    private boolean initialized = false;

    /**
     * flag indicating the system state
     */
    protected boolean system = false;

    /**
     * flag indicating the anonymous state
     */
    protected boolean anon = false;

    /**
     * {@inheritDoc}
     */
    public void init(AMContext context)
	    throws AccessDeniedException, Exception {
	if (initialized) {
	    throw new IllegalStateException("already initialized");
	}

	// The session is opened before any field is assigned, so if this step fails the manager stays
	// uninitialized and init can be retried.
	systemSession = new SystemSession(
		getRepositoryImpl(),
		createSystemSubject(),
		getWorkspaceConfig(context.getWorkspaceName()));

	this.subject = context.getSubject();
	this.hierMgr = context.getHierarchyManager();
	this.fs = context.getFileSystem();

	anon = !subject.getPrincipals(AnonymousPrincipal.class).isEmpty();
	system = !subject.getPrincipals(SystemPrincipal.class).isEmpty();
	Set principals = subject.getPrincipals(Principal.class);
	// Keeps only the first principal the iterator yields, which depends on the set's iteration
	// order; this name is later compared with nt:owner. An empty set leaves principal null.
	for (Iterator iter = principals.iterator(); iter.hasNext();) {
	    Principal p = (Principal) iter.next();
	    this.principal = p;
	    break;
	}
	this.initialized = true;
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws Exception {
	if (!initialized) {
	    throw new IllegalStateException("not initialized");
	}

	systemSession.logout();
	systemSession = null;
	subject = null;
	hierMgr = null;
	fs = null;
	principal = null;
	system = false;
	anon = false;
	initialized = false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canAccess(String workspaceName)
	    throws NoSuchWorkspaceException, RepositoryException {
	if (!initialized) {
	    throw new IllegalStateException("not initialized");
	}

	// True for a subject with a system or anonymous principal, or with at least one principal of
	// any kind; the workspace name is not consulted.
	return (system || anon || principal != null);
    }

    /**
     * {@inheritDoc}
     */
    public void checkPermission(ItemId id, int permissions)
	    throws AccessDeniedException, ItemNotFoundException,
	    RepositoryException {
	if (!initialized) {
	    throw new IllegalStateException("not initialized");
	}

	if (!isGranted(id, permissions)) {
	    throw new AccessDeniedException();
	}
    }

    /**
     * {@inheritDoc}
     */
    public boolean isGranted(ItemId id, int permissions)
	    throws ItemNotFoundException, RepositoryException {

	if (!initialized) {
	    throw new IllegalStateException("not initialized");
	}

	boolean granted = false;

	// Anonymous access is granted only when the mask equals READ exactly; READ combined with WRITE
	// falls through to the ownership test.
	if (system) {
	    granted = true;
	} else if (anon && permissions == READ) {
	    granted = true;
	} else {
	    if (principal == null) {
		throw new IllegalStateException("No principal");
	    } else {
		NodeId nid = null;
		UUID uuid = null;
		// A property is judged by its parent node, so a property id is replaced by its parent's id
		// before the UUID is taken.
		if (id.denotesNode()) {
		    nid = (NodeId) id;
		} else {
		    PropertyId pid = (PropertyId) id;
		    nid = pid.getParentId();
		}
		uuid = nid.getUUID();
		
		// resolve the node through the system session
		Node node = systemSession.getNodeByUUID(uuid.toString());
		// For example, a node whose nt:owner is u1 is granted to a principal named u1 and refused
		// to one named u2, whatever the mask.
		granted = !node.hasProperty("nt:owner")
			|| node.getProperty("nt:owner").getString().equals(principal.getName());
	    }
	}
	return granted;
    }

    /**
     * Builds a read-only subject that holds a single SystemPrincipal and no credentials, to serve
     * as the identity of the private session.
     */
    private Subject createSystemSubject() {
	Set principals = new HashSet();
	principals.add(new SystemPrincipal());
	return new Subject(true, principals,
		Collections.EMPTY_SET, Collections.EMPTY_SET);
    }

    public static void setRepositoryImpl(RepositoryImpl repository) {
	repositoryImpl = repository;
    }

    private RepositoryImpl getRepositoryImpl() {
	return repositoryImpl;
    }

    private WorkspaceConfig getWorkspaceConfig(String workspace) {
	return getRepositoryImpl().getConfig().getWorkspaceConfig(workspace);
    }

    /**
     * Its access manager allows everything, so the owner lookups that isGranted makes through this
     * session are not filtered by owner themselves.
     */
    private class SystemSession extends SessionImpl {

	private SystemSession(RepositoryImpl rep, Subject subject,
		WorkspaceConfig wspConfig) throws RepositoryException {
	    super(rep, subject, wspConfig);
	}

	@Override
	protected AccessManager createAccessManager(Subject subject,
		HierarchyManager hierMgr) throws AccessDeniedException,
		RepositoryException {
	    return new SystemAccessManager();
	}

	private class SystemAccessManager implements AccessManager {

	    public void init(AMContext context) throws AccessDeniedException,
		    Exception {
	    }

	    public void close() throws Exception {
	    }

	    public void checkPermission(ItemId id, int permissions)
		    throws AccessDeniedException, ItemNotFoundException,
		    RepositoryException {
	    }

	    public boolean isGranted(ItemId id, int permissions)
		    throws ItemNotFoundException, RepositoryException {
		return true;
	    }

	    public boolean canAccess(String workspaceName)
		    throws NoSuchWorkspaceException, RepositoryException {
		return true;
	    }
	}
    }
}
