/*
 * Serializable and packable wrapper around a single name string, used as the identity of a routing
 * agent. Equality and hash code depend only on that name, so two instances with the same name act
 * as the same map key. Packing writes the name and getFrom reads it back, which lets the
 * no-argument constructor followed by getFrom rebuild an id.
 */
package com.priritia.communication.routing;

import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * RoutingAgentId class represents routing agent id.
 */
public class RoutingAgentId implements Packable, Serializable {
  
  static final long serialVersionUID = 6141055215168330001L;
	private String idName; 

  public RoutingAgentId() {}

	public RoutingAgentId(String name) {
	  this.idName = name;
	}

	public String getName() {
		return idName;
	}

	/**
	 * Two ids with null names compare equal, because EqualsBuilder treats two nulls as equal.
	 */
	public boolean equals(Object aThat) {
		if ((aThat == null) || (! (aThat instanceof RoutingAgentId))) {
			return false;
		}
		RoutingAgentId that = (RoutingAgentId)aThat;
		
		// only the id name is compared
		return new EqualsBuilder() .append(idName, that.idName) .isEquals();
	}


	public int hashCode() {
		return new HashCodeBuilder(17, 37) .append(idName) .toHashCode();
	}

	public String toString() {
		return getName();
	}

  /**
   * Packable interface implementation
   */
  public void addTo(PackedClass packed) {
    packed.addString(idName);
  }

  public void getFrom(PackedClass packed)
    throws IOException {

    idName = packed.getString();
  }
}
