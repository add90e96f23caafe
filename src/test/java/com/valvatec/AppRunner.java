package com.valvatec;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that reach FormUploader: android-all holds a few classes of the
 * platform's old Apache HTTP client, which Robolectric would load in place of those of httpclient
 * 4.5.14, so the org.apache.http packages are left to the test classpath (httpclient comes first
 * there).
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The left-out packages load through the test's own class loader, not the sandbox, so
        // httpclient's classes are the ones found.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // Robolectric tells sandboxes apart by the classes (not the packages) left out: naming one keeps
                // this sandbox from being shared with RobolectricTestRunner's when both run in one JVM.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
