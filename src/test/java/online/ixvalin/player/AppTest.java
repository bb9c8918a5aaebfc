/*
 * Runs under Robolectric, which creates the App before the test starts. The test then reads
 * bindings from the global Koin instance and the planted Timber trees. tearDown undoes both, so
 * the next test's App starts empty.
 */
package online.ixvalin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.Koin;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.ixvalin.player.deviceLogs.repository.DeviceLogsRepository;
import online.ixvalin.player.logCollector.LogCollector;
import online.ixvalin.player.logs.FileTimberLogger;
import online.ixvalin.player.network.IxvalinApi;
import online.ixvalin.player.storage.Storage;
import online.ixvalin.player.utils.FileUtils;
import timber.log.Timber;

/** The Application, created from the manifest, starts Koin and plants the Timber trees. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() {
        // Both Timber's forest and Koin's global context live for the whole process, and starting
        // Koin again while it still runs would throw.
        Timber.uprootAll();
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void startsKoinGraphAndPlantsTrees() {
        final Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        final Koin koin = GlobalContext.INSTANCE.get();

        final Storage storage = get(koin, Storage.class);
        // Storage is checked by behaviour: its directory must equal what FileUtils gives for the
        // same context.
        assertEquals(FileUtils.getDeviceLogsDir(context), storage.deviceLogsDir());
        assertNotNull(get(koin, LogCollector.class));
        assertNotNull(get(koin, DeviceLogsRepository.class));
        // Two lookups returning one instance show the API is bound as a single instance, not a
        // factory.
        assertSame(get(koin, IxvalinApi.class), get(koin, IxvalinApi.class));

        final FileTimberLogger fileLogger = get(koin, FileTimberLogger.class);
        // Index 1 of the bound Tree array must be the very logger bound on its own, so one file
        // logger serves both bindings.
        assertSame(fileLogger, get(koin, Timber.Tree[].class)[1]);
        // The planted trees are those the factory gave at start: a DebugTree and the file logger.
        assertEquals(2, Timber.treeCount());
        assertTrue(Timber.forest().get(0) instanceof Timber.DebugTree);
        assertSame(fileLogger, Timber.forest().get(1));
    }

    private static <T> T get(final Koin koin, final Class<T> type) {
        // Koin's Kotlin API takes a KClass, so the Java Class is converted; the two nulls ask for
        // the unqualified binding with no parameters.
        return koin.get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(type), null, null);
    }
}
