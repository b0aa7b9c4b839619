package com.valbevel.androidsvg;

/**
 * This represents any type of error that can occur when processing SVG.
 */
public class SVGException extends Exception
{
   public SVGException(String s) {
      super(s);
   }         
   
   public SVGException(String s, Throwable t) {
      super(s,t);
   }
   
   /**
    * Exception takes its message from the cause's toString when the cause is non-null.
    */
   public SVGException(Throwable t) {
      super(t);
   }
}
