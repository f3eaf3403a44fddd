/*
 * Static helpers that load and store java.util.Properties from files or streams, rethrowing any
 * I/O failure as a new IOException whose message names the file. Loading can first create a
 * missing file. Each of the three methods closes the streams it uses in a finally block through
 * quiet close helpers. The private constructor prevents instantiation.
 */
package com.tordevik.tools;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtils {

    private PropertiesUtils() {
        // Nothing
    }

    /**
     * Without creation, a missing file yields an empty Properties and the disk is left untouched.
     */
    public static Properties getProperties(File f) throws IOException {
        return getProperties(f, false);
    }

    /**
     * With init true, a missing file is created empty and then loaded, which also gives an empty
     * Properties. FileNotFoundException is caught first because it is a subclass of IOException.
     * Neither handler chains the original exception.
     */
    public static Properties getProperties(File f, boolean init)
            throws IOException {
        Properties prop = new Properties();
        FileInputStream fis = null;
        try{
            // Check file
            if (!f.exists()){
                if (!init){
                    return prop;
                }
                f.createNewFile();
            }
            // Load properties from the specified file
            fis = new FileInputStream(f);
            prop.load(fis);
        } catch(FileNotFoundException ex) {
            throw new IOException("A valid [" + f.getName() + "] file is required.");
        } catch(IOException ex) {
            throw new IOException("Error reading [" + f.getName() + "]: " + ex.getMessage());
        } finally {
            // fis is statically a FileInputStream, so this resolves to the more specific
            // InputStream overload, which checks for null.
            close(fis);
        }
        return prop;
    }

    public static Properties getProperties(InputStream inputStream)
            throws IOException {
        Properties prop = new Properties();
        try{
            prop.load(inputStream);
        } catch(IOException ex) {
            throw new IOException("Error reading config properties: " + ex.getMessage());
        } finally {
            // The caller's stream is closed here, so it cannot be read again afterwards.
            close(inputStream);
        }
        return prop;
    }

    public static void saveProperties(Properties prop, File f, String comment)
            throws IOException {
        FileOutputStream fos = null;
        try{
            // Check file
            if (!f.exists()){
                f.createNewFile();
            }
            // Save properties to the specified file
            fos = new FileOutputStream(f);
            // store rewrites the whole file, putting the comment and a date line above the
            // entries.
            prop.store(fos, comment);
        } catch(FileNotFoundException ex) {
            throw new IOException("A valid [" + f.getName() + "] file is required.");
        } catch(IOException ex) {
            throw new IOException("Error writing [" + f.getName() + "]: " + ex.getMessage());
        } finally {
            close(fos);
        }
    }

    /**
     * This overload has no null check; only the typed overloads below call it, after checking for
     * null.
     */
    private static final void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ex) { }
    }

    private static final void close(InputStream is) {
        if (is != null) {
            close((Closeable)is);
        }
    }

    private static final void close(OutputStream os) {
        if (os != null) {
            try {
                os.flush();
            } catch(IOException ex) { }
            // The cast to Closeable selects the general overload instead of recursing into this
            // one.
            close((Closeable)os);
        }
    }
}
