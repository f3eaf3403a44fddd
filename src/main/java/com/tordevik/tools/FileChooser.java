/*
 * Shows a files-only open dialog filtered by one extension and reports the result through stdout
 * and the exit code, so it can run as a standalone helper. main finds an application directory
 * from where the class was loaded, then loads or creates a properties file there into the shared
 * static config. It then builds the chooser on the event thread. The constructor reads the
 * last-used directory from that config, shows the dialog and, on approval, stores the chosen
 * file's parent back. config and configFile are assigned before invokeLater, so they are set when
 * the constructor reads them.
 */
package com.tordevik.tools;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class FileChooser extends JFileChooser {

    private static final String FILE_CHOOSER_READONLY_UI_PROPERTY = "FileChooser.readOnly";

    private static final String USER_DIR_PROPERTY = "user.dir";
    private static final String LAST_DIR_PROPERTY = "last.dir";

    private static Properties config;
    private static File configFile;

    public static void main(String[] args) {

        // The extension is matched as a plain case-insensitive suffix, so passing ".txt" requires
        // the dot while "txt" does not.
        final String ext = args.length > 0 ? args[0] : "xml";
        try {
            String appDir = getDefaultWorkspace(FileChooser.class, null);
            URL appDirURL;
            try{
                // The "file:" prefix is added only when missing, so "/opt/app/" becomes
                // "file:/opt/app/".
                appDirURL = new URL(appDir.startsWith("file:")?appDir:"file:"+appDir);
            }catch(MalformedURLException e){
                throw new RuntimeException(e);
            }

            File appDirFile;
            try{
                // getSchemeSpecificPart returns the decoded path, so "%20" in the URL becomes a
                // space in the File.
                appDirFile = new File(appDirURL.toURI().getSchemeSpecificPart());
            }catch(URISyntaxException e){
                throw new IllegalStateException(e);
            }
            configFile = new File(appDirFile, "FileChooser.properties");
            // Passing true makes PropertiesUtils create an empty file when none exists yet.
            config = PropertiesUtils.getProperties(configFile, true);

        } catch (IOException ex) {
            // Continue without a stored configuration
            config = new Properties();
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The chooser's UI reads this key when it is installed during construction, which
                // is why it is set just before the FileChooser is built.
                UIManager.put(FILE_CHOOSER_READONLY_UI_PROPERTY, Boolean.TRUE);
                new FileChooser(ext);
                UIManager.put(FILE_CHOOSER_READONLY_UI_PROPERTY, Boolean.FALSE);
            }
        });
    }

    /**
     * Builds a slash-terminated directory from the folder holding the code source. For example,
     * "/opt/app/tool.jar" gives "/opt/app/", and "/proj/build/tool.jar" skips "build" and gives
     * "/proj/". With no code source, it falls back to user.dir.
     */
    private static String getDefaultWorkspace(Class clazz, String path) {

        String appDir = null;
        if(clazz.getProtectionDomain().getCodeSource() != null) {
            File codeSourceFolder = new File(clazz.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile();
            if(codeSourceFolder.getName().equals("build")) {
                appDir = codeSourceFolder.getParent();
            } else if(codeSourceFolder.getName().equals("classes")) {
                appDir = codeSourceFolder.getParentFile().getParent();
            } else {
                appDir = codeSourceFolder.getPath();
            }
        }
        if (appDir == null){
            appDir = System.getProperty(USER_DIR_PROPERTY);
        }
        // main passes null, so the result is always the application directory there.
        if(path == null || path.startsWith("./")){
            path = appDir;
        }
        // Make sure the path ends with /
        if(!path.endsWith("/")) {
            path += "/";
        }
        if (path.startsWith("../")) {
            path = appDir + "/" + path;
        }
        // On Windows, backslashes become '/' so the string parses as a file: URL in main.
        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }
        return path;
    }

    /**
     * Both dialog outcomes end the JVM through System.exit, so this constructor never hands a
     * usable instance back.
     */
    private FileChooser(String ext) {

        // Removing the default "All Files" filter leaves the extension filter as the only choice.
        resetChoosableFileFilters();
        setAcceptAllFileFilterUsed(false);
        setFileHidingEnabled(true);
        setFileSelectionMode(FileChooser.FILES_ONLY);
        // Check if last.dir property is accessible and exists
        File currentDirectory
            = new File(config.getProperty(
                        LAST_DIR_PROPERTY, System.getProperty(USER_DIR_PROPERTY)));
        // A stored folder that was since deleted fails this check, and the chooser keeps its
        // default directory.
        if (currentDirectory.exists()) {
            setCurrentDirectory(currentDirectory);
        }
        // Add extension filter
        addChoosableFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                // Directories always pass so the user can navigate. Both sides are lowercased, so
                // ext "XML" matches "data.Xml".
                return f.isDirectory() || f.getName().toLowerCase().endsWith(ext.toLowerCase());
            }

            @Override
            public String getDescription() {
                return ext;
            }
        });
        Frame root = JOptionPane.getRootFrame();
        // The path goes to stdout with no newline and exit code 0. Cancel or error exits with 1.
        if (APPROVE_OPTION == showOpenDialog(null)) {
            try {
                // Extract the parent directory as the last used directory
                config.setProperty(LAST_DIR_PROPERTY, getSelectedFile().getParent());
                PropertiesUtils.saveProperties(config, configFile, FileChooser.class.getName());
            } catch (IOException ex) { }
            // print adds no newline, so a caller capturing stdout gets exactly the path.
            System.out.print(getSelectedFile());
            root.dispose();
            System.exit(0);
        }else{
            root.dispose();
            System.exit(1);
        }
    }
}
