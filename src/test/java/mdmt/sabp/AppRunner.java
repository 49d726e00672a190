/*
 * Robolectric test runner that changes time handling and class loading for every test.
 * findInterceptors swaps Robolectric's system-time interceptor for NanoTimeInterceptor, which
 * intercepts only System.nanoTime, so currentTimeMillis is no longer faked.
 * createClassLoaderConfig adds a different doNotAcquireClass name for each test; the
 * configurations then never match, so an earlier sandbox is not reused and the app's classes load
 * again with fresh statics.
 */
package mdmt.sabp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.interceptors.AndroidInterceptors;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Runs each test in a sandbox of its own, as in a new process: the app keeps its state in statics
 * (AppRuntime.init runs once per process), which a shared sandbox would carry from test to test.
 * AppRuntime is instrumented (robolectric.properties), so that its System.loadLibrary of the native
 * library, which the shadows in stubs/ stand in for, does nothing; the app's clock stays the real one.
 */
public class AppRunner extends RobolectricTestRunner {
    /**
     * Counter that makes each sandbox configuration's name unique; no class needs to exist under
     * that name.
     */
    private static int processes;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Robolectric's clock for System.nanoTime (the framework's frames run on it), not for currentTimeMillis. */
    public static final class NanoTimeInterceptor extends AndroidInterceptors.SystemTimeInterceptor {
        @Override
        public MethodRef[] getMethodRefs() {
            // Narrows the inherited interceptor's targets to nanoTime alone, leaving
            // currentTimeMillis real.
            return new MethodRef[] {new MethodRef(System.class, "nanoTime")};
        }

        public NanoTimeInterceptor() {
        }
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // Only the system-time interceptor is replaced; every other interceptor passes through
        // unchanged.
        return super.findInterceptors().stream()
                .map(i -> i instanceof AndroidInterceptors.SystemTimeInterceptor ? new NanoTimeInterceptor() : i)
                .collect(Collectors.toList());
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process" + ++processes).build();
    }
}
