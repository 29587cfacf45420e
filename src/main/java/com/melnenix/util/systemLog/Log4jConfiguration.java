package com.melnenix.util.systemLog;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.xml.Log4jEntityResolver;
import org.apache.log4j.xml.SAXErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Encapsulates a log4j configuration file and provides methods to persist dynamic changes to a logger
 * to the configuration file.
 * 
 * This class hedges its bets with regard to where the log4j configuration file may be located, providing
 * several possible options.  If the log4j configuration file can not be located or accessed the class
 * will fail gracefully and instances of this class can not be obtained.
 * 
 */
public class Log4jConfiguration {
    
    private static Logger log = Logger.getLogger(Log4jConfiguration.class);

    /**
     * Path, file name and extension of the DTD file for log4j configuration file
     * Derived from the LOG4J_CONFIG_FILE name and path
     */
    private final String LOG4J_CONFIG_DTD;
    
    /**
     * Path, file name and extension of the log4j configuration file
     */
    private final File LOG4J_CONFIG_FILE = urlFile(LOG4J_CONFIG_URL);
    
    /**
     * DOM Document of the log4j configuration file
     */
    private final Document log4jConfig;
    
    public static final String ROOT_TAG = "root";
    public static final String CATEGORY_FACTORY_TAG = "categoryFactory";
    public static final String LOGGER_TAG = "logger";
    public static final String LOGGER_VALUE_TAG = "value";
    public static final String LEVEL_TAG = "level";
    
    public static final String LOGGER_ADDITIVITY_ATTRIBUTE = "additivity";
    public static final String LOGGER_NAME_ATTRIBUTE = "name";

    public static final String LOG4J_COMMAND_LINE_CONFIG_PROPERTY = "log4j.configuration";
    
    
    /**
     * Not final because the static block may replace it with the JBoss path before it is read.
     */
    private static String DEFAULT_LOG4J_CONFIG_FILE_NAME_VALUE = "./src/main/resources/log4j.xml";
    private static final String DEFAULT_LOG4J_CONFIG_FILE_NAME_KEY = "log4j.config.xml";
    
    /**
     * Cleared only by the static block's catch; after that getInstance returns null and persist
     * returns false.
     */
    private static boolean configAvailable = true;
    /**
     * Holds the first candidate that resolved to an existing file, or null when none did.
     */
    private static URL LOG4J_CONFIG_URL = null;
    
