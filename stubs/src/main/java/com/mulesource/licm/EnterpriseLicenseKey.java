// Stand-in for the licence manager's key type; the stand-in manager never hands one out.
package com.mulesource.licm;

public interface EnterpriseLicenseKey {

  boolean isEvaluation();
}
