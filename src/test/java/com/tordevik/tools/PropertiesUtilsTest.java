/*
 * Checks PropertiesUtils: loading from a file, creating it only on request, rejecting a folder,
 * loading from a stream and closing it, and saving by rewriting the file.
 */
package com.tordevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void missingFileIsEmptyAndCreatedOnlyWithInit() throws IOException {
        File f = new File(temp.getRoot(), "a.properties");
        assertTrue(PropertiesUtils.getProperties(f).isEmpty());
        // The one-argument form must not create the missing file.
        assertFalse(f.exists());

        assertTrue(PropertiesUtils.getProperties(f, true).isEmpty());
        assertTrue(f.isFile());
        assertEquals(0, f.length());
    }

    @Test
    public void folderIsNotAValidFile() {
        File folder = temp.getRoot();
        try {
            PropertiesUtils.getProperties(folder);
            fail();
        } catch (IOException ex) {
            // The message names only the folder's last path element, not its full path.
            assertEquals("A valid [" + folder.getName() + "] file is required.", ex.getMessage());
        }
    }

    @Test
    public void streamIsLoadedAndClosed() throws IOException {
        // A one-element array lets the anonymous subclass record the close call from inside its
        // method.
        final boolean[] closed = new boolean[1];
        // ISO-8859-1 is the encoding Properties.load uses for byte streams.
        ByteArrayInputStream in = new ByteArrayInputStream("key=value".getBytes("ISO-8859-1")) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals("value", PropertiesUtils.getProperties(in).getProperty("key"));
        assertTrue(closed[0]);
    }

    @Test
    public void saveRewritesTheWholeFile() throws IOException {
        File f = new File(temp.getRoot(), "a.properties");
        Properties prop = new Properties();
        prop.setProperty("kept", "1");
        prop.setProperty("removed", "2");
        PropertiesUtils.saveProperties(prop, f, "first");
        assertEquals(prop, PropertiesUtils.getProperties(f));

        prop.remove("removed");
        PropertiesUtils.saveProperties(prop, f, "second");
        // The key removed before the second save must be gone, so saving replaces the file instead
        // of merging into it.
        assertEquals(prop, PropertiesUtils.getProperties(f));
        String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        // Properties.store writes the comment as the first line with a leading #.
        assertTrue(text.startsWith("#second"));
    }

    @Test
    public void saveIntoMissingFolderFails() {
        // The parent folder does not exist, so opening the file for writing fails.
        File f = new File(temp.getRoot(), "missing/a.properties");
        try {
            PropertiesUtils.saveProperties(new Properties(), f, null);
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage(),
                    ex.getMessage().startsWith("Error writing [a.properties]: "));
        }
    }
}