    /** static{ 'block of code': Used for obtaining the correct log4j configuration file
     * 
     * This block is executed the first time the class is initialized.
     * It is used to determine where the log4j configuration file is, and therefore if it can be
     * manipulated at runtime or not.
     * 
     * In order of preference the config file may be:
     * 
     * 1. the file named by the log4j.config.xml admin parameter; its default is a jboss-log4j.xml file
     *    in the jboss configuration directory if that file exists
     * 2. log4j.xml
     * 3. a configuration specified by the -Dlog4j.configuration system property.
     * 
     * Each option is tried as a URL and then as a file path. If none of them exists, the log4j Loader
     * is used to look them up on the classpath.
     */
    static {
        
        // Any Throwable, including a failing AdminConfig lookup, only disables persistence;
        // letting it escape would leave the class itself unusable.
        try {
            synchronized (Log4jConfiguration.class) {
                // JBOSS STYLE LOOKUP
                try {
                    // The value must end with a separator because the file name is appended
                    // directly, as in "file:/srv/conf/" + "jboss-log4j.xml".
                    String jBossConfigDir = System.getProperty("jboss.server.config.url");
                    if (jBossConfigDir != null) {
                        File jBossLog4jFile = new File(new URL( jBossConfigDir+ "jboss-log4j.xml").getFile());
                        if (jBossLog4jFile.exists()) {
                            // This only changes the default handed to the admin parameter lookup;
                            // the parameter itself still comes first.
                            DEFAULT_LOG4J_CONFIG_FILE_NAME_VALUE = jBossConfigDir + "jboss-log4j.xml";
                        }
                    }
                } catch (MalformedURLException mue) {
                    log.warn("Bad JBoss log4j URL: " + System.getProperty("jboss.server.config.url") + "jboss-log4j.xml");
                }
                

                
                // Order is important here
                String[] log4jConfigurationOptions = new String [] {
                      AdminConfig.getInstance().getStringParameter(DEFAULT_LOG4J_CONFIG_FILE_NAME_KEY, DEFAULT_LOG4J_CONFIG_FILE_NAME_VALUE)
                    , "log4j.xml"
                    // -Dlog4j.configuration, else log4j.xml as in log4j (a null here would disable this class)
                    , System.getProperty (LOG4J_COMMAND_LINE_CONFIG_PROPERTY, "log4j.xml")
                };
            
                // The first pass tries each candidate as a URL and then as a file path, and stops
                // at the first one that names an existing local file. The order of the array is
                // the order of preference.
                for (int i = 0; i < log4jConfigurationOptions.length && LOG4J_CONFIG_URL == null; i++) {
                    try {
                          // A URL is kept only if its path exists as a local file, so a
                          // well-formed URL that does not point to a local file falls through to
                          // the file-path try.
                          LOG4J_CONFIG_URL = new URL (log4jConfigurationOptions [i]);
                          LOG4J_CONFIG_URL = urlExists (LOG4J_CONFIG_URL) ? LOG4J_CONFIG_URL : null;
                    } catch (MalformedURLException ignored) {
                        log.debug ("Could not convert " + log4jConfigurationOptions [i] + " to a URL.");
                    }
                
                    if (LOG4J_CONFIG_URL == null) {
                        try {
                            // A relative candidate resolves against the working directory;
                            // "log4j.xml" becomes file:<cwd>/log4j.xml.
                            LOG4J_CONFIG_URL = new File (log4jConfigurationOptions [i]).toURI ().toURL ();
                            LOG4J_CONFIG_URL = urlExists (LOG4J_CONFIG_URL) ? LOG4J_CONFIG_URL : null;
                        } catch (MalformedURLException ignored) {
                            log.debug ("Could not convert " + log4jConfigurationOptions [i] + " to a URL.");
                        }
                    }
                }
                
                // Try the lookup code in long form using the log4j Loader
                for (int i = 0; i < log4jConfigurationOptions.length && LOG4J_CONFIG_URL == null; i++) {
                    // The last resort is a classpath lookup. The resource found there may not be a
                    // writable file.
                    LOG4J_CONFIG_URL = Loader.getResource (log4jConfigurationOptions [i]);
                    
                    if (LOG4J_CONFIG_URL != null) {
                        log.warn("Log4j configuration file located by log4j Loader."
                            + "  May not be able to persist runtime changes to the configuration!");
                    }
                }       
            }
        } catch ( Throwable t ) {
            configAvailable = false;
            // The stack trace is attached only when debug logging is enabled.
            log.warn( "log4j configuration is not available via AdminConsole", log.isDebugEnabled() ? t : null );                    
        }
    }
    

    /**
     * Only the URL's path is checked, as a local file; protocol and host are ignored.
     */
    private static boolean urlExists (URL url) throws UnsupportedEncodingException {
        return urlFile(url).exists ();
    }

    /**
     * The URL's path as a local file, its %-escapes decoded ("my%20dir" is "my dir").
     */
    private static File urlFile (URL url) throws UnsupportedEncodingException {
        return new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
    }
    
    /**
     * getInstance() - gets this classes instance
     * 
     * @return a Log4jConfiguration object
     */
    public static Log4jConfiguration getInstance() {
        // Each call parses the file again and returns a new instance with its own DOM. It returns
        // null when the lookup failed or parsing threw, so callers must check. The synchronized
        // persist methods lock only that one instance.
        Log4jConfiguration  config = null;
        if ( configAvailable )
            try {
                config = new Log4jConfiguration();
            } catch ( Exception e) {
                log.error("Could not acquire Log4jConfiguration",e);
            } 
        return config;
    }
    
