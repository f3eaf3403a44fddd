/*
 * Runs FileChooser end to end: each test starts the program in a separate JVM with temporary home
 * and working folders, waits for its Open dialog, presses keys through xdotool, then checks the
 * printed path, the exit code and the last.dir value in the properties file. The choose helper
 * returns the output and leaves the exit code in a field, so each exitCode check refers to the
 * call just before it.
 */
package com.tordevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as users do, in a child java process on the display of the test command, and
 * drives its Open dialog with xdotool.
 */
public class FileChooserTest {

    /**
     * Relative to the test JVM's working folder; the tests read and seed it to check which folder
     * the program remembers.
     */
    private static final File CONFIG_FILE = new File("target/FileChooser.properties");
    /** Moves from the file name field to the list, selects its first entry and opens it. */
    private static final String[] FIRST_FILE = {"shift+Tab", "Home", "Return"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File home;
    /**
     * Set by choose after the child exits.
     */
    private int exitCode;

    @Before
    public void startFresh() throws Exception {
        // Deleted before each test so a last.dir saved by an earlier test cannot change which
        // folder the dialog opens in; a missing file is ignored.
        CONFIG_FILE.delete();
        // A fresh home per test, passed as user.home, holds only the files a test creates, so
        // falling back to it is observable.
        home = temp.newFolder("home");
    }

    @Test
    public void chosenFileIsPrintedAndItsFolderOpensNextTime() throws Exception {
        File workDir = temp.newFolder("work");
        new File(workDir, "a.xml").createNewFile();
        // With no last.dir stored the dialog opens in the working folder.
        assertEquals(new File(workDir, "a.xml").getAbsolutePath(),
                choose(workDir, null, FIRST_FILE));
        assertEquals(0, exitCode);
        assertEquals(workDir.getAbsolutePath(),
                PropertiesUtils.getProperties(CONFIG_FILE).getProperty("last.dir"));

        // The second run starts in an empty folder, so getting a.xml back proves the dialog opened
        // in the stored folder rather than the working one.
        assertEquals(new File(workDir, "a.xml").getAbsolutePath(),
                choose(temp.newFolder("other"), null, FIRST_FILE));
        assertEquals(0, exitCode);
    }

    @Test
    public void escapePrintsNothingAndExitsOne() throws Exception {
        assertEquals("", choose(temp.newFolder("work"), null, "Escape"));
        assertEquals(1, exitCode);
        assertNull(PropertiesUtils.getProperties(CONFIG_FILE).getProperty("last.dir"));
    }

    @Test
    public void storedFolderThatIsGoneLeavesTheHomeFolder() throws Exception {
        Properties config = new Properties();
        // Points last.dir at a folder that is never created; the empty work folder and c.xml in
        // home show the fallback went to home.
        config.setProperty("last.dir", new File(temp.getRoot(), "gone").getAbsolutePath());
        PropertiesUtils.saveProperties(config, CONFIG_FILE, null);
        new File(home, "c.xml").createNewFile();

        assertEquals(new File(home, "c.xml").getAbsolutePath(),
                choose(temp.newFolder("work"), null, FIRST_FILE));
        assertEquals(0, exitCode);
    }

    @Test
    public void upperCaseExtensionListsTheMatchingFiles() throws Exception {
        File workDir = temp.newFolder("work");
        new File(workDir, "a.xml").createNewFile();
        assertEquals(new File(workDir, "a.xml").getAbsolutePath(),
                choose(workDir, "XML", FIRST_FILE));
    }

    /**
     * Starts the program with the extension as its argument, or none when it is null, presses the
     * keys in its dialog and returns what the program printed.
     */
    private String choose(File workDir, String extension, String... keys) throws Exception {
        // Uses the running JRE's java and the compiled target/classes, so the child runs the
        // current build.
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getAbsolutePath(),
                "-cp", new File("target/classes").getAbsolutePath(),
                FileChooser.class.getName());
        if (extension != null) {
            builder.command().add(extension);
        }
        // The working folder is the one the dialog opens in when no folder is stored.
        builder.directory(workDir);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        try {
            // --sync blocks until a visible window titled exactly Open exists, so no key is sent
            // before the dialog is up.
            xdotool("search", "--sync", "--onlyvisible", "--name", "^Open$");
            for (String key : keys) {
                xdotool("key", key);
            }
            // If the child is still running after 30 seconds the assertion fails, and the finally
            // block kills it.
            assertTrue("the program did not exit", process.waitFor(30, TimeUnit.SECONDS));
            exitCode = process.exitValue();
            return read(process.getInputStream());
        } finally {
            process.destroyForcibly();
        }
    }

    /**
     * Merges stderr into stdout so a nonzero exit fails with xdotool's own output as the message.
     */
    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            assertTrue("xdotool timed out", process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(read(process.getInputStream()), 0, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads to end of stream in 4096-byte chunks; toString decodes with the platform default
        // charset.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString();
    }
}
