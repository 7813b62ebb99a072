// Stand-in for the gateway runtime's contracts of one API (its members come with the suites that call them).
package com.garletia.mule.runtime.gw.api;

public interface ApiContracts {
}