    /**
     * constructor that loads the configuration file
     * 
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    private Log4jConfiguration() throws ParserConfigurationException, SAXException, IOException {
        // The DTD name is the config file name without its directory and with .xml swapped for
        // .dtd; "/opt/conf/jboss-log4j.xml" gives "jboss-log4j.dtd".
        LOG4J_CONFIG_DTD = LOG4J_CONFIG_FILE.getPath().replaceFirst( ".*[\\/]", "" ).replace( ".xml", ".dtd" );        
        DocumentBuilderFactory log4jConfigBuilderFactory = DocumentBuilderFactory.newInstance();
        log4jConfigBuilderFactory.setValidating(true);
        // the DTD is still needed for validation, external general entities are not
        log4jConfigBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder log4jConfigBuilder = log4jConfigBuilderFactory.newDocumentBuilder();
        log4jConfigBuilder.setErrorHandler ( new SAXErrorHandler() );
        // A DTD named ...log4j.dtd is read from the log4j jar, as log4j itself reads it; others
        // resolve relative to the configuration file.
        log4jConfigBuilder.setEntityResolver ( new Log4jEntityResolver() );
        // The document is read once here; persist writes this copy back, so changes others make to
        // the file after construction are overwritten.
        log4jConfig = log4jConfigBuilder.parse(LOG4J_CONFIG_FILE);
    }

    /**
     * Cloning is not supported
     */
    @Override
    public Object clone() throws java.lang.CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /**
     * Gets the node of a name in a LoggerInfo struct
     * 
     * @param theStruct the LoggerInfo struct
     * @return the correct configuration element
     */
    private Node getLoggerNode (LoggerInfo theStruct) {
        // Both attributes are read under the keys set by persist(Logger). A missing isRoot throws
        // on unboxing, and a name is required even for the root logger.
        String loggerName = (String) theStruct.getAttribute(LoggerInfo.FULLY_QUALIFIED_NAME);
        boolean isRoot = (Boolean) theStruct.getAttribute(LoggerInfo.IS_ROOT);
        if (loggerName == null) throw new NullPointerException("Null Logger name in struct.");

        Node loggerNode = null;
        
        if (isRoot) {
           // Only the first root element is considered.
           NodeList roots = log4jConfig.getElementsByTagName(ROOT_TAG);
           loggerNode = (roots.getLength() > 0 ? roots.item(0) : null);
        } else {
            NodeList loggerList = log4jConfig.getElementsByTagName(LOGGER_TAG);
            // The first logger whose name matches wins; later duplicates are never touched.
            for (int i = 0; i < loggerList.getLength() && loggerNode == null; i++) {
                Node n = loggerList.item(i);
                
                // Every logger element checked before a match must carry a name attribute, or
                // getNamedItem returns null here.
                String name = n.getAttributes().getNamedItem(LOGGER_NAME_ATTRIBUTE).toString();
                name = name.replaceFirst("name\\s*=\\s*", "").replaceAll("\"", "");
                
                if (loggerName.equals(name)) {
                    loggerNode = n;
                }
            }
        }
                
        return loggerNode;
    }
    
