// Stand-in for the gateway runtime's factory of the clients kept in contracts.
package com.garletia.mule.runtime.gw.model.contracts;

public interface ClientFactory {
}
