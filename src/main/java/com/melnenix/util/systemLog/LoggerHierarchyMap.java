package com.melnenix.util.systemLog;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class represents a singleton inverted-map structure that allows quick access
 * to parent pointers of the logger hierarchy.
 */
public final class LoggerHierarchyMap extends AbstractMap<String, LoggerInfo>{

  /**
   * A reference to the singleton
   */
  private static SoftReference<LoggerHierarchyMap> selfRef = null;

  /**
   * Log4j Logger for the class
   */
  private static final Logger log = Logger.getLogger(LoggerHierarchyMap.class);
  
  /**
   * The name of the Root Logger instance.
   */
  private static String rootLoggerName = Logger.getRootLogger().getName();

  /**
   * The current hierarchy map structure.
   */
  private static SoftReference<HierarchyMap> theTreeRef = null;

  /**
   * A flag used to indicate that there is a need to rebuild hierarchy mapping.
   */
  private static boolean rebuildTree = true;
  
  /**
   * A private stub constructor.  Declared as private to implement the singleton
   * pattern.
   */
  private LoggerHierarchyMap () {

    // A level configured for this class is kept; WARN applies only when none is set.
    if (log.getLevel() == null)
      log.setLevel(Level.WARN);
  }

  private static synchronized HierarchyMap getTree() {
    if (theTreeRef == null 
        || theTreeRef.get() == null
        || rebuildTree) {
      // Forcing the flag makes buildMap call resetState and null theTreeRef. Without it, a soft
      // reference cleared by the garbage collector would leave theTreeRef non-null, the build
      // would be skipped and null returned.
      rebuildTree = true;
      buildMap();
    }
    return theTreeRef.get();
  }

  /**
   * Provides access to the underlying hierarchy tree used by this class.
   *
   * @return the underlying {@link java.util.Map} representation of the logger
   *         hierarchy including the logger's attributes.
   */
  public static synchronized LoggerHierarchyMap getMap() {
    LoggerHierarchyMap ref = null;
    // The singleton is softly held and may be recreated after collection. It has no instance
    // fields, so a new instance is equivalent to the old one.
    if (selfRef == null || (ref = selfRef.get()) == null) {
      log.debug("LoggerHierarchyMap Initializing");
      ref = new LoggerHierarchyMap();
      selfRef = new SoftReference<LoggerHierarchyMap>(ref);
    }
    HierarchyMap theTree = getTree();
    // Brings the tree in line with the loggers currently registered before the map is handed out.
    refresh();
    if (log.isTraceEnabled()) {
      log.trace("Returnning LoggerHierarchyMap backed by\n" + theTree);
    }
    return ref;
  }

  /**
   * This method builds a {@link HierarchyMap} object and populates
   * it with the logger hierarchy.
   */
  private static synchronized void buildMap() {

    if (rebuildTree) {
      resetState();
    }
    if (theTreeRef == null) {
      log.debug("Building new Logger tree");
      HierarchyMap theTree = new HierarchyMap(rootLoggerName);
      theTreeRef = new SoftReference<HierarchyMap>(theTree);
      Enumeration<Logger> loggerEnum = log.getLoggerRepository().getCurrentLoggers();
      while (loggerEnum.hasMoreElements()) {
        String theName = loggerEnum.nextElement().getName();
        // The root is already the tree's root node; every other name is stored as rootPrefix plus
        // the name.
        if (!rootLoggerName.equals(theName))
          theTree.addElement(theName);
      }
      if (log.isDebugEnabled()) {
        log.debug(theTree.toString(true));
      }
      // Order matters: buildOrdering creates the nodes from the added paths, and only
      // toStringEncoding fills treeMapping, which every Map lookup reads.
      rebuildTree = false;
      theTree.buildOrdering();
      theTree.toStringEncoding();
    }
  }

