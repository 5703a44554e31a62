/*
 * Reads a named field by reflection, searching the object's class and then each superclass, so
 * fields declared in a parent class are found too.
 */
package com.norsafen.tuneitlite;

import java.lang.reflect.Field;

/** Reads a field that the app keeps private, to see what a view holds. */
final class Peek {
  static Object field(Object owner, String name) {
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }
}
