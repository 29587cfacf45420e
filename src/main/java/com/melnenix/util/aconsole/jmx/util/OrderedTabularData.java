package com.melnenix.util.aconsole.jmx.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/** 
 * Non-sorted version of {@link TabularDataSupport} that maintains the order of the
 * added {@link CompositeData} elements.
 */
public class OrderedTabularData extends TabularDataSupport implements Serializable
{
   /** Serial Version UID */
   private static final long serialVersionUID = 1L;
   
   /**
    * List of ordered data
    */
   List<Object> orderedValues = new Vector<Object>();

   public OrderedTabularData(TabularType tabularType)
   {
      super(tabularType);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void put(CompositeData value)
   {
      // The parent runs first, so a row it rejects (wrong row type or a duplicate index) throws
      // before it reaches the ordered list, and both views stay in step.
      super.put(value);
      this.orderedValues.add(value);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Collection<Object> values()
   {
      // Returns the insertion-ordered list itself, not a copy, instead of the parent's index-keyed
      // view.
      return this.orderedValues;
   }

   /**
    * Travels as a plain {@link TabularDataSupport} holding the same rows in the same order, so a
    * JMX client without this library can read it.
    */
   private Object writeReplace()
   {
      TabularDataSupport plain = new TabularDataSupport(getTabularType());
      for (Object row : this.orderedValues)
      {
         plain.put((CompositeData) row);
      }
      return plain;
   }
}