  /**
   * This method rebuilds the Logger mapping if needed!
   */
  private static synchronized void refresh() {

    HierarchyMap theTree = getTree();
    if (theTree == null)
      return;

    synchronized (theTree) {
      // treeMapping is populated only by toStringEncoding, so the comparison is made only on an
      // encoded tree.
      if (theTree.isStringEncoded) {
        Iterator<String> allNamesInTree = theTree.keySet().iterator();
        HashMap<String, Object> loggersInTreeMap = new HashMap<String, Object>();

        while (allNamesInTree.hasNext()) {
          String nextName = allNamesInTree.next();
          LoggerInfo theStruct = theTree.get(nextName);
          // Package-only nodes have IS_LOGGER false and are left out, so the set holds logger
          // names like the repository's.
          if ((Boolean)theStruct.getAttribute(LoggerInfo.IS_LOGGER))
            loggersInTreeMap.put(nextName, null);
        }

        Enumeration<Logger> registeredLoggersEnum = LogManager.getCurrentLoggers();
        HashMap<String, Object> registeredLoggers = new HashMap<String, Object>();
        while (registeredLoggersEnum.hasMoreElements()) {
          Logger nextLogger = registeredLoggersEnum.nextElement();
          registeredLoggers.put(nextLogger.getName(), null);
        }

        Set<String> registeredLoggersSet = registeredLoggers.keySet();
        Set<String> loggersInTree = loggersInTreeMap.keySet();

        if (!registeredLoggersSet.equals(loggersInTree)) {
          log.debug("Refresh of logger mapping required.");
          if (registeredLoggersSet.containsAll(loggersInTree)) {
            // then the hierarchy has shrank we must rebuild.
            log.debug("Loggers have been removed from the hierarchy.  Rebulid data structures.");
            resetState();
            buildMap();
          } else {
            // the hierachy has grown, we need to add the set delta.
            log.debug("Loggers have been added to the hierarchy.  Update data structures.");
            theTree.restoreModifiableRepresentation();
            // removeAll on the key-set view removes the names from registeredLoggers itself,
            // leaving only names not yet in the tree.
            registeredLoggersSet.removeAll(loggersInTree); //set difference in place
            Iterator<String> toAdd = registeredLoggersSet.iterator();
            while (toAdd.hasNext()) {
              theTree.addElement(toAdd.next());
            }
            // The tree is rebuilt and re-encoded so treeMapping and the HTML include the added
            // names.
            theTree.buildOrdering();
            theTree.toStringEncoding();
          }
        } else if (theTree.isDirty) {
          // if the logger hierarchy hasn't changed (same set of loggers exists), update
          // additivity, level, etc.
          log.debug("Refreshing the String/HTML encodings.");
          // isDirty is set by updateLoggerStruct. Re-encoding the same set of names picks up
          // changed additivity and levels.
          theTree.restoreModifiableRepresentation();
          theTree.buildOrdering();
          theTree.toStringEncoding();
        }
      }
    }
  }

  /**
   * This method reinitializes this class singleton's instance variables.
   */
  public static synchronized void resetState() {
    log.debug("Resetting the state of the LoggerHierarchyMap.");
    // Re-reads the root name; nulling theTreeRef is what lets buildMap create a fresh tree.
    rootLoggerName = Logger.getRootLogger().getName();
    theTreeRef = null;
    rebuildTree = true;
  }

  /**
   * This method is what is called when a particular logger's attributes change.
   *
   * @param key the logger's class name prefix
   * @param persist if this is set to true, we'll write a new entry in the persistent
   *        log prooperties file.  Otherwise, we'll just update the in-memory representation.
   */
  public synchronized static void updateLoggerStruct(String key, boolean persist) {
    // Unknown names are ignored. The root is looked up under the root logger's name.
    HierarchyMap theTree = getTree();
    LoggerInfo theStruct = theTree.get(key);
    if (theStruct != null)
      updateLoggerStruct(theStruct, persist);
  }

  /**
   * This method is what is called when a particular logger's attributes change.
   *
   * @param theStruct a {@link com.melnenix.util.systemLog.LoggerInfo} object corresponding
   *        to the logger whose attributes need to change.
   * @param persist if this is set to true, we'll write a new entry in the persistent
   *        log prooperties file.  Otherwise, we'll just update the in-memory representation.
   */
  public synchronized static void updateLoggerStruct(LoggerInfo theStruct, boolean persist) {
    HierarchyMap theTree = getTree();
    // Every LoggerInfo constructor sets IS_ROOT to false, so this unboxing never sees null.
    boolean isRoot = ((Boolean)theStruct.getAttribute(LoggerInfo.IS_ROOT)).booleanValue();
    if (((Boolean)theStruct.getAttribute(LoggerInfo.IS_LOGGER)).booleanValue()) {
      // The root is fetched directly. Its stored name is the root logger's name, and
      // LogManager.getLogger with that name would return an ordinary logger of that name, not the
      // root.
      Logger theLogger = isRoot ? Logger.getRootLogger() : LogManager.getLogger((String)theStruct.getAttribute(LoggerInfo.FULLY_QUALIFIED_NAME));
      theStruct.setAttribute(LoggerInfo.ADDITIVITY, theLogger.getAdditivity() ? Boolean.TRUE : Boolean.FALSE);
      // getLevel is null when the level is inherited. EFFECTIVE_LEVEL is not updated here; it
      // changes only when the tree is re-encoded.
      theStruct.setAttribute(LoggerInfo.LEVEL, theLogger.getLevel());
      // Marks the tree so the next refresh re-encodes it.
      theTree.isDirty = true;
    }

    if (persist) {
      Log4jConfiguration.getInstance().persist(theStruct);
    }
  }
  
