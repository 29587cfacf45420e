package com.melnenix.util.systemLog.sql;

import com.p6spy.engine.common.P6LogQuery;
import com.p6spy.engine.logging.appender.Log4jLogger;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * An SQL logger that logs the captured SQL query as an object to the "p6spy" logger.
 */
public class P6SpySqlCaptureLogger extends Log4jLogger
{
  private static final Logger log = Logger.getLogger("p6spy");

  /**
   * Log the SQL with the "p6spy" logger if the level and category allow it.
   *
   * @param connectionId the connection ID
   * @param now the moment in time the log was created
   * @param elapsed the time in milliseconds it took to execute the SQL
   * @param category the category setting
   * @param prepared the prepared SQL
   * @param sql the actual SQL
   */
  public void logSQL(int connectionId, String now, long elapsed, String category, String prepared, String sql)
  {
    // Appenders on "p6spy" receive a CapturedQuery object, not a formatted string; null SQL text
    // becomes "", so its fields are never null.
    if (log.isEnabledFor(this.level) && CategoryTester.isCategoryOk(category))
      log.log(this.level, new CapturedQuery(elapsed, (prepared == null) ? "" : prepared, (sql == null) ? "" : sql));
  }

  /**
   * The information of the query that was captured.
   */
  public class CapturedQuery
  {
    /** The time in milliseconds it took to execute the query */
    public long duration;

    /** The prepared SQL query */
    public String preparedStatement;

    /** The actual SQL query */
    public String sql;

    /**
     * Constructor
     *
     * @param duration the time in milliseconds it took to execute the SQL
     * @param preparedStatement the prepared statement
     * @param sql the actual SQL
     */
    private CapturedQuery(long duration, String preparedStatement, String sql)
    {
      this.duration = duration;
      this.preparedStatement = preparedStatement;
      this.sql = sql;
    }

    /**
     * Debug dump of the captured SQL details
     *
     * @return the captured SQL details
     */
    @Override
    public String toString()
    {
      // The prepared statement is left out of this text, e.g. "select 1 duration=5".
      StringBuilder sb = new StringBuilder();
      sb.append(this.sql);
      sb.append(" duration=");
      sb.append(this.duration);

      return sb.toString();
    }
  }

  private static class CategoryTester extends P6LogQuery
  {
    private static final HashSet<String> okCategories = new HashSet<String>();
    private static final HashSet<String> excludedCategories = new HashSet<String>();
    /** With no includes (none set or an empty list) every category not excluded is ok, as in P6LogQuery. */
    private static final boolean includesAll = P6LogQuery.includeCategories == null || P6LogQuery.includeCategories.length == 0;
    /**
     * The lists are read once, on first use of isCategoryOk, so later changes to P6LogQuery
     * categories are not seen. An exclude always wins over the same include.
     */
    static
    {
      if (!includesAll)
        for (String include : P6LogQuery.includeCategories)
          okCategories.add(include);
      if (P6LogQuery.excludeCategories != null)
        for (String exclude : P6LogQuery.excludeCategories)
        {
          okCategories.remove(exclude);
          excludedCategories.add(exclude);
        }
    }
	
	/**
	 * Is the category specified as a category that should be logged?
	 * 
	 * @param category the category to check
	 * 
	 * @return true if the category is loggable
	 */
	public static boolean isCategoryOk(String category)
	{
	  // A category must match an included name exactly; with no includes, any name not excluded.
	  return includesAll ? !excludedCategories.contains(category) : okCategories.contains(category);
	}
  }
}
