package com.melnenix.util.aconsole.webconfig;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.AdminConsoleException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the AdminConsole menu as page description mapped to page URL.
 */
public class WebConfiguration {
  
    /**
     * A TreeMap keeps descriptions in String order, so the menu lists pages alphabetically and
     * case-sensitively.
     */
    private static Map<String, String> link2url = Collections
            .synchronizedMap(new TreeMap<String, String>());

    static {
        link2url.put("Logging","a_console_log4j.jsp");
        link2url.put("Configuration", "a_console_config.jsp");
        link2url.put("SQL Profiler", "a_console_sqls.jsp");
        link2url.put("Session Inspection", "a_console_session.jsp");
        // Opened inside the system monitor page, which takes the inner page as its display
        // parameter.
        link2url.put("YourKit Profiler", "a_console_sysmon.jsp?display=" +
                "a_console_profiler.jsp?nohead=true");
        link2url.put("Classpath Debug", "a_console_classpath.jsp");
        link2url.put("System Monitor", "a_console_sysmon.jsp");
        link2url.put("Performance Monitor",
                "javascript:winOpen('a_console_monitor.jsp', 400, 750)");
        link2url.put("HTTP Caching Filter", "a_console_caching.jsp");
        link2url.put("HTTP Compression Filter", "a_console_compression.jsp");
        link2url.put("Event Durations", "a_console_durations.jsp");
        link2url.put("AdminConsole JMX Viewer", "a_console_jmx.jsp");
        //determine which page to use log4jdbc
        AdminConfig config=AdminConfig.getInstance();
        // Optional pages are decided once, when the class loads; later config changes do not add
        // or remove them.
        if(config.getBooleanParameter("log4jdbc.sql.capture.enabled", true)){
        	link2url.put("JDBC Logging Configuration", "a_console_log4jdbc.jsp");
        }
        if(config.getBooleanParameter("aconsole.eclipselink.profiler.enabled", false)){
            link2url.put("Data Access Profiler", "a_console_dataaccess.jsp");
            link2url.put("Eclipselink Cache View", "a_console_eclipselink_cacheview.jsp");
        }
        if(config.getBooleanParameter("aconsole.hibernate.viewer.enabled", false)){
        	link2url.put("Hibernate Cache View", "a_console_hibernate_cacheview.jsp");
        }
        if(config.getBooleanParameter("aconsole.show.default.chainsaw", true)){
        	link2url.put("Chainsaw Remote Logging", "a_console_chainsaw.jsp");
        }
        if (config.getBooleanParameter("aconsole.jamon.enabled", false)) {
            link2url.put("JAMon", "a_console_sysmon.jsp?display=../jamonadmin.jsp");
        }
        
    }

    /**
     * This is a collection of all the page descriptions that come with
     * the 'core' AdminConsole pages.  This set is used when additional pages
     * are added via the addPage() method to guard against redundantly 
     * specifying pages available by default.
     */
    private static final Collection<String> corePages;
    
    static {
        // Static blocks run in text order, so this snapshot holds every page added above, optional
        // ones included; it must stay after that block.
        HashSet<String> pages = new HashSet<String>();
        pages.addAll(link2url.keySet());
        corePages = Collections.unmodifiableCollection(pages);
    }

    /**
     * This function can be used to add additional web pages to the 
     * AdminConsole. Only pages that are not already produced by default
     * in AdminConsole can be added.  This function does not provide any
     * control for overriding existing (default) pages.
     * 
     * @param description  This is the phrase used to describe the page to
     *                     the user.
     * @param page  This is the url of the page to be displayed when the
     *              user clicks on the entry in the description.
     * @throws AdminConsoleException  Thrown if the description refers to a 
     *              AdminConsole page that already exists.
     */
    public static void addPage(String description, String page)
        throws AdminConsoleException {
        // A page added earlier through addPage is not core, so adding it again silently replaces
        // its URL.
        if (!corePages.contains(description)) {
            synchronized(link2url) {
                link2url.put(description, page);
            }
        }
        else {
            throw new AdminConsoleException("Can not use description: "
                          + description + " for an AdminConsole page.");
        }
    }

    public static Map<String, String> getPages() {
        // A read-only view of the live map, so pages added later still show through it.
        return Collections.unmodifiableMap(link2url);
    }

}
