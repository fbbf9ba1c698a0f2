package com.netease.yunxin.base.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/** Contains common code for working with {@link java.lang.reflect.Member}s */
class MemberUtils {
  /** Máscara dos modificadores public, protected e private */
  private static final int ACCESS_TEST =
      Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE;

  /** Evita instanciar */
  private MemberUtils() {
    // no init
  }
  /**
   * Torna <code>acessível</code> um membro <code>public</code> declarado numa classe com acesso
   * "package-protected", para que possa ser usado por reflexão.
   *
   * @param o O <code>método</code> / <code>campo</code> para tornar acessível
   * @return <code>true</code> se o membro foi tornado acessível
   */
  static boolean setAccessibleWorkaround(AccessibleObject o) {
    // Returns false for null or already-accessible members, so true means this call changed
    // access.
    if (o == null || o.isAccessible()) {
      return false;
    }
    // Field, Method and Constructor are both AccessibleObject and Member; other subclasses would
    // throw ClassCastException here.
    Member m = (Member) o;
    // Only public members of package-private classes are opened.
    if (!o.isAccessible()
        && Modifier.isPublic(m.getModifiers())
        && isPackageAccess(m.getDeclaringClass().getModifiers())) {
      try {
        o.setAccessible(true);
        return true;
      } catch (SecurityException e) {
        // A security manager may refuse, and that is reported as false.
        return false;
      }
    }
    return false;
  }

  /**
   * Retorna se o acesso padrão está em efeito
   *
   * @param modifiers Modificador para verificar
   * @return <code>true</code> se o acesso for padrão
   */
  static boolean isPackageAccess(int modifiers) {
    // Package access means none of public, protected or private is set.
    return (modifiers & ACCESS_TEST) == 0;
  }
}
