// Stand-in for the gateway runtime's refusal of a client that has no contract.
package com.garletia.mule.runtime.gw.api.exception;

public class ForbiddenClientException extends RuntimeException {
}