  /**
   * This method returns the string encoding of the underlying HierarchyMap representation.
   * In the case that the hierarchy is not string encoded the a simple toString method of
   * the underling HierarchyMap representation will be performed.
   *
   * @return the string encoding of the underlying HierarchyMap representation.
   */
  public String toString() {
    HierarchyMap theTree = getTree();
    return theTree.toString();
  }

  /**
   * Returns the ASCII representation of logger hirarchy.
   *
   * @param debug if true, node ids and parent ids are included.
   * @return the ASCII tree of the underlying HierarchyMap representation.
   */
  public String toString(boolean debug) {
    HierarchyMap theTree = getTree();
    return theTree.toString(debug);
  }

  /**
   * Returns the HTML representation of logger hirarchy.
   *
   * @return the string HTML encoding of the underlying HierarchyMap representation.
   */
  public synchronized String toHTML() {
    HierarchyMap theTree = getTree();
    refresh();
    return theTree.htmlEncoding;
  }

  /**
   * Cloning is refused so no second instance exists beside the singleton.
   */
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * Keys are fully qualified logger or package names, with the root under its logger name. Null is
   * returned when there is no tree.
   */
  public LoggerInfo get(Object key) {
    HierarchyMap theTree = getTree();
    return theTree != null ? theTree.get(key) : null;
  }

  /**
   * entrySet and keySet return views of the live mapping, not copies.
   */
  public Set<Map.Entry<String, LoggerInfo>> entrySet() {
    HierarchyMap theTree = getTree();
    return theTree != null ? theTree.entrySet() : null;
  }

  public Set<String> keySet() {
    HierarchyMap theTree = getTree();
    return theTree != null ? theTree.keySet() : null;
  }

  public boolean containsKey(Object key) {
    HierarchyMap theTree = getTree();
    return theTree != null ? get(key) != null : false;
  }

  public void put() {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    throw new UnsupportedOperationException();
  }
  
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * A Map Implementation that in addition lends itself to tree-style
   * navigation structures.
   */
  private static class HierarchyMap extends AbstractMap<String, LoggerInfo>{

    // instance variables, all HierarchyMap objects have the following
    // bookkeeping state variables
    private String rootName;
    /**
     * Every stored path starts with the root name and a dot. For example, with a root named
     * "root", "com.a" is held as "root.com.a".
     */
    private String rootPrefix;
    /**
     * Node ids come from this counter in creation order; it is reset to 0 after encoding.
     */
    private int maxNodeID = 0;
    private TreeNode root;
    private boolean isDirty = false;

    // an ordering on the nodes of the underlying tree
    private TreeSet<String> sortedNodeNames = new TreeSet<String>();
    // an inversion of the tree's map symantics so the operations of the Map
    // interface can be easily added.
    private HashMap<String, LoggerInfo> treeMapping = null;
    // a very compact textual encoding of the tree with membership data
    // serialized. Obviously this is not deserializable.
    private boolean isStringEncoded = false;
    private String stringEncoding = null;
    private String htmlEncoding = null;
    
    /**
     * A node of the tree, mapping child names to child nodes.
     */
    private class TreeNode extends HashMap<String, TreeNode> implements Serializable {
      private static final long serialVersionUID = -836498865733053965L;

      private final int id;
      private final int parent;
      private final String name;
      private final boolean isRoot;

