/*
 * Tests the factory's path checks and its single shared client. The methods run in name order, so
 * a_ tries getInstance before any client exists and with bad paths, and b_ then creates the client
 * and checks that later calls return it whatever path they pass. sarWithVersion creates a
 * temporary directory holding only a version.properties file.
 */
package com.alibaba.middleware.pandoraclient;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Runs in its own JVM; the bad paths are tried before the one client is created.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PandoraClientFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void a_refusesBadPathsBeforeAnyClientExists() throws Exception {
        // With no client created yet, the no-argument form throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> PandoraClientFactory.getInstance());
        File noLib = sarWithVersion("2.3");
        // A null path, a plain file, and a directory whose version file says 2.3 but has no lib
        // folder are each refused.
        for (String path : new String[] {null, folder.newFile().getPath(), noLib.getPath()}) {
            assertThrows(IllegalArgumentException.class, () -> PandoraClientFactory.getInstance(path));
        }
    }

    @Test
    public void b_picksTheClientByVersionAndKeepsIt() throws Exception {
        // "2.2" is not above "2.2", so the older container's client drives it.
        File sar = sarWithVersion("2.2");
        File lib = new File(sar, "lib");
        lib.mkdir();
        // Unlike the directory tried in a_, this one gets a lib folder holding a jar copied from
        // the older container's build.
        Files.copy(new File("target/taobao-hsf-2.1.sar/lib/pandora-stub.jar").toPath(), new File(lib, "pandora-stub.jar").toPath());

        PandoraClient client = PandoraClientFactory.getInstance(sar.getPath());
        assertTrue(client instanceof CompatiblePandoraClient);
        // A different path now returns the kept client rather than building a new one.
        assertSame(client, PandoraClientFactory.getInstance("target/taobao-hsf.sar"));
        assertSame(client, PandoraClientFactory.getInstance());
    }

    private File sarWithVersion(String version) throws Exception {
        File sar = folder.newFolder();
        FileWriter writer = new FileWriter(new File(sar, "version.properties"));
        // Writes a single line, such as pandora=2.2 for the call in b_.
        writer.write("pandora=" + version + "\n");
        writer.close();
        return sar;
    }
}
