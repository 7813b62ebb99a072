// Stand-in for the gateway runtime's logger of errors it retries after.
package com.garletia.mule.runtime.gw.client.exception;

public class RecoverableExceptionMessageLogger {
}