    /**
     * Persists the current level and additivity of the given logger.
     * The values of the logger's <emphasize>Level</emphasize> and <emphasize>Additivity</emphasize>
     * are persisted to the active log4j configuration file.
     * 
     * @param		l	-	the logger whose state is persisted
     * @return		true if changes were applied and persisted successfully.
     */
    public synchronized boolean persist(Logger l) {
        if ( !configAvailable ) return false;
        
        LoggerInfo theStruct = new LoggerInfo ();
        theStruct.setAttribute(LoggerInfo.ADDITIVITY, l.getAdditivity());
        // The root logger is recognised by equality with Logger.getRootLogger().
        theStruct.setAttribute(LoggerInfo.IS_ROOT, Logger.getRootLogger().equals (l));
        theStruct.setAttribute(LoggerInfo.LEVEL, l.getLevel());
        theStruct.setAttribute(LoggerInfo.FULLY_QUALIFIED_NAME, l.getName ());
        
        return persist (theStruct);
    }
    /**
     * same as persist( l ), except this method provides more flexibility - a caller may create a LoggerInfo
     * struct that does not reflect the current state of the logger and persist that struct.  It is assumed
     * the programatic calls were made on the correct logger.
     * 
     * @param theStruct the LoggerInfo struct
     * @return the resultant success of the persist operation
     */
    protected synchronized boolean persist (LoggerInfo theStruct) {
        
        // isRoot must be present in the struct; null here throws on unboxing before anything is
        // written.
        boolean isRoot     = (Boolean) theStruct.getAttribute(LoggerInfo.IS_ROOT);
                        
        try {
            // The backup is written only when no .bak file exists yet, so it keeps the file as it
            // was before the first persist and later persists never overwrite it.
            if (!(new File(LOG4J_CONFIG_FILE.getCanonicalPath () + ".bak").exists ())) {
                backupConfig (LOG4J_CONFIG_FILE.getCanonicalPath () + ".bak");
            }
        } catch (IOException e) {
            log.error("Failed to backup log4j configuration file.  Persist aborted.", e);
            return false;
        }
        
        String  loggerName      = (String) theStruct.getAttribute(LoggerInfo.FULLY_QUALIFIED_NAME);
        
        Boolean newAdditivity   = (Boolean) theStruct.getAttribute(LoggerInfo.ADDITIVITY);
        // A missing additivity is written as true, which is log4j's default.
        newAdditivity = (newAdditivity != null ? newAdditivity : Boolean.TRUE);
        
        Level newLevel          = (Level) theStruct.getAttribute(LoggerInfo.LEVEL);
        
        // The root element gets no name or additivity attribute; only logger elements carry them.
        Element loggerElement = log4jConfig.createElement( isRoot ? ROOT_TAG : LOGGER_TAG );
        if (!isRoot) { 
            loggerElement.setAttribute( LOGGER_NAME_ATTRIBUTE, loggerName );
            loggerElement.setAttribute( LOGGER_ADDITIVITY_ATTRIBUTE, newAdditivity.toString() );
        }
        
        // A null level writes no level child, so the logger inherits its level after reload.
        if ( newLevel != null ) {
            loggerElement.appendChild(log4jConfig.createTextNode("\n\t"));
            Element levelElement = log4jConfig.createElement (LEVEL_TAG);
            levelElement.setAttribute (LOGGER_VALUE_TAG, newLevel.toString ());
            appendPrettyChildElement (log4jConfig, loggerElement, levelElement);
        }
        
        // Get the log4j:configuration element
        Node documentRoot = log4jConfig.getElementsByTagName ("log4j:configuration").item (0);
        Node loggerNode = getLoggerNode (theStruct);
        
        if (loggerNode == null) {

            NodeList categoryFactoryList =  log4jConfig.getElementsByTagName( CATEGORY_FACTORY_TAG );
            // A categoryFactory or root element counts as an insertion point only when exactly one
            // exists; with duplicates the new logger is appended at the end instead.
            Node categoryFactory = ( categoryFactoryList.getLength() == 1 ) ? categoryFactoryList.item( 0 ) : null;
            categoryFactoryList = null;

            NodeList rootList = log4jConfig.getElementsByTagName (ROOT_TAG);
            Node root = rootList.getLength() == 1 ? rootList.item(0) : null;
            rootList = null;

            if ( categoryFactory == null && root == null ) {
                // Insert at the very end of log4j configuration - just make sure there is whitespace before inserting
                documentRoot.appendChild ( log4jConfig.createTextNode ("\n\n") );
                documentRoot.appendChild ( loggerElement );
                
            } else {
                // There is no existing logger - insert it before the root logger, or else before the category factory
                Node nextNode = root != null ? root : categoryFactory;
                
                // The log4j DTD requires every logger to come before root and categoryFactory, so
                // the new logger goes ahead of the first of those present; otherwise the next
                // validating parse fails.
                documentRoot.insertBefore (loggerElement, nextNode);
                documentRoot.insertBefore (log4jConfig.createTextNode("\n\n\t"), nextNode);
            }
            

        } else {
            // Keep all child elements of the existing logger except its level
            NodeList children = loggerNode.getChildNodes();
            // The logger is rebuilt rather than edited, so its other child elements such as
            // appender-ref are deep-cloned across and the old level is left out. Text and comment
            // children are dropped.
            for (int i = 0; i < children.getLength (); i++) {
                Node child = children.item (i);
                if (child.getNodeType () == Node.ELEMENT_NODE && !(((Element) child).getTagName().equalsIgnoreCase(LEVEL_TAG))) {
                    appendPrettyChildElement (log4jConfig, loggerElement, (Element) children.item(i).cloneNode(true));
                }                    
            }            
            
            //Replace the existing child with the updated logger info
            documentRoot.replaceChild (loggerElement, loggerNode);
        }
        
        // write out the new log4j configuration
        try {
            writeConfig();
            return true;
        } catch (TransformerException e) {
            log.error("Persisting log4j configuration changes failed.", e);
            return false;
        } catch (IOException ioe) {
            log.error("Persisting log4j configuration changes failed." ,ioe);
            return false;
        }
    }

