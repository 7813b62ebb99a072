// Stand-in for the gateway runtime's service level agreement of a contract (its members come with the suites that call them).
package com.garletia.mule.runtime.gw.api.contract;

public class Sla {
}
