/*
 * Self-typed contract, so restart and removePoliciesAndContext return the concrete installation
 * for chaining.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

public interface Installation<T extends Installation<T>> {

    T restart();

    T removePoliciesAndContext();

}
