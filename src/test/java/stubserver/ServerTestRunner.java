package stubserver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for tests that use the stub servers: the server classes are loaded once for the JVM, not once
 * for each Robolectric sandbox, so every test class sees the one server on 127.0.0.1:8390 and its state (with Gson,
 * the type of its data). So no
 * Robolectric test lives in the package stubserver.)
 */
public class ServerTestRunner extends RobolectricTestRunner {
    public ServerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.").doNotAcquirePackage("com.google.gson.").build();
    }
}
