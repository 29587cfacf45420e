package com.melnenix.util.dataAccess;

import javax.persistence.Entity;
import javax.persistence.Id;

/** The entity the EclipseLink and Hibernate tests store in H2. */
@Entity
public class Item
{
   @Id
   public long id;
   public String name;
   public int qty;
}
