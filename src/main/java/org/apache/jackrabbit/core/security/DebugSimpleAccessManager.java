/*
 * Grants every permission to system subjects, refuses write and remove to anonymous subjects and
 * allows everything else, logging each check at warn level with the subject's principals. init
 * reads the subject, hierarchy manager and namespace resolver from the context and derives the
 * anonymous and system flags once. checkPermission and isGranted then decide only from those
 * flags, never from the item itself. When the hierarchy manager is a HierarchyManagerImpl,
 * isGranted also resolves the item's path and reads its nt:owner property through the session
 * passed to setSystemSession, but only for logging.
 */
package org.apache.jackrabbit.core.security;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.security.auth.Subject;

import org.apache.jackrabbit.core.HierarchyManager;
import org.apache.jackrabbit.core.HierarchyManagerImpl;
import org.apache.jackrabbit.core.ItemId;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugSimpleAccessManager implements AccessManager {

	private static Logger log = LoggerFactory.getLogger(DebugSimpleAccessManager.class);

	/**
	 * subject that this access manager is bound to
	 */
	protected Subject subject;

	/**
	 * {@link HierarchyManager} to resolve ItemId's
	 */
	protected HierarchyManager hierMgr;

	protected NamespaceResolver nsRslvr;

	/**
	 * Used only by isGranted to read an item's nt:owner for logging; init does not set it, so
	 * setSystemSession has to be called before isGranted runs with a HierarchyManagerImpl.
	 */
	protected Session systemSession;
	
	/**
	 * flag indicating whether this AccessManager has been initialized
	 */
	private boolean initialized = false;

	/**
	 * flag indicating the system state
	 */
	protected boolean system;

	/**
	 * flag indicating the anonymous state
	 */
	protected boolean anonymous = false;

	/**
	 * Default constructor
	 */
	public DebugSimpleAccessManager() {
		system = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(AMContext context) throws AccessDeniedException, Exception {
		if (initialized) {
			throw new IllegalStateException("already initialized");
		}

		subject = context.getSubject();
		hierMgr = context.getHierarchyManager();
		nsRslvr = context.getNamespaceResolver();

		// Each flag is true when the subject holds at least one principal of that class; if a
		// subject holds both, the system flag wins in the checks below.
		anonymous = !subject.getPrincipals(AnonymousPrincipal.class).isEmpty();
		system = !subject.getPrincipals(SystemPrincipal.class).isEmpty();
		initialized = true;

		log.warn("Access manager initialized with subject " + subject.getPrincipals());
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void close() throws Exception {
		if (!initialized) {
			throw new IllegalStateException("not initialized");
		}
		initialized = false;
		
		log.warn("Access manager closed");
	}

	/**
	 * {@inheritDoc}
	 */
	public void checkPermission(ItemId id, int permissions) throws AccessDeniedException, ItemNotFoundException, RepositoryException {
		if (!initialized) {
			throw new IllegalStateException("not initialized");
		}

		log.warn("checkPermission on " + id + " for " + permissions + " for " + subject.getPrincipals());

		if (system) {
			return;
		}

		// A mask counts as writing or removing only if every bit of WRITE, or of REMOVE, is
		// present in it.
		if (anonymous && ((permissions & WRITE) == WRITE || (permissions & REMOVE) == REMOVE)) {
			throw new AccessDeniedException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isGranted(ItemId id, int permissions) throws ItemNotFoundException, RepositoryException {
		if (!initialized) {
			throw new IllegalStateException("not initialized");
		}

		// Only HierarchyManagerImpl offers safeGetJCRPath, so any other hierarchy manager skips
		// the owner logging entirely.
		if (hierMgr instanceof HierarchyManagerImpl) {
			HierarchyManagerImpl hm = (HierarchyManagerImpl)hierMgr;
			log.warn("isGranted on [" + id + "] " + hm.safeGetJCRPath(id) + " for " + printFormat(permissions) + " for " + subject.getPrincipals());
			try {
				Item item = systemSession.getItem(hm.safeGetJCRPath(id));
				if (item instanceof Node) {
					Node node = (Node)item;
					if (node.hasProperty("nt:owner")) {
						log.warn("Owner is " + node.getProperty("nt:owner").getString());
					}
				}
			}
			catch (RepositoryException e) {
				// owner output is informational only
			}
		}

		// Gives the same outcome as checkPermission, but returns false where that method throws.
		if (system) {
			return true;
		}

		if (anonymous && ((permissions & WRITE) == WRITE || (permissions & REMOVE) == REMOVE)) {
			return false;
		}

		return true;
	}

	/**
	 * Maps a permission mask to a log label; any value that equals none of the three constants,
	 * such as a combined mask, yields the question-mark placeholder.
	 */
	private String printFormat(int permissions) {
		switch (permissions) {
		case (READ):
			return "READ";
		case (WRITE):
			return "WRITE";
		case (REMOVE) :
			return "REMOVE";
		}
		return "??????";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canAccess(String workspaceName) throws NoSuchWorkspaceException, RepositoryException {
		// Every workspace is accessible to every subject.
		log.warn("canAccess on workspace " + workspaceName + " for " + subject.getPrincipals());
		return true;
	}

	public void setSystemSession(Session session) {
		this.systemSession = session;
	}
}