    /**
     * Backup the existing configuration file by the name provided
     * 
     * @param backupName The name of the backup log4j configuration file 
     * @throws IOException
     */
    protected void backupConfig (String backupName) throws IOException {
        // Copies character by character through FileReader/FileWriter, both of which use the
        // platform default charset.
        int bufferSize = 1024;
        BufferedReader log4jSourceFile = null;
        BufferedWriter log4jBackupFile = null;
        FileReader  inputFile = null;
        FileWriter  outputFile= null;
        
        try {
            inputFile = new FileReader (LOG4J_CONFIG_FILE);
            outputFile = new FileWriter (new File (backupName) );
            log4jSourceFile = new BufferedReader(inputFile, bufferSize);
            log4jBackupFile = new BufferedWriter(outputFile, bufferSize);
            //	Read input file data/write to outputfile
            int charsRead;
            char[] buffer = new char[bufferSize];
            while ((charsRead = log4jSourceFile.read (buffer))!= -1) {
                log4jBackupFile.write (buffer, 0, charsRead);
            }
        } catch (IOException ioe) {
            if (inputFile != null) inputFile.close();
            if (outputFile!= null) outputFile.close();
            throw ioe;
        } finally {
            try {
                if (log4jBackupFile != null) {
                    log4jBackupFile.flush ();
                    log4jBackupFile.close ();
                }
                if (log4jSourceFile != null) log4jSourceFile.close ();                
            } catch (Exception e) {
                log.trace ("Flushing/Closing of log4j configuration or backup file failed.", e);
            }
        }        
    }
    
    /**
     * Append a new child to a given parent so that the indentation and whitespace gets added to the file as plain text
     * @param parent
     * @param child
     */
    private static void appendPrettyChildElement (Document doc, Element parent, Element child) {
        // Each child is preceded by a tab and followed by a newline and a tab, so the next child
        // or the closing tag lines up in the saved file.
        parent.appendChild(doc.createTextNode("\t"));
        parent.appendChild(child);            
        parent.appendChild(doc.createTextNode("\n"));
        parent.appendChild(doc.createTextNode("\t")); 
    }
    
    /**
     * Write the new configuration to file system.
     * 
     * @throws TransformerException 
     * @throws IOException    
     * @throws TransformerConfigurationException 
     * 
     */
    private void writeConfig() throws TransformerConfigurationException, IOException, TransformerException {
        Transformer transform = TransformerFactory.newInstance().newTransformer();
        // Only the DTD file name is written as the system identifier, so the next parse finds it
        // in the log4j jar or else relative to the configuration file's own directory.
        transform.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, LOG4J_CONFIG_DTD);
        
        //io dump
        OutputStream output = null;
        try {
            // Opening the stream truncates the configuration file before the transform writes the
            // whole document.
            output = new FileOutputStream(LOG4J_CONFIG_FILE);
            // The whitespace inserted as separate text nodes is merged into single nodes before
            // output.
            log4jConfig.normalize(); 
            transform.transform(new DOMSource(log4jConfig), new StreamResult(output));
        } finally {
            // close the file
            if ( output != null ) output.close();
        }        
    }

    /**
     * Simple class to write newline bytes that are appropriate to the operating system on which the class is running
     * 
     */
    private static class SystemDependentNewlineFileOutputStream extends FileOutputStream {
        private byte[] newline = System.getProperty ("line.separator").getBytes ();

        /**
         * @throws IOException
         */
        public SystemDependentNewlineFileOutputStream(File f) throws IOException {
            super(f);
        }
        
        public void write (byte b) throws IOException {
            if ('\n' == b) {
                super.write (newline, 0, newline.length);
            } else {
                super.write (b);
            }            
        }
        
        @Override
        public void write(byte[]b) throws IOException {
            for (int i = 0; i < b.length; i++) {
                write(b[i]);
            }
        }
        
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i=0; i<len ; i++) {
                write(b[i+off]);
            }
        }
        
    }    
}