      public TreeNode(String name) {
        this.id = maxNodeID++;
        this.parent = 0;
        this.name = name;
        this.isRoot = true;
        // The root maps its own name to itself, so a path such as "root.com.a" first matches the
        // root and descends into it with "com.a". Every renderer skips isRoot() children so it
        // does not loop on this self-entry.
        this.put(name, this);
      }

      public TreeNode(String name, int parent) {
        this.id = maxNodeID++;
        this.parent = parent;
        this.name = name;
        this.isRoot = false;
      }

      public boolean isRoot() {
        return isRoot;
      }
      
      public int getId() {
        return id;
      }

      public int getParent() {
        return parent;
      }

      public String getName() {
        return name;
      }
    }

    /**
     * Constructs a HierarchyMap object that contains no items.
     *
     * @param rootLoggerName the name of the root logger on which to root the tree.
     */
    public HierarchyMap(String rootLoggerName) {
      this.rootName = rootLoggerName;
      this.rootPrefix = this.rootName + ".";
      this.treeMapping = new HashMap<String, LoggerInfo>();
      this.root = new TreeNode(rootLoggerName);
    }
    
    /**
     * This method is used to add a Logger instance to the internal representation
     * of the tree.
     *
     * @param nodeName the logger's name
     */
    public synchronized void addElement(String nodeName) {

      if (isStringEncoded) {
        // restore the modifiable representation.
        restoreModifiableRepresentation();
      }

      String path = rootPrefix + nodeName;
      sortedNodeNames.add(path);
    }

    /**
     * This method builds the tree structure used by the current instance with
     * Loggers that have been added
     */
    public synchronized void buildOrdering() {
      Iterator<String> paths = sortedNodeNames.iterator();
      // Builds a fresh node tree from every path added so far; node ids continue from maxNodeID.
      root = new TreeNode(rootLoggerName);
      while (paths.hasNext()) {
        buildOrderingHelper(paths.next(), root);
      }
      if (log.isDebugEnabled()) {
        log.debug(toString(true));
      }
      isDirty = false;
    }

    private synchronized void buildOrderingHelper(String path, TreeNode currentNode) {
      
      if (path == null || "".equals(path))
        return;

      // At the root, "root.com.a" splits into "root" and "com.a". "root" is the self-entry, so
      // recursion continues at the root with "com.a", creating "com" and then "a" beneath it.
      String[] head_tail = parts(path);
      if (currentNode.keySet().contains(head_tail[0])) {
        TreeNode theNode = currentNode.get(head_tail[0]);
        if (theNode == null) {
          currentNode.put(head_tail[0], new TreeNode(head_tail[0],currentNode.id));
          theNode = currentNode.get(head_tail[0]);
        }
        buildOrderingHelper(head_tail[1], theNode);
      } else {
        // A missing segment is created, then the same path is retried on this node so the first
        // branch descends into the new child. A null tail means the segment was the leaf.
        currentNode.put(head_tail[0], new TreeNode(head_tail[0],currentNode.id));
        if (head_tail[1] != null)
          buildOrderingHelper(path, currentNode);
      }
    }

    /**
     * Determines if the current HierarchyMap has been string encoded and has a mapping.
     *
     * @return true if this instance has been initialized, false otherwise.
     */
    public synchronized boolean isReady() {
      return (isStringEncoded && treeMapping != null);
    }

    /**
     * Will print an ASCII representation of the stucture.
     */
    public String toString() {
      // Once encoded, the node tree is gone, so the stored compact encoding is returned instead.
      if (isStringEncoded)
        return stringEncoding;
      else
        return toString(false); 
    }

    public String toString(boolean debug) {
      return toStringHelper(root, "", debug).toString();
    }

    private synchronized StringBuffer toStringHelper(TreeNode node, String levelSpacing, boolean debug) {
      StringBuffer treeBuffer = new StringBuffer();
      treeBuffer.append("");
      if (node == null)
        return treeBuffer;

      String debugInfo = debug ? " -- Id: " + node.id + " Parent: " + node.parent : "" ;
      treeBuffer.append("\n");
      treeBuffer.append(node.name);
      treeBuffer.append(debugInfo);
      String[] nodeSet = node.keySet().toArray(new String[node.keySet().size()]);
      // Children are listed case-insensitively; the self-entry is skipped below.
      Arrays.sort(nodeSet, String.CASE_INSENSITIVE_ORDER);

      for (int i = 0; i < nodeSet.length; i++) {
        TreeNode nextNode = node.get(nodeSet[i]);
        if (!nextNode.isRoot())
          treeBuffer.append(toStringHelper(nextNode, levelSpacing + " ", debug));
      }
      return treeBuffer;
    }

