/*
 * Extends the Jackrabbit repository so the project's access managers can reach it: the constructor
 * hands the new instance to RealAccessManager, and each session using a DebugSimpleAccessManager
 * gets its workspace's system session.
 */
package org.apache.jackrabbit.core;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.security.AuthContext;
import org.apache.jackrabbit.core.security.DebugSimpleAccessManager;
import org.apache.jackrabbit.core.security.RealAccessManager;

/**
 * Repository that joins the access managers of this project to Jackrabbit.
 */
public class SecureRepositoryImpl extends RepositoryImpl {

    protected SecureRepositoryImpl(RepositoryConfig config) throws RepositoryException {
	super(config);
	// Registered only after super has finished building the repository.
	RealAccessManager.setRepositoryImpl(this);
    }

    public static RepositoryImpl create(RepositoryConfig config) throws RepositoryException {
	return new SecureRepositoryImpl(config);
    }

    protected SessionImpl createSessionInstance(AuthContext loginContext, WorkspaceConfig wspConfig)
	    throws AccessDeniedException, RepositoryException {
	SessionImpl session = super.createSessionInstance(loginContext, wspConfig);
	// Other access managers pass through unchanged; the system session is the one for the
	// workspace this session logs into.
	if (session.getAccessManager() instanceof DebugSimpleAccessManager) {
	    ((DebugSimpleAccessManager) session.getAccessManager()).setSystemSession(getSystemSession(wspConfig.getName()));
	}
	return session;
    }
}
