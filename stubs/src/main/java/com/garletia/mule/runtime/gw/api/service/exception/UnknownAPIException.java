// Stand-in for the gateway runtime's error on an API it does not track.
package com.garletia.mule.runtime.gw.api.service.exception;

public class UnknownAPIException extends RuntimeException {
}
