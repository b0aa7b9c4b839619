package stubserver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for tests that use the stub servers: the server classes are loaded once for the JVM, not once
 * for each Robolectric sandbox, so every test class sees the one server on 127.0.0.1:8390 and its state (with Gson,
 * the type of its data). So no Robolectric test lives in the package stubserver.
 * What a phone's process would lose with its app is dropped after each test, as the next test is a new start: the
 * parking SDK's instance (closed while its application lives) with its log uploader, and the default locale the app's
 * language set.
 */
public class ServerTestRunner extends RobolectricTestRunner {
    private static final Locale START_LOCALE = Locale.getDefault();

    public ServerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.").doNotAcquirePackage("com.google.gson.").build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Class<?> sdk = bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass("com.valbevel.pcore.Valbevel");
            if ((Boolean) sdk.getMethod("isInstance").invoke(null)) {
                sdk.getMethod("close").invoke(sdk.getMethod("getInstance").invoke(null));
            }
            // the SDK's log uploader is kept in a static field; one whose upload a test's end cut off would drop the next's
            Field uploader = sdk.getClassLoader().loadClass("com.valbevel.services.AsyncDataService").getDeclaredField("pushLogger");
            uploader.setAccessible(true);
            uploader.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            Locale.setDefault(START_LOCALE);
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
