package com.selberix.xep;

/**
 * Finds the class that implements the interface a field is declared with, so that the field can
 * be imported, stored and read back as objects of that class.
 */
public interface InterfaceResolver {

    /**
     * @param interfaceClass the declared type of a field
     * @return the class whose objects the field holds
     */
    Class<?> getImplementationClass(Class<?> interfaceClass);
}
