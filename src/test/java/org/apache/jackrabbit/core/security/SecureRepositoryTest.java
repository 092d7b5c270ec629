/*
 * Base for the repository tests: before each test it starts a SecureRepositoryImpl from the
 * configuration the subclass names, with a fresh temporary folder as home, and shuts it down
 * afterwards; login signs a user in with an empty password.
 */
package org.apache.jackrabbit.core.security;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SecureRepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the repository from a shipped configuration in a temporary home folder, as the example does.
 */
public abstract class SecureRepositoryTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private RepositoryImpl repository;

    protected abstract String config();

    @Before
    public void start() throws Exception {
	// A new folder per test means no nodes carry over between tests.
	repository = SecureRepositoryImpl.create(RepositoryConfig.create(config(), home.getRoot().getPath()));
    }

    @After
    public void stop() {
	repository.shutdown();
    }

    protected Session login(String user) throws Exception {
	return repository.login(new SimpleCredentials(user, new char[0]));
    }
}
