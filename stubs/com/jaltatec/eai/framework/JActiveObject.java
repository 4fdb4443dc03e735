package com.jaltatec.eai.framework;

/**
 * Stand-in for the host application server's base of active objects, the
 * objects that EAI.DAL calls by name.
 */
public abstract class JActiveObject {
}
