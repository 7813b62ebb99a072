// Stand-in for the runtime host's encrypter.
package org.mule.encryption;

public interface Encrypter {
}
