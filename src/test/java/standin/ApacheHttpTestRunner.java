package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for tests whose code goes through the Apache HTTP client (httpclient 4.5). The
 * sandbox would take the org.apache.http classes that android-all also carries (conn.ssl.*,
 * params.*) from android-all, whose SSLSocketFactory the client cannot use; here the package
 * comes from the test class path, where httpclient and httpcore stand first.
 */
public class ApacheHttpTestRunner extends RobolectricTestRunner {

    public ApacheHttpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric keys its cached sandboxes by a configuration whose equality leaves out the
        // packages not acquired, but not the classes: naming one class keeps this sandbox apart.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
