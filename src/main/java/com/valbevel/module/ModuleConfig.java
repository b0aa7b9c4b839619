/*
 * Holds one debug flag, parsed from the literal "true" at class load, so it is always true.
 */
package com.valbevel.module;

public final class ModuleConfig {


   /**
    * 是否是调试模式
    */
   public final static boolean DEBUG = Boolean.parseBoolean("true");

}
