/*
 * Mutable holder for a single Long id with plain accessors.
 */
package com.priritia.communication.server.database.hibernate;

public class IdTable {
  Long id;

  public void setId(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
