package com.core.xml;

/**
 * Stand-in for the host application server's descriptor of a control service;
 * the plug-in reads nothing of it.
 */
public class StubObject {
}
