package Dlya.ProcessServer.Common;

import Dlya.Pal.IO.PalPath;
import Dlya.Pal.Xml.PalXmlException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/// <summary>
/// Helper class for a Worker service configuration.
/// </summary>
public class WorkerServiceInfo implements java.io.Serializable {
    private int state;
    private int port;
    private String capabilites;
    private int maxThreads;
    private double loadFactor;
    private boolean debugMode;
    private String gxBaseNamespace;
    private String directory;
    private String configFile;
    private boolean configFileUseDefault;
    private String privatePath;
    private boolean privatePathUseWebConfig;
    private String databaseName;
    private String databaseServer;
    private boolean autoLoadDatabase;
    private RepetitiveTaskInfo[] repetitiveTasks;

    public WorkerServiceInfo(int state
            , int port
            , String capabilites
            , int maxThreads
            , double loadFactor
            , boolean debugMode
            , String gxBaseNamespace
            , String directory
            , String configFile
            , boolean configFileUseDefault
            , String privatePath
            , boolean privatePathUseWebConfig
            , String databaseName
            , String databaseServer
            , boolean autoLoadDatabase
            , RepetitiveTaskInfo[] repetitiveTasks) {
        this.state = state;
        this.port = port;
        this.capabilites = capabilites;
        this.maxThreads = maxThreads;
        this.loadFactor = loadFactor;
        this.debugMode = debugMode;
        this.gxBaseNamespace = gxBaseNamespace;
        this.directory = directory;
        this.configFile = configFile;
        this.configFileUseDefault = configFileUseDefault;
        this.privatePath = privatePath;
        this.privatePathUseWebConfig = privatePathUseWebConfig;
        this.databaseName = databaseName;
        this.databaseServer = databaseServer;
        this.autoLoadDatabase = autoLoadDatabase;
        this.repetitiveTasks = repetitiveTasks;
    }