    public synchronized void toStringEncoding() {
      log.debug("Converting LoggerHierarchyMap to compressed representation.");
      // Index 0 holds the compact line encoding and index 1 the HTML.
      StringBuilder [] string_html = toStringEncodingHelper(root, rootName, new GlobalIdentifier(0));
      stringEncoding = string_html[0].toString();

      StringBuilder loggerHierarchyDisplay = new StringBuilder();
      loggerHierarchyDisplay.append("<HEAD>\n");
      loggerHierarchyDisplay.append("<STYLE>\n");
      loggerHierarchyDisplay.append("body{font: 10pt Verdana,sans-serif; color: navy;}\n");
      loggerHierarchyDisplay.append(".branch{display: none; margin-left: 16px;}\n");
      loggerHierarchyDisplay.append(".toggle{cursor: pointer; cursor: hand;}\n");
      loggerHierarchyDisplay.append(LoggerHTMLRenderer.getLoggerCssClasses());
      loggerHierarchyDisplay.append("</STYLE>\n");
      loggerHierarchyDisplay.append("<SCRIPT>\n");
      loggerHierarchyDisplay.append("function show(id){\n");
      loggerHierarchyDisplay.append("subtree = document.getElementById(\"br\" + id).style;\n");
      loggerHierarchyDisplay.append("if(subtree.display==\"block\")\n");
      loggerHierarchyDisplay.append("subtree.display=\"none\";\n");
      loggerHierarchyDisplay.append("else subtree.display=\"block\";\n");
      loggerHierarchyDisplay.append("folderObj = document.getElementById(\"fdr\" + id);\n");
      loggerHierarchyDisplay.append("if(folderObj.innerHTML == '+') folderObj.innerHTML='-'; else folderObj.innerHTML='+';}\n");
      loggerHierarchyDisplay.append("</SCRIPT>\n");
      loggerHierarchyDisplay.append("</HEAD>\n");
      // Expands branch 0, which belongs to the root when the root has children.
      loggerHierarchyDisplay.append("<BODY onLoad=\"show('0');\">");
      loggerHierarchyDisplay.append(string_html[1]);
      loggerHierarchyDisplay.append("</BODY>\n");

      htmlEncoding = loggerHierarchyDisplay.toString();

      // After encoding, the node tree is dropped and only treeMapping and the two encodings
      // remain. restoreModifiableRepresentation is required before the tree can change again.
      // isStringEncoded is set last, so it becomes true only once both encodings exist.
      this.root = null;
      this.rootPrefix = null;
      this.maxNodeID = 0;

      isStringEncoded = true;
    }

