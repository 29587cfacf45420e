/*
 * Builds a JMX open-data table row by row. The constructor turns parallel arrays of column names,
 * descriptions and types into a row CompositeType and a TabularType, and addRow wraps each value
 * array into a CompositeDataSupport of that row type. getTable returns the OrderedTabularData,
 * which holds the rows in insertion order, and getSimpleMessageTable uses the same path to return
 * a one-cell table for a single message.
 */
package com.melnenix.util.aconsole.jmx.util;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

public class TabularDataBuilder
{
   private final String[] columns;
   
   private final CompositeType rowDef;
   
   private final TabularData table;
   
   public TabularDataBuilder(String[] columns, String[] columnDesc, OpenType<?>[] columnTypes,
         String rowTypeName, String rowDesc, String tableTypeName, String tableDesc)
   throws OpenDataException
   {
      if (columns.length != columnDesc.length || columns.length != columnTypes.length)
      {
         throw new OpenDataException("The number of columns must equal the number of column descriptions and the number of column types.");
      }
      
      this.columns = columns;
      this.rowDef = new CompositeType(rowTypeName, rowDesc, columns, columnDesc, columnTypes);
      // Every column is part of the index, so a row counts as a duplicate only when all of its
      // values equal those of an existing row; TabularDataSupport rejects such a row when it is
      // put.
      TabularType tabType = new TabularType(tableTypeName, tableDesc, rowDef, columns);
      this.table = new OrderedTabularData(tabType);
   }
   
   public void addRow(Object[] data)
   throws OpenDataException
   {
      // Values must follow the column order and types given to the constructor, or the row cannot
      // be built.
      CompositeDataSupport entry = new CompositeDataSupport(rowDef, columns, data);
      table.put(entry);
   }
   
   public TabularData getTable()
   {
      return table;
   }
   
   public static TabularData getSimpleMessageTable(String msg) throws OpenDataException
   {
      String label = "Message";
      final String[] colNames = new String[] { label },
                     colDescs = new String[] { label };
      final OpenType<?>[] colTypes = new OpenType<?>[] { SimpleType.STRING };
      TabularDataBuilder tdBuilder = new TabularDataBuilder(colNames, colDescs, colTypes, label, label, label, label);
      tdBuilder.addRow(new String[] { msg });
      return tdBuilder.getTable();
   }
}