    private void LoadDatabaseInfo()
            throws PalXmlException {
        boolean as400 = false;
        try {
            // A null databaseName or databaseServer means "not loaded"; this method always leaves
            // both non-null through the finally block, which the getters' loops rely on.
            if (autoLoadDatabase) {
                // Looks for client.cfg under WEB-INF/classes below the directory, in the folder
                // made from the namespace with dots turned into path separators. gxBaseNamespace
                // must not be null.
                String filePath = PalPath.Combine(
                        PalPath.Combine(
                                PalPath.Combine(directory
                                        , "WEB-INF" + File.separatorChar + "classes")
                                , gxBaseNamespace.replace('.', File.separatorChar))
                        , "client.cfg");
                File file = new File(filePath);
                if (file.exists()) {
                    FileReader fileReader;
                    try {
                        fileReader = new FileReader(file);
                    } catch (FileNotFoundException e) {
                        throw new PalXmlException(
                                "File '" + filePath + "' not found."
                                , e);
                    }
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    try {
                        // Find DB_URL in the file
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            int index = line.indexOf('=');
                            if (index != -1
                                    && line.substring(0, index).equals("DB_URL")) {
                                if (index + 2 < line.length()) {
                                    if (line.indexOf("as400") != -1) {
                                        as400 = true;
                                    }
                                    index = line.indexOf("//");
                                    if (index != -1) {
                                        int endIndex = -1;
                                        int startIndex = index + 2;
                                        for (int i = startIndex; i < line.length(); i++) {
                                            char c = line.charAt(i);
                                            if (c == ';' || c == ','
                                                    || c == '?' || c == ':'
                                                    || c == '/') {
                                                endIndex = i;
                                                break;
                                            }
                                        }
                                        if (endIndex == -1) {
                                            endIndex = line.length();
                                        }
                                        databaseServer = line.substring(startIndex, endIndex);
                                        // Searched from index + 3, so the first '/' after the host
                                        // starts the database name, which must be closed by a
                                        // delimiter to count; "…/db" at line end is not taken.
                                        endIndex = line.indexOf('/', index + 3);
                                        boolean mysqlDB = false;
                                        if (endIndex != -1) {
                                            int endIndex2 = -1;
                                            startIndex = endIndex + 1;
                                            for (int i = startIndex; i < line.length(); i++) {
                                                char c = line.charAt(i);
                                                if (c == ';' || c == ','
                                                        || c == '?' || c == ':'
                                                        || c == '/') {
                                                    endIndex2 = i;
                                                    break;
                                                }
                                            }
                                            if (endIndex2 != -1) {
                                                databaseName = line.substring(startIndex, endIndex2);
                                                mysqlDB = true;
                                            }
                                        }
                                        // Fallback for URLs of the form ";databaseName=name;",
                                        // which needs a closing ; & or , to be taken.
                                        if (!mysqlDB) {
                                            // Otherwise look for a databaseName property
                                            String str = "databaseName=";
                                            index = line.indexOf(str);
                                            if (index != -1) {
                                                startIndex = index + str.length();
                                                endIndex = -1;
                                                for (int i = startIndex; i < line.length(); i++) {
                                                    char c = line.charAt(i);
                                                    if (c == ';' || c == '&'
                                                            || c == ',') {
                                                        endIndex = i;
                                                        break;
                                                    }
                                                }
                                                if (endIndex != -1) {
                                                    databaseName = line.substring(startIndex, endIndex);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // An as400 URL without a parsable name still gets a readable label.
                        if (databaseName == null && as400) {
                            databaseName = "AS/400";
                        }
                    } catch (IOException e) {
                        throw new PalXmlException(
                                "IO error readining '" + filePath + "'."
                                , e);
                    } finally {
                        // Closing the reader already closes the FileReader; the second close and
                        // any close failure are ignored.
                        try {
                            bufferedReader.close();
                            fileReader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } finally {
            // If loading the info fails do not try again
            // Default the info to unknown strings to display that
            // no DB info could be loaded.
            // Please note that a null value on DatabaseName and / or
            // DatabaseServer is a flag to load the DB info.
            if (databaseName == null) {
                databaseName = "(Unknown)";
            }
            if (databaseServer == null) {
                databaseServer = "(Unknown)";
            }
        }
    }

    /// <summary>
    /// Gets the state.
    /// </summary>
    /// <value>The state.</value>
    public final int get_State() {
        return state;
    }

    /// <summary>
    /// Sets the state.
    /// </summary>
    /// <value>The state.</value>
    public final void set_State(int value) {
        state = value;
    }

    /// <summary>
    /// Gets the port.
    /// </summary>
    /// <value>The port.</value>
    public final int get_Port() {
        return port;
    }

    /// <summary>
    /// Gets the capabilites.
    /// </summary>
    /// <value>The capabilites.</value>
    public final String get_Capabilites() {
        return capabilites;
    }

    /// <summary>
    /// Gets the max threads that the service should use.
    /// </summary>
    /// <value>The max threads.</value>
    public final int get_MaxThreads() {
        return maxThreads;
    }

    /// <summary>
    /// Gets the load factor.
    /// </summary>
    /// <value>The load factor.</value>
    public final double get_LoadFactor() {
        return loadFactor;
    }

    /// <summary>
    /// Gets a value indicating whether the service should use
    /// debug process.
    /// </summary>
    /// <value>
    /// <c>true</c> if debug; otherwise, <c>false</c>.
    /// </value>
    public final boolean get_DebugMode() {
        return debugMode;
    }

    /// <summary>
    /// Gets the Gx base namespace where the client.cfg file can
    /// be found
    /// </summary>
    /// <value>The gx base namespace.</value>
    public final String get_GxBaseNamespace() {
        return gxBaseNamespace;
    }

    /// <summary>
    /// Gets the directory from which the service is running.
    /// </summary>
    /// <value>The directory.</value>
    public final String get_Directory() {
        return directory;
    }

    /// <summary>
    /// Gets the config file.
    /// </summary>
    /// <value>The config file.</value>
    public final String get_ConfigFile() {
        return configFile;
    }


    /// <summary>
    /// Gets a value indicating whether to use the default
    /// config file.
    /// </summary>
    /// <value>
    /// <c>true</c> if use the default config; otherwise, <c>false</c>.
    /// </value>
    public final boolean get_ConfigFileUseDefault() {
        return configFileUseDefault;
    }

    /// <summary>
    /// Gets the private path that the service should use.
    /// </summary>
    /// <value>The private path.</value>
    public final String get_PrivatePath() {
        return privatePath;
    }

    /// <summary>
    /// Gets a value indicating whether the private path should be taken
    /// from the web configuration.
    /// </summary>
    /// <value>
    /// 	<c>true</c> if it should be load from the web configuration; otherwise, <c>false</c>.
    /// </value>
    public final boolean get_PrivatePathUseWebConfig() {
        return privatePathUseWebConfig;
    }


    /// <summary>
    /// Gets the name of the database that is getting proceessed by the worker.
    /// </summary>
    /// <value>The name of the database.</value>
    public final String get_DatabaseName() {
        // Loops until LoadDatabaseInfo sets the field; its finally block guarantees that after one
        // pass, even when it throws.
        while (databaseName == null) {
            try {
                LoadDatabaseInfo();
            } catch (PalXmlException e) {
                // Ignore exception, LoadDatabaseInfo should set
                // the databaseName field to something other than null
            }
        }
        return databaseName;
    }

    public final void set_DatabaseName(String value) {
        databaseName = value;
    }

    /// <summary>
    /// Gets the database server to which the worker is connected.
    /// </summary>
    /// <value>The database server.</value>
    public final String get_DatabaseServer() {
        // Same one-pass guarantee as get_DatabaseName; both values are loaded together.
        while (databaseServer == null) {
            try {
                LoadDatabaseInfo();
            } catch (PalXmlException e) {
                // Ignore exception, LoadDatabaseInfo should set
                // the databaseServer field to something other than null
            }
        }
        return databaseServer;
    }

    /**
     * Setting null forces a reload on the next get.
     */
    public final void set_DatabaseServer(String value) {
        databaseServer = value;
    }

    /// <summary>
    /// Gets the list of repetitive tasks.
    /// </summary>
    /// <value>The repetitive tasks.</value>
    public final RepetitiveTaskInfo[] get_RepetitiveTasks() {
        return repetitiveTasks;
    }
}