    private synchronized StringBuilder[] toStringEncodingHelper(TreeNode node, String fullyQualifiedPrefix, GlobalIdentifier ident) {
      StringBuilder htmlBuffer = new StringBuilder();
      StringBuilder lineBuffer = new StringBuilder();
      boolean isRoot = false;
      if (node == null) {
        htmlBuffer.append("");
        lineBuffer.append("");
        return new StringBuilder [] {lineBuffer, htmlBuffer};
      }
      if (rootName.equals(fullyQualifiedPrefix))
        isRoot = true;
      
      Set<String> nodeKeySet = node.keySet();
      String[] nodeSet = nodeKeySet.toArray(new String[nodeKeySet.size()]);
      // The root passes rootName as the prefix and gets "" here, so its children's names start
      // without a dot: root gives "", com gives "com", a gives "com.a".
      String thisFullyQualifiedName = (!fullyQualifiedPrefix.equals(rootName)) ? fullyQualifiedPrefix + (fullyQualifiedPrefix.equals("") ? "" : ".") + node.name: "";
      // A node counts as a logger only when the repository holds a logger of exactly that name, or
      // it is the root. Package segments that merely lead to loggers are false.
      boolean isLogger = (LogManager.exists(thisFullyQualifiedName) != null) || isRoot;
      LoggerInfo theStruct = buildLoggerInfo(node, isLogger, thisFullyQualifiedName);
      // The root's computed name is "", so it is stored under rootName instead.
      treeMapping.put(isRoot ? rootName : thisFullyQualifiedName, theStruct);

      if (theStruct != null) {

        String fqName = (String)theStruct.getAttribute(LoggerInfo.FULLY_QUALIFIED_NAME);
        int delimiterIndex = fqName.lastIndexOf('.');
        String displayName;
        // ident is still 0 only while the root is rendered, because the root increments it before
        // visiting any child. Other nodes show their last name segment, e.g. "com.a" shows "a".
        if (ident.toInt() != 0) {
          // then it's not the root logger
          ++delimiterIndex;
          displayName = (delimiterIndex < fqName.length()) ? 
                            fqName.substring(delimiterIndex) : fqName;
        } else {
          displayName = rootName;
        }

        StringBuilder linkBuilder = new StringBuilder(displayName);
        if (isLogger) {
          linkBuilder = LoggerHTMLRenderer.getLink(theStruct, linkBuilder);
        }
        
        htmlBuffer.append(linkBuilder);
        
        if (isLogger) {
          htmlBuffer.append(" -- ");
          htmlBuffer.append(theStruct.getAttribute(LoggerInfo.EFFECTIVE_LEVEL));
        }

        htmlBuffer.append("\n");

      }

      if (nodeSet.length == 0) {
        htmlBuffer.append("<BR>\n");
      } else {
        StringBuilder tmp = new StringBuilder(250);
        // The shared counter gives each node with children a distinct n for the "fdr" and "br"
        // element ids that the show() script toggles.
        tmp.append("<div class=\"toggle\" onClick=\"show('" + ident +"');\">\n");
        tmp.append("<span id=\"fdr" + ident + "\">+</span>\n");
        tmp.append(htmlBuffer);
        htmlBuffer = tmp.append("<BR>\n</div>\n<span class=\"branch\" id=\"br" + ident + "\">\n");
        // Incremented after this node has used its id, so the next expandable node gets the
        // following number.
        ident.add(1);
        Arrays.sort(nodeSet, String.CASE_INSENSITIVE_ORDER);
      }

      // The compact form is "<name:id:parent:isLogger," followed by the children's encodings, then
      // ">". A leaf logger a with id 4 under parent 3 gives "<a:4:3:true,>".
      lineBuffer.append("<" + node.name + ":" +node.id+ ":" +node.parent+ ":" +isLogger+ ",");
      for (int i = 0; i < nodeSet.length; i++) {
        TreeNode nextNode = node.get(nodeSet[i]);
        if (!nextNode.isRoot()) {
          StringBuilder string_html[] = toStringEncodingHelper(nextNode, thisFullyQualifiedName, ident);
          lineBuffer.append(string_html[0]);
          htmlBuffer.append(string_html[1]);
        }
      }

    
      // The branch span is closed only for nodes that opened one above.
      htmlBuffer = nodeSet.length != 0 ? htmlBuffer.append("</span>") : htmlBuffer;
      lineBuffer.append(">");

      return new StringBuilder [] { lineBuffer, htmlBuffer };
    }

    /**
     * A mutable counter shared across the whole recursion, where a plain int would be passed by
     * value.
     */
    private static class GlobalIdentifier {
      int val = 0;

      GlobalIdentifier(int i){
        val = i;
      }

      public synchronized GlobalIdentifier add(int i) {
        val += i;
        return this;
      }

      public int toInt() {
        return val;
      }

      public String toString() {
        return Integer.toString(val);
      } 
    }

    /**
     * Replays only names from treeMapping that still exist as loggers in the repository.
     * Package-only nodes are dropped here and recreated as intermediates by the next
     * buildOrdering. Callers must still call buildOrdering and toStringEncoding; until then the
     * mapping is empty.
     */
    public synchronized void restoreModifiableRepresentation() {
      if (!isStringEncoded)
        return;

      log.debug("Restoring LoggerHierarchyMap from compressed representation.");

      // Picks up the current root logger name before paths are prefixed again.
      rootName = LogManager.getRootLogger().getName();
      rootPrefix = rootName + ".";
      HashMap<String, LoggerInfo> oldMapping = treeMapping;
      treeMapping = new HashMap<String, LoggerInfo>();
      stringEncoding = null;
      htmlEncoding = null;

      root = new TreeNode(rootName);

      Iterator<String> oldKeys = oldMapping.keySet().iterator();
      // Must be cleared before the loop: addElement restores the representation whenever
      // isStringEncoded is true, so leaving it set would recurse back into this method.
      isStringEncoded = false;

      while (oldKeys.hasNext()) {
        String oldKey = oldKeys.next();
        if (LogManager.exists(oldKey) != null) {
          if (log.isDebugEnabled()) {
            log.debug("Restoring logger to the hierarchy: " + oldKey);
          }
          addElement(oldKey);
        } else {
          if (log.isDebugEnabled()) {
            log.debug("Skipping node during hierarchy restoration: " + oldKey);
          }
        }
      }
    }

