/*
 * Checked exception that only carries a message string, passed unchanged to Exception.
 */
package com.dallarex.bracelet.utils.function;

public class FunctionException extends Exception {
  public FunctionException(String s) {
    super(s);
  }
}