    /**
     * This method builds a {@link com.melnenix.util.systemLog.LoggerInfo} from a tree node.
     *
     * @param node a TreeNode instance corresponding to the logger whose
     *             attributes need to be encoded.
     * @param isLogger a boolean flag that indicates if the given TreeNode
     *             refers to a logger at this package level.  That is, it might have
     *             children 
     * @param fqName the fully qualified name of the node.
     * @return the LoggerInfo object corresponding to the current node.
     */
    private synchronized static LoggerInfo buildLoggerInfo(TreeNode node, boolean isLogger, String fqName) {
      LoggerInfo theStruct = new LoggerInfo();
      theStruct.setAttribute(LoggerInfo.FULLY_QUALIFIED_NAME, fqName);
      theStruct.setAttribute(LoggerInfo.ID, node.id);
      theStruct.setAttribute(LoggerInfo.PARENT, node.parent);
      theStruct.setAttribute(LoggerInfo.IS_LOGGER, isLogger ? Boolean.TRUE : Boolean.FALSE);

      if (((Boolean)theStruct.getAttribute(LoggerInfo.IS_LOGGER)).booleanValue()) {
        Logger theLogger;
        if (node.isRoot()) {
          theLogger = Logger.getRootLogger();
          // The root's computed name is "", so it is replaced with the root logger's name.
          theStruct.setAttribute(LoggerInfo.FULLY_QUALIFIED_NAME, rootLoggerName);
          theStruct.setAttribute(LoggerInfo.IS_ROOT, Boolean.TRUE);
        } else {
          theLogger = Logger.getLogger(fqName);
        }
        theStruct.setAttribute(LoggerInfo.ADDITIVITY, (theLogger.getAdditivity() ? Boolean.TRUE : Boolean.FALSE));
        // getLevel is null for an inherited level, while the effective level is resolved through
        // the ancestors.
        theStruct.setAttribute(LoggerInfo.LEVEL, theLogger.getLevel());
        theStruct.setAttribute(LoggerInfo.EFFECTIVE_LEVEL, theLogger.getEffectiveLevel());
      } else {
        // Package-only nodes get "" for additivity and level and no effective level.
        theStruct.setAttribute(LoggerInfo.ADDITIVITY, "");
        theStruct.setAttribute(LoggerInfo.LEVEL, "");
      }

        
      return theStruct;
    }

    /**
     * Splits a dotted path into its first segment and the remainder
     * (null if there is no remainder).
     */
    private String[] parts(String path) {
      // "com.a.B" gives {"com", "a.B"}; "B" gives {"B", null}.
      if (path == null) return null;
      String[] head_tail = new String[2];
      int index = path.indexOf('.');
      head_tail[0] = index != -1 ? path.substring(0,index) : path;
      head_tail[1] = (index != -1) ? path.substring(index + 1, path.length()) : null;
      return head_tail;
    }

    /**
     * Obtain the LoggerInfo associated with a particular logger name.
     */
    public synchronized LoggerInfo get(Object key) {
      // The mapping is empty between restoreModifiableRepresentation and the next
      // toStringEncoding, so lookups return null then.
      return treeMapping != null ? treeMapping.get(key) : null;
    }

    /**
     * Access to the content backed by the HierarchyMap
     */
    public Set<Map.Entry<String, LoggerInfo>> entrySet() {
      return treeMapping != null ? treeMapping.entrySet() : null;
    }

    public Set<String> keySet() {
      return treeMapping != null ? treeMapping.keySet() : null;
    }

    public boolean containsKey(Object key) {
      return treeMapping != null ? get(key) != null : false;
    }

    public void put() {
      throw new UnsupportedOperationException();
    }

    public void clear() {
      throw new UnsupportedOperationException();
    }
    
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
